/*
 * Copies issuer data from the dom4j tree into the typed NFe emit object, following the same
 * pattern as the recipient converter but with more fields written unconditionally.
 * converterInfNfeEmit locates the emit element, sets identification, name, registrations and tax
 * regime, and builds the address through setEnderEmit, which runs on every call. Optional fields
 * are copied only when non-blank.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjEmit {

    private ConversorNfeJsonOobjToXmlOobjEmit() {
    }

    public static void converterParaXmlOobj(TNFe.InfNFe.Emit emit, Element documentoNaoTratado) {
        converterInfNfeEmit(emit, documentoNaoTratado);
    }

    //*************************************************************************************************//
    // EMIT
    //*************************************************************************************************//
    private static void converterInfNfeEmit(TNFe.InfNFe.Emit emit, Element documentoNaoTratado) {
        Element emitNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "emit");

        // CPF takes precedence over CNPJ; when both are blank neither is set, and there is no
        // foreign-id branch here.
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "cpf"))) {
            emit.setCPF(Dom4JUtil.getElementContent(emitNaoTratado, "cpf"));
        } else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "cnpj"))) {
            emit.setCNPJ(Dom4JUtil.getElementContent(emitNaoTratado, "cnpj"));
        }
        // Name, address, IE and CRT are written on every call, even when the source text is blank.
        emit.setXNome(Dom4JUtil.getElementContent(emitNaoTratado, "xNome"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "xfant"))) {
            emit.setXFant(Dom4JUtil.getElementContent(emitNaoTratado, "xfant"));
        }
        emit.setEnderEmit(setEnderEmit(emitNaoTratado));
        emit.setIE(Dom4JUtil.getElementContent(emitNaoTratado, "ie"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "iest"))) {
            emit.setIEST(Dom4JUtil.getElementContent(emitNaoTratado, "iest"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "im"))) {
            emit.setIM(Dom4JUtil.getElementContent(emitNaoTratado, "im"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "cnae"))) {
            emit.setCNAE(Dom4JUtil.getElementContent(emitNaoTratado, "cnae"));
        }
        // The CRT text is mapped through forString onto the binding's enumeration for this field.
        emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(Dom4JUtil.getElementContent(emitNaoTratado, "crt")));
    }

    /**
     * Creates a throwaway EnviNFe document only to obtain a TEnderEmi through the generated addNew
     * chain; the filled instance is returned to converterInfNfeEmit, which attaches it with
     * setEnderEmit.
     */
    private static TEnderEmi setEnderEmit(Element emitNaoTratado) {
        EnviNFeDocument ender = EnviNFeDocument.Factory.newInstance();
        TEnderEmi endereco = ender.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewEmit().addNewEnderEmit();

        endereco.setXLgr(Dom4JUtil.getElementContent(emitNaoTratado, "xlgr"));
        endereco.setNro(Dom4JUtil.getElementContent(emitNaoTratado, "nro"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "xcpl"))) {
            endereco.setXCpl(Dom4JUtil.getElementContent(emitNaoTratado, "xcpl"));
        }
        endereco.setXBairro(Dom4JUtil.getElementContent(emitNaoTratado, "xbairro"));
        endereco.setCMun(Dom4JUtil.getElementContent(emitNaoTratado, "cmun"));
        endereco.setXMun(Dom4JUtil.getElementContent(emitNaoTratado, "xmun"));
        // The state uses the issuer enumeration TUfEmi rather than TUf, and CEP is set without a
        // blank check.
        endereco.setUF(TUfEmi.Enum.forString(Dom4JUtil.getElementContent(emitNaoTratado, "uf")));
        endereco.setCEP(Dom4JUtil.getElementContent(emitNaoTratado, "cep"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "cpais"))) {
            // Country code and name are enumerations in this address type, so non-blank text must
            // match one of their literals.
            endereco.setCPais(TEnderEmi.CPais.Enum.forString(Dom4JUtil.getElementContent(emitNaoTratado, "cpais")));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "xpais"))) {
            endereco.setXPais(TEnderEmi.XPais.Enum.forString(Dom4JUtil.getElementContent(emitNaoTratado, "xpais")));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emitNaoTratado, "fone"))) {
            endereco.setFone(Dom4JUtil.getElementContent(emitNaoTratado, "fone"));
        }
        return endereco;
    }
}
