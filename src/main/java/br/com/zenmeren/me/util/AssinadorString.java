/*
 * Produces a Base64 signature of a text on behalf of an issuer. The factory supplies the key store
 * data for the CNPJ, the private key entry is recovered from it, and a JCA Signature of the chosen
 * algorithm signs the text bytes. Lookup and crypto failures reach the caller unchanged.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreDataFactory;
import br.com.zenmeren.xml.sign.IPrivateKeyRecover;
import br.com.zenmeren.xml.sign.support.KeyStoreDataFactoryException;
import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Base64;

public final class AssinadorString {

    private final IKeyStoreDataFactory keyStoreDataFactory;
    private final IPrivateKeyRecover privateKeyRecover;

    public AssinadorString(IKeyStoreDataFactory keyStoreDataFactory, IPrivateKeyRecover privateKeyRecover) {
        this.keyStoreDataFactory = keyStoreDataFactory;
        this.privateKeyRecover = privateKeyRecover;
    }

    public String sign(UCpfCnpj emitente, String content, AlgorithmMethod algorithmMethod) throws KeyStoreDataFactoryException, PrivateKeyRecoverException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        IKeyStoreData keystoreData = this.keyStoreDataFactory.getKeystoreData(emitente);
        KeyStore.PrivateKeyEntry privateKeyEntry = this.privateKeyRecover.load(keystoreData);

        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        Signature signature = Signature.getInstance(algorithmMethod.getAlgorithm());
        signature.initSign(privateKey);
        // getBytes without a charset uses the platform default, so the same text can yield
        // different signatures on machines with different default encodings.
        signature.update(content.getBytes());

        return Base64.encodeBase64String(signature.sign());
    }
}
