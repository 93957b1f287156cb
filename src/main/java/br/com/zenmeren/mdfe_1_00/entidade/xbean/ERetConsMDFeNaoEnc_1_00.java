/*
 * Parses an MDF-e NaoEnc query return and exposes it lazily. Each getter reads its value from the
 * parsed document on its first call and caches it in a field. getNaoEncs builds the list of
 * infMDFe entries only when the return's status code is 111. Each entry is wrapped in the inner
 * class, which caches its key and protocol number the same way.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.RetConsMDFeNaoEncDocument;
import br.inf.portalfiscal.mdfe.TRetConsMDFeNaoEnc;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlException;

public class ERetConsMDFeNaoEnc_1_00 implements RetConsMDFeNaoEnc {

    private RetConsMDFeNaoEncDocument retConsMDFeNaoEncDocument;

    /**
     * Public cache fields: null means not yet read, and a value assigned from outside is returned
     * by the getter as-is.
     */
    public VERSAO_ME versao;

    public TIPO_AMBIENTE ambiente;

    public UF uf;

    public br.com.zenmeren.mensagem.Mensagem mensagem;

    public List<RetInfMDFeNaoEnc> naoEncs;

    /**
     * Only parsing happens here, so an element missing from the document surfaces as an error only
     * when its getter first reads it.
     */
    public ERetConsMDFeNaoEnc_1_00(String xml) throws XbeanParseException {
        try {
            retConsMDFeNaoEncDocument = RetConsMDFeNaoEncDocument.Factory.parse(xml);
        } catch (XmlException e) {
            throw new XbeanParseException(String.format("Falha ao Instanciar %s", ERetConsMDFeNaoEnc_1_00.class.getName()), e);
        }
    }

    @Override
    public VERSAO_ME getVersao() {
        if (this.versao == null) {
            // The version string is mapped under the MDFE model.
            this.versao = VERSAO_ME.from(retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getVersao(), MODELO_ME.MDFE);
        }
        return this.versao;
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        if (this.ambiente == null) {
            // tpAmb is mapped from its string form here, whereas the other wrappers map it from
            // its int value.
            this.ambiente = TIPO_AMBIENTE.fromValue(retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getTpAmb().toString());
        }
        return this.ambiente;
    }

    @Override
    public UF getUf() {
        if (this.uf == null) {
            this.uf = UF.fromCodigo(retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getCUF().toString());
        }
        return this.uf;
    }

    @Override
    public br.com.zenmeren.mensagem.Mensagem getMensagem() {
        if (this.mensagem == null) {
            String cStat = retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getCStat();
            String xMotivo = retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getXMotivo();
            // cStat and xMotivo are combined into one Mensagem under MDFE.
            this.mensagem = MensagemBuilder.mensagem(cStat, xMotivo, MODELO_ME.MDFE);
        }
        return this.mensagem;
    }

    @Override
    public List<RetInfMDFeNaoEnc> getNaoEncs() {
        // With any status other than 111, the list is never built and null is returned. With 111,
        // it is built once and reused; for example, three infMDFe entries give a list of three
        // wrappers.
        if (this.naoEncs == null && this.getMensagem().getCodigo().intValue() == 111) {
            this.naoEncs = new ArrayList<RetConsMDFeNaoEnc.RetInfMDFeNaoEnc>();

            TRetConsMDFeNaoEnc.InfMDFe[] array = retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getInfMDFeArray();
            if (array != null) {
                for (TRetConsMDFeNaoEnc.InfMDFe infMDFe : array) {
                    this.naoEncs.add(new ERetInfMDFeNaoEnc_1_00(infMDFe));
                }
            }
        }
        return this.naoEncs;
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its enclosing return; it wraps
     * one infMDFe and caches its key and protocol number in public fields on first use.
     */
    public class ERetInfMDFeNaoEnc_1_00 implements RetInfMDFeNaoEnc {

        private TRetConsMDFeNaoEnc.InfMDFe infMDFe;

        public ChaveAcesso chaveAcesso;

        public String nProt;

        public ERetInfMDFeNaoEnc_1_00(TRetConsMDFeNaoEnc.InfMDFe infMDFe) {
            super();
            this.infMDFe = infMDFe;
        }

        @Override
        public ChaveAcesso getChaveAcesso() {
            if (this.chaveAcesso == null) {
                this.chaveAcesso = new ChaveAcesso(this.infMDFe.getChMDFe());
            }
            return this.chaveAcesso;
        }

        @Override
        public String getNProt() {
            if (this.nProt == null) {
                // A null nProt in the XML is read again on each call, because null also means not
                // yet cached.
                this.nProt = this.infMDFe.getNProt();
            }
            return this.nProt;
        }

    }

}
