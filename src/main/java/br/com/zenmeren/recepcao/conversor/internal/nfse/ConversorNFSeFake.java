package br.com.zenmeren.recepcao.conversor.internal.nfse;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeNFSe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.model.xml.wrapper.nfse.txtabrasf.v500.EventoNFSeTxtAbrasfParser;
import br.com.zenmeren.model.xml.wrapper.nfse.txtabrasf.v500.LoteNFSeTxtAbrasfParser;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversorNFSeFake implements Conversor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversorNFSeFake.class);

    /**
     * REGEX_NFSE is unused here; recognition relies on PADRAO_MSGS_NFSE, which allows an extra
     * directory level before the name.
     */
    private static final String REGEX_NFSE =
                    "([a-zA-Z0-9 \\-_]*[\\\\\\/])*((canc|lote|proclote)-nfse-(abrasf|ds)-" +
                    "(([A-Za-z0-9-_]+))(.txt|.xml))";

    /**
     * File names look like lote-nfse-abrasf-123.txt or canc-nfse-ds-x.xml, optionally preceded by
     * folders with either separator.
     */
    private static final String PADRAO_MSGS_NFSE =
                    "([a-zA-Z0-9 \\-_]*[\\\\\\/])*([a-zA-Z0-9 \\-_]*[\\\\\\/])*((canc|lote|proclote)-nfse-(abrasf|ds)-" +
                    "(([A-Za-z0-9-_]+))(.txt|.xml))";

    protected final ReconhecedorPadraoEntrada reconhecedor;

    public ConversorNFSeFake() {
        this.reconhecedor = new ReconhecedorPadraoEntrada(this.getPadraoEntradaDefault());
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {

        // TODO: verificar a possibilidade de diferenciar Lote de Evento.
        return this.reconhecedor.reconhece(msg.getMetaMensagem().getNome());

    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) {
        String conteudo = msg.getConteudo();
        EMetaMensagem metaMensagem = msg.getMetaMensagem();

        // The environment comes from the unit's configuration, not the message content.
        TIPO_AMBIENTE ambiente = ConfigFactoryDelegate.getInstance(metaMensagem.getUnidade(), true).getAmbiente();

        EEnvelopeNFSe envelopeNFSe = new EEnvelopeNFSe();
        envelopeNFSe.setAmbiente(ambiente);
        envelopeNFSe.setConteudo(conteudo);
        envelopeNFSe.setMetaMensagem(metaMensagem);

        return envelopeNFSe;
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return this.reconhecedor;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSGS_NFSE;
    }

    @Override
    public String identificarOriginador(final EMensagemCrua msg) {

        final String nomeArq = msg.getMetaMensagem().getNome();

        LOGGER.debug("Obtendo emitente do arquivo {}", nomeArq);

        // Extension comparison is case-insensitive; any extension other than txt or xml yields
        // null as the originator.
        switch (FilenameUtils.getExtension(nomeArq).toUpperCase()) {
        case "TXT":
            // Parsing as a lot is tried first; if it gives a blank emitter, the content is parsed
            // as an event.
            return StringUtils.defaultIfBlank(this.getEmitenteTxtEnvio(msg), this.getEmitenteTxtEvento(msg));
        case "XML":
            return StringUtils.defaultIfBlank(this.getEmitenteXmlEnvio(msg), this.getEmitenteXmlEvento(msg));

        default:
            // "formato invalido!"
            return null;
        }
    }

    /**
     * Pega o emitente do <b>Lote</b> de entrada no formato <b>TXT</b> (padrão
     * ABRASF).
     *
     * @param msg
     *            informações da mensagem no Spool
     *
     * @return o emitente contido no lote
     */
    private String getEmitenteTxtEnvio(final EMensagemCrua msg) {
        // The lot parser is built for group GN60 and the emitter is the provider CPF/CNPJ in that
        // group.
        return new LoteNFSeTxtAbrasfParser(msg.getConteudo(), "GN60")
                        .getGrupo60().getCpfCnpjPrestador();
    }

    /**
     * Pega o emitente do <b>Evento</b> de entrada no formato <b>TXT</b> (padrão
     * ABRASF).
     *
     * @param msg
     *            informações da mensagem no spool
     *
     * @return o emitente contido no evento
     */
    private String getEmitenteTxtEvento(final EMensagemCrua msg) {
        try {
            return new EventoNFSeTxtAbrasfParser(msg.getConteudo())
                            .getDocumentoEmitenteString();

        } catch (XmlWrapperException e) {
            // A parse failure returns an empty string, so identificarOriginador can return blank,
            // not null, for unreadable TXT content.
            return StringUtils.EMPTY;
        }
    }

    /**
     * Pega o emitente do <b>Lote</b> de entrada no formato <b>XML</b> (padrão
     * ABRASF).
     *
     * @param msg
     *            informações da mensagem no Spool
     *
     * @return o emitente contido no lote
     */
    private String getEmitenteXmlEnvio(final EMensagemCrua msg) {
        // Looks for cpfcnpj under prestador, so the provider is found in lots that contain other
        // cpfcnpj tags.
        return XmlUtil.getConteudoPrimeiraTagComTagPai(msg.getConteudo(), "cpfcnpj", "prestador");
    }

    /**
     * Pega o emitente do <b>Evento</b> de entrada no formato <b>XML</b>.
     *
     * @param msg
     *            informações da mensagem no Spool
     *
     * @return o emitente contido no evento
     */
    private String getEmitenteXmlEvento(final EMensagemCrua msg) {
        // Event fallback takes the first cpfcnpj tag anywhere in the document.
        return XmlUtil.getConteudoPrimeiraTag(msg.getConteudo(), "cpfcnpj");
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFSE;
    }

}
