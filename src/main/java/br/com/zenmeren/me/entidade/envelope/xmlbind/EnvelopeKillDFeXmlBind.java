/*
 * Converts cancellation ("kill") envelopes to and from a dom4j XML document whose root is kill.
 * The first bind builds an EKillDFe from an electronic message and a referenced access key, then
 * passes it to the envelope bind. The contingency bind writes its document directly and adds two
 * classpath template texts. The envelope bind and unbind write and read the same element set,
 * including an optional retorno child. Every path picks the metadata file name from the model
 * through NomeArquivoKillTemplate and hands metadata to MetaMensagemXmlBind.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.localdatabase.dto.ContingenciaIncremental;
import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemFactory;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;
import br.com.zenmeren.util.Args;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * Envelope para mensagens de cancelamento (kill).
 *
 * <ul>
 * <li>NFCe</li>
 * <li>CTe</li>
 * </ul>
 *
 */
public final class EnvelopeKillDFeXmlBind {

    /**
     * Element names of the kill document, shared by the bind and unbind methods, so changing one
     * changes both the written and the read form.
     */
    private static final String TAG_ROOT = "kill";
    private static final String TAG_CONTEUDO = "conteudo";
    private static final String TAG_ID = "id";
    private static final String TAG_CNPJ_EMIT = "cnpjEmit";
    private static final String TAG_TP_AMB = "tpAmb";
    private static final String TAG_ANO = "ano";
    private static final String TAG_MOD = "mod";
    private static final String TAG_SERIE = "serie";
    private static final String TAG_NUMERO = "numero";
    private static final String TAG_CHAVE_ACESSO_REFERENCIADA = "chNFeRef";
    private static final String TAG_RETORNO = "retorno";
    private static final String TAG_C_STAT = "cStat";
    private static final String TAG_X_MOTIVO = "xMotivo";

    /**
     * templateEvento and templateInutilizacao are only written by the contingency bind and are
     * never read back by unbind; diretorios is written and read by the envelope methods.
     */
    private static final String TAG_TEMPLATE_EVENTO = "templateEvento";
    private static final String TAG_TEMPLATE_INUTILIZACAO = "templateInutilizacao";
    private static final String TAG_DIRETORIOS = "diretorios";

    /**
     * Classpath resources whose whole text is embedded as element content by the contingency bind.
     */
    private static final String TEMPLATE_EVENTO_CANCELAMENTO_FILENAME = "kill/nfce/xml-oobj/loteEventonfce.xml";
    private static final String TEMPLATE_INUTILIZACAO_FILENAME = "kill/nfce/xml-oobj/inutnfce.xml";

    /**
     * Maps each model to a file-name pattern whose %s takes the envelope id; for example NFCE with
     * id 123 gives "lotenfce-123-kill.xml".
     */
    private enum NomeArquivoKillTemplate {

        NFCE(MODELO_ME.NFCE, "lotenfce-%s-kill.xml"),
        CTE(MODELO_ME.CTE, "lotecte-%s-kill.xml");

        private final MODELO_ME modelo;
        private final String template;

        NomeArquivoKillTemplate(MODELO_ME modelo, String template) {
            this.modelo = modelo;
            this.template = template;
        }

        /**
         * Scans every constant for the given model and requires exactly one match: two matches
         * throw IllegalStateException, none throws IllegalArgumentException, so a model without a
         * constant here cannot be enveloped.
         */
        public static NomeArquivoKillTemplate of(MODELO_ME modelo) {

            final List<NomeArquivoKillTemplate> modelos = Arrays.stream(NomeArquivoKillTemplate.values())
                    .filter((item) -> item.getModelo().equals(modelo)).collect(Collectors.toList());

            if (modelos.size() > 1) {
                throw new IllegalStateException("É permitido apenas 1 template por modelo.");
            } else if (modelos.isEmpty()) {
                throw new IllegalArgumentException("Não existe template para esse modelo.");
            } else {
                return modelos.get(0);
            }
        }

        public MODELO_ME getModelo() {
            return modelo;
        }

        public String getTemplate() {
            return template;
        }

    }

    /**
     * Only static methods are offered, so no instance is needed.
     */
    private EnvelopeKillDFeXmlBind() {
    }

    /**
     *
     * Gera o XML metadados
     *
     * @param me
     * @param chReferenciada
     * @return xml
     * @throws BindingException
     */
    public static String bind(EMensagemEletronicaPojo me, ChaveAcesso chReferenciada) throws BindingException {

        // The document number is used twice: its string form is parsed to a long for the id and
        // the same value is stored as numero, so both elements carry the same number.
        EKillDFe killDfe = new EKillDFe();
        killDfe.setChaveAcessoReferenciada(chReferenciada.getNoMask());
        killDfe.setTipoAmbiente(me.getAmbiente());
        killDfe.setId(Long.parseLong(me.getNumrDocumentoFiscal() + ""));
        killDfe.setCnpjEmit(me.getCnpjEmit());
        // The two-digit year string becomes a Short, so a leading zero is dropped: "07" is stored
        // as 7 and later written back as "7".
        killDfe.setAno(Short.valueOf(me.getChaveAcesso().getAno2digitos()));
        killDfe.setSerie(me.getSerie());
        killDfe.setNumero(me.getNumrDocumentoFiscal());
        killDfe.setModelo(me.getModelo());

        EMetaMensagem metaMensagem = new EMetaMensagem();

        // The template is chosen before the envelope is built, so an unsupported model throws here
        // as a runtime exception and is not wrapped in BindingException.
        final String nomeArquivoTemplate = NomeArquivoKillTemplate.of(me.getModelo()).getTemplate();

        metaMensagem.setNome(String.format(nomeArquivoTemplate, killDfe.getId()));

        // Only the kill data and metadata are set here; conteudo, diretorios and the retorno
        // message stay as the new envelope holds them by default when the envelope bind writes
        // them.
        EEnvelopeKillDFe env = new EEnvelopeKillDFe();
        env.setKillDFe(killDfe);
        env.setMetaMensagem(metaMensagem);

        return bind(env);
    }

    /**
     *
     * Gera um xml com metadados da mensage do tipo: ContingenciaIncremental.
     *
     * @param contingencia ContingenciaIncremental com os valores a serem
     * incluidos no envelope.
     * @return xml
     *
     * @throws BindingException
     */
    public static String bind(ContingenciaIncremental contingencia) throws BindingException {

        // Converts a contingency record straight to XML, without building an EKillDFe: the normal
        // key supplies year, model and number, and the offline key becomes the referenced key.
        Args.notNull(contingencia, "Dados da contingencia.");

        IChaveAcesso chaveAcessoNormal = IChaveAcessoFactory.createChaveAcessoValida(contingencia.getChaveNormal());
        IChaveAcesso chaveAcessoOff = IChaveAcessoFactory.createChaveAcessoValida(contingencia.getChaveOff());

        // The id is not taken from a key but cut from the contingency file name by
        // RetornoUtil.getIdSubString, and it fills both the metadata name and the id element.
        String id = RetornoUtil.getIdSubString(contingencia.getNomeArquivo());

        EMetaMensagem metaMensagem = new EMetaMensagem();

        // Both keys must come back non-null from the factory; otherwise a BindingException names
        // the two key values.
        if (chaveAcessoNormal != null && chaveAcessoOff != null) {

            // This lookup runs before the try block, so an unsupported model surfaces as
            // IllegalArgumentException rather than BindingException.
            final String nomeArquivoTemplate = NomeArquivoKillTemplate.of(chaveAcessoNormal.getModelo()).getTemplate();

            metaMensagem.setNome(String.format(nomeArquivoTemplate, id));

            try {
                Document killDocument = Dom4JUtil.createDocument(TAG_ROOT);

                Element root = killDocument.getRootElement();

                Dom4JUtil.createElement(root, TAG_ID, id);
                Dom4JUtil.createElement(root, TAG_CNPJ_EMIT, contingencia.getEmitente());
                Dom4JUtil.createElement(root, TAG_TP_AMB, contingencia.getAmbiente().toString());
                Dom4JUtil.createElement(root, TAG_ANO, chaveAcessoNormal.getAno2digitos());
                Dom4JUtil.createElement(root, TAG_MOD, chaveAcessoNormal.getModelo().getCodigoModelo());
                Dom4JUtil.createElement(root, TAG_SERIE, contingencia.getSerie().toString());
                Dom4JUtil.createElement(root, TAG_NUMERO, String.valueOf(chaveAcessoNormal.getNumrDocFiscal()));
                Dom4JUtil.createElement(root, TAG_CHAVE_ACESSO_REFERENCIADA, chaveAcessoOff.getNoMask());
                // The template resources are read on every call and placed as text content, so
                // their markup is escaped inside the element instead of becoming child elements.
                Dom4JUtil.createElement(root, TAG_TEMPLATE_EVENTO, Arquivo.lerResourceRelativoClasspathString(TEMPLATE_EVENTO_CANCELAMENTO_FILENAME));
                Dom4JUtil.createElement(root, TAG_TEMPLATE_INUTILIZACAO, Arquivo.lerResourceRelativoClasspathString(TEMPLATE_INUTILIZACAO_FILENAME));

                MetaMensagemXmlBind.bind(metaMensagem, root);

                return killDocument.asXML();

            } catch (Exception e) {
                // Any failure while building the document or reading the resources is turned into
                // a BindingException whose message appends the exception's string form.
                String msg = "Falha ao bindar msg do kill!" + e;
                throw new BindingException(msg);
            }

        } else {
            String msg = String.format("Chave normal: %s ou Chave Off: %s veio null.", chaveAcessoNormal, chaveAcessoOff);
            throw new BindingException(msg);
        }

    }

    /**
     * Gera o xml baseado no envelope do kill
     *
     * @param envelopeKill
     * @return
     * @throws BindingException
     */
    public static String bind(EEnvelopeKillDFe envelopeKill) throws BindingException {

        // Writes the envelope in a fixed order: conteudo, id, cnpjEmit, tpAmb, ano, mod, serie,
        // numero, chNFeRef, diretorios, optional retorno, then metadata.
        Args.notNull(envelopeKill, "Envelope do Kill");

        EKillDFe killDFe = envelopeKill.getKillDFe();

        try {

            Document killDocument = Dom4JUtil.createDocument(TAG_ROOT);

            Element root = killDocument.getRootElement();

            Dom4JUtil.createElement(root, TAG_CONTEUDO, envelopeKill.getConteudo());
            // A null id, ano, serie or numero makes toString fail; that, like any other exception
            // in the block, is rethrown as BindingException.
            Dom4JUtil.createElement(root, TAG_ID, killDFe.getId().toString());
            Dom4JUtil.createElement(root, TAG_CNPJ_EMIT, killDFe.getCnpjEmit().getNoMask());
            Dom4JUtil.createElement(root, TAG_TP_AMB, killDFe.getTipoAmbiente().getValueString());
            Dom4JUtil.createElement(root, TAG_ANO, killDFe.getAno().toString());
            Dom4JUtil.createElement(root, TAG_MOD, killDFe.getModelo().getCodigoModelo());
            Dom4JUtil.createElement(root, TAG_SERIE, killDFe.getSerie().toString());
            Dom4JUtil.createElement(root, TAG_NUMERO, killDFe.getNumero().toString());
            Dom4JUtil.createElement(root, TAG_CHAVE_ACESSO_REFERENCIADA, killDFe.getChaveAcessoReferenciada());
            Dom4JUtil.createElement(root, TAG_DIRETORIOS, envelopeKill.getDiretorios());

            final Mensagem retorno = killDFe.getcStatRetorno();

            // The retorno child is written only when a status message exists, with its code as
            // cStat and its description as xMotivo.
            if (null != retorno) {

                final Element retornoElement = Dom4JUtil.createElement(root, TAG_RETORNO);
                Dom4JUtil.createElement(retornoElement, TAG_C_STAT, retorno.getCodigoString());
                Dom4JUtil.createElement(retornoElement, TAG_X_MOTIVO, retorno.getDescricao());
            }

            // Metadata elements are appended to the same root, so unbind reads them back from that
            // root.
            MetaMensagemXmlBind.bind(envelopeKill.getMetaMensagem(), root);

            return killDocument.asXML();

        } catch (Exception e) {
            throw new BindingException(e);
        }

    }

    /**
     * Le o XML do Kill e gera o Envelope
     *
     * @param xml
     * @return
     * @throws BindingException
     */
    public static EEnvelopeKillDFe unbind(String xml) throws BindingException {

        // Each element is optional: a missing one leaves the matching field unset, while text that
        // cannot be parsed as a number or enum raises an exception wrapped as BindingException.
        try {
            Document killDocument = Dom4JUtil.parse(xml);

            final EEnvelopeKillDFe envelopeKillDFe = new EEnvelopeKillDFe();
            final EKillDFe killDFe = new EKillDFe();

            Element killRootElement = killDocument.getRootElement();

            final Element conteudo = Dom4JUtil.getElementByName(killRootElement, TAG_CONTEUDO);

            if (null != conteudo) {
                envelopeKillDFe.setConteudo(conteudo.getText());
            }

            final Element id = Dom4JUtil.getElementByName(killRootElement, TAG_ID);

            if (null != id) {
                killDFe.setId(Long.parseLong(id.getText()));
            }

            final Element cnpj = Dom4JUtil.getElementByName(killRootElement, TAG_CNPJ_EMIT);

            if (null != cnpj) {
                killDFe.setCnpjEmit(new UCpfCnpj(cnpj.getText()));
            }

            final Element tpAmb = Dom4JUtil.getElementByName(killRootElement, TAG_TP_AMB);

            if (null != tpAmb) {
                killDFe.setTipoAmbiente(TIPO_AMBIENTE.fromValue(tpAmb.getText()));
            }

            // The model is read before retorno because the status message is built from this
            // already-set model.
            final Element modelo = Dom4JUtil.getElementByName(killRootElement, TAG_MOD);

            if (null != modelo) {
                killDFe.setModelo(MODELO_ME.fromCodigo(Integer.parseInt(modelo.getText())));
            }

            final Element ano = Dom4JUtil.getElementByName(killRootElement, TAG_ANO);

            if (null != ano) {
                killDFe.setAno(Short.valueOf(ano.getText()));
            }

            final Element serie = Dom4JUtil.getElementByName(killRootElement, TAG_SERIE);

            if (null != serie) {
                killDFe.setSerie(Integer.valueOf(serie.getText()));
            }

            final Element numero = Dom4JUtil.getElementByName(killRootElement, TAG_NUMERO);

            if (null != numero) {
                killDFe.setNumero(Integer.valueOf(numero.getText()));
            }

            final Element diretorios = Dom4JUtil.getElementByName(killRootElement, TAG_DIRETORIOS);

            if (null != diretorios) {
                envelopeKillDFe.setDiretorios(diretorios.getText());
            }

            final Element retorno = Dom4JUtil.getElementByName(killRootElement, TAG_RETORNO);

            // Only cStat is read back; xMotivo is ignored and the description comes from the
            // message that MensagemFactory builds from the code and the model.
            if (retorno != null) {

                final Element cStatElement = Dom4JUtil.getElementByName(retorno, TAG_C_STAT);

                if (null != cStatElement) {

                    final String cStat = cStatElement.getText();
                    final Mensagem m = MensagemFactory.mensagem(CstatImpl.fromCodigo(Integer.valueOf(cStat)), killDFe.getModelo());
                    killDFe.setcStatRetorno(m);
                }

            }

            unbindChaveAcessoRef(killRootElement, killDFe);

            envelopeKillDFe.setKillDFe(killDFe);
            envelopeKillDFe.setMetaMensagem(MetaMensagemXmlBind.unbind(killRootElement));

            return envelopeKillDFe;

        } catch (Exception e) {
            throw new BindingException(e);
        }

    }

    /**
     * Copies the referenced access key text as-is when the chNFeRef element exists; otherwise the
     * field stays unset.
     */
    private static void unbindChaveAcessoRef(Element killRootElement, EKillDFe killDFe) {

        final Element chaveAcessoRef = Dom4JUtil.getElementByName(killRootElement, TAG_CHAVE_ACESSO_REFERENCIADA);

        if (null != chaveAcessoRef) {
            killDFe.setChaveAcessoReferenciada(chaveAcessoRef.getText());
        }

    }

}
