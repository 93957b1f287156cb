package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFCe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Base dos conversores de envio (não assinado) de NF-e/NFC-e no padrão MICROS.
 */
public abstract class AbstractConversorEnvioNFeNFCeMicros extends AbstractConversorEnvioNFCe {
    private final String tipoConteudoCustomizado;

    protected AbstractConversorEnvioNFeNFCeMicros(Element xconv, String tipoConteudoCustomizado) {
        super(xconv);
        this.tipoConteudoCustomizado = tipoConteudoCustomizado;
    }

    /**
     * The MICROS input carries no version, so none is reported.
     */
    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return null;
    }

    /**
     * The lot id is taken from the raw message through the shared utility.
     */
    @Override
    protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
        return ConversorUtil.getInstance().getIdLote(msg);
    }

    @Override
    protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
        return true; // Sempre fazer.
    }

    @Override
    protected String getTipoConteudoCustomizado() {
        return tipoConteudoCustomizado;
    }

    /**
     * Verifica se o conteúdo informado não tem configuração de modelo NF-e.
     */
    protected boolean isConfigNFCe(EMensagemCrua msg) {
        // Anything that is not explicitly NF-e counts as NFC-e, including invalid JSON fields, a
        // missing config or an unknown model.
        return !isConfigNFe(msg);
    }

    /**
     * Uses the same test as the NFC-e check, so NFC-e and CF-e are indistinguishable here. Only
     * the NF-e model is told apart.
     */
    public static boolean isConfigCFe(EMensagemCrua msg) {
        return !isConfigNFe(msg);
    }

    /**
     * Parses the content as MICROS JSON. Returns true only when the config holds a non-blank model
     * recognised as NF-e. A null object, a missing config, a blank model or an unknown model all
     * give false, and so does content that is not JSON (the MICROS delimited text).
     */
    protected static boolean isConfigNFe(EMensagemCrua msg) {
        String txt = msg.getConteudo();

        EmissaoMicrosJsonDTO emissao;
        try {
            emissao = new Gson().fromJson(txt, EmissaoMicrosJsonDTO.class);
        } catch (JsonSyntaxException e) {
            return false;
        }

        if (emissao != null) {
            ConfiguracaoIntegradorHttpDTO configuracao = emissao.getConfig();

            if (configuracao != null && StringUtils.isNotBlank(configuracao.getModelo())) {
                MODELO_ME modelo = MODELO_ME.fromString(configuracao.getModelo());

                if (modelo != null) {
                    return modelo.isNfe();
                }
            }
        }

        return false;
    }

    /**
     * The order is fixed, because each step consumes the output of the previous one: MICROS text,
     * then simplified text, then Oobj XML, then Sefaz XML, then normalization.
     */
    protected List<PreConversor> getPreConversores3_10ByModelo(MODELO_ME modelo) {
        List<PreConversor> listPreConv = new ArrayList<>();

        listPreConv.add(new PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10(modelo, false));
        listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10(modelo, false));

        // Conversão do XML Oobj para o XML Sefaz, seguida da normalização.
        listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(modelo, false));
        listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(modelo));

        return listPreConv;
    }

    /**
     * Same chain as version 3.10, using the version 4.00 converters, and the order matters in the
     * same way.
     */
    protected List<PreConversor> getPreConversores4_00ByModelo(MODELO_ME modelo) {
        List<PreConversor> listPreConv = new ArrayList<>();

        listPreConv.add(new PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00(modelo, false));
        listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(modelo, false));

        // Conversão do XML Oobj para o XML Sefaz, seguida da normalização.
        listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(modelo, false));
        listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(modelo));

        return listPreConv;
    }
}
