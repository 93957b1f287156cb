/*
 * Builds an NFe number-voiding (inutilizacao) XML from a single semicolon-separated UOL Diveo TXT
 * line. preConverterParaString splits the line into six positional fields and fills InfInut from
 * them. configureInfoFromDatabase then looks up the branch by the CNPJ in the first field to set
 * the state code and environment, and the whole document is serialized. Validation is reported as
 * unsupported; the reported version is 4.00, while isCompativel accepts both 3.10 and 4.00.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NFilial;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * PreConversor do TXT de inutilizacao do sistema UOL Diveo para o XML regular
 * da versao 4.00
 * 
 */
public class PreConversorInutNFeUOLDiveo extends AbstractPreConversorEnvioBase {

    private static final Logger LOG = Logger.getLogger(PreConversorInutNFeUOLDiveo.class);

    public PreConversorInutNFeUOLDiveo() {
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_TXTFIXO;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_4_00;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        // The document starts empty and is filled in place; infInut is the node that every later
        // setter writes to.
        InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
        TInutNFe.InfInut infInut = inutDoc.addNewInutNFe().addNewInfInut();
        // Pegar dados do txt
        // CNPJ;ano;serie;numero inicial;numero final;justificativa
        String[] fields = StringUtils.splitPreserveAllTokens(emsg.getConteudo(), ";");
        // The split keeps empty fields, so each index stays tied to its column: for
        // "A;;C;1;5;texto", fields[1] is "" and fields[2] is "C".
        infInut.setCNPJ(fields[0]);
        infInut.setAno(fields[1]);
        infInut.setSerie(fields[2]);
        infInut.setNNFIni(fields[3]);
        infInut.setNNFFin(fields[4]);
        infInut.setXJust(fields[5]);
        // Pegar UF e ambiente a partir da filial
        configureInfoFromDatabase(infInut, fields);
        String xml = XmlBeanUtil.xmlText(inutDoc);
        LOG.debug("XML resultante do TXT UOL Diveo de inutilizacao:\n" + xml);
        return xml;
    }

    private void configureInfoFromDatabase(TInutNFe.InfInut infInut, String[] fields) {
        NFilial nFilial = FactoryUtil.getFactory().get(NFilial.class);
        EFilial filial = new EFilial();
        filial.setCnpjString(fields[0]);
        filial = nFilial.consultarObjeto(filial);
        // When no branch matches the CNPJ, neither cUF nor tpAmb is set, and the XML is serialized
        // without them.
        if (filial != null) {
            UF uf = filial.getEMunicipio().getUf();
            infInut.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
            // The environment comes from the global configuration, not from the TXT or the branch.
            TIPO_AMBIENTE ambienteGlobal = MEConfig.getAmbienteGlobal();
            infInut.setTpAmb(TAmb.Enum.forString(ambienteGlobal.getValueString()));
        }
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        // Any version other than 3.10 or 4.00 falls through the switch to false.
        switch (versao) {
        case NFE_3_10:
        case NFE_4_00:
            return true;
        }
        return false;
    }

}
