/*
 * NFC-e converter for MICROS pipe-delimited text, shared through a lazily created singleton. It
 * accepts a message only when the superclass recognition passes and the content has no NF-e model
 * config. It reads the issuer CNPJ from the IDE group as the originator and supplies the 3.10 and
 * 4.00 pre-converter chains for the NFC-e model.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicros;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import static br.com.zenmeren.me.recepcao.micros.ConstantesPosicionaisTxtMicros.*;

/**
 * Conversor de envio (não assinado) para NFC-e.
 * Entrada: Texto delimitado de NFC-e no padrão MICROS.
 */
public class ConversorEnvioNFCeMicros extends AbstractConversorEnvioNFeNFCeMicros {
    private static ConversorEnvioNFCeMicros instance = null;

    protected ConversorEnvioNFCeMicros(Element xconv) {
        super(xconv,"tpcustom-micros");
    }

    /**
     * The xconv of the first call builds the only instance, and later calls return it and ignore
     * their argument.
     */
    public static ConversorEnvioNFCeMicros getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFCeMicros.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFCeMicros(xconv);
                }
            }
        }

        return instance;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return ReconhecedorMicros.getInstance().getPatternEntrada();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
        LeitorTextoDelimitado.Grupo ide = leitor.getGrupo("IDE");

        // Gives null when the IDE group is missing or its field 0 is blank, and otherwise the
        // trimmed value, so " 123 " becomes "123".
        if ((ide != null) && StringUtils.isNotBlank(ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE))) {
            return ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE).trim();
        }
        return null;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
            // Plain delimited text fails JSON parsing, so isConfigNFCe is true for it and only
            // super.reconhece decides.
            return super.reconhece(msg)
                && isConfigNFCe(msg); // Checagem de configuracao feita em runtime para diferenciar entre os conversores de CFe e NFe/NFCe
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        return getPreConversores3_10ByModelo(MODELO_ME.NFCE);
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        return getPreConversores4_00ByModelo(MODELO_ME.NFCE);
    }
}
