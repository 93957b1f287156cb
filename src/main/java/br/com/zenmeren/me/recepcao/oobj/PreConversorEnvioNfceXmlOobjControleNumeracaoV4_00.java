/*
 * Fills in the series and nNF of an NFC-e in layout 4.00, then hands the InfNFe to the inherited
 * pre-conversion. Series comes from the issuer's MTPConfig data. The number comes from the
 * database sequence cache, keyed by batch id, issuer, series, environment and the contingency
 * flag. Only InfNFe objects are changed, and a failed lookup surfaces as a RuntimeException.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.exception.DigitoVerificadorInvalidoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

public class PreConversorEnvioNfceXmlOobjControleNumeracaoV4_00 extends PreConversorEnvioNfeXmlOobjToXmlSefazV4_00 {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfceXmlOobjControleNumeracaoV4_00.class);

	/**
	 * Obtained once per instance through getInstance(true) and used only by obterNnf to draw the
	 * next number.
	 */
	private final DatabaseDFeSequenceCacheProvider sequenceCacheProvider;

	public PreConversorEnvioNfceXmlOobjControleNumeracaoV4_00(MODELO_ME modelo) {
		this(modelo, false);
	}
	
	/**
	 * A modelo for which isNfeNfce() is false is rejected with IllegalArgumentException. The
	 * one-argument constructor passes false here.
	 */
	public PreConversorEnvioNfceXmlOobjControleNumeracaoV4_00(MODELO_ME modelo, boolean fazerValidacao) {
		super(modelo);
		if (!modelo.isNfeNfce()){
			throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
		}
		this.sequenceCacheProvider = DatabaseDFeSequenceCacheProvider.getInstance(true);
		this.setFazerValidacaoAntes(fazerValidacao);
	}

	/**
	 * Envi and other non-InfNFe objects return at once. Series is set before nNF because obterNnf
	 * parses the series as an int.
	 */
	@Override
	protected void definirCodigoNumerico(XmlObject xmlObject, final EnviNFeDocument envi) throws DigitoVerificadorInvalidoException {
		if (!(xmlObject instanceof TNFe.InfNFe))
			return; // se for Envi ou Enfc nao faz nada
		final TNFe.InfNFe infNfe = (TNFe.InfNFe) xmlObject;

		// The issuer is the CNPJ when present, otherwise the CPF; it selects both the
		// configuration and the sequence.
		UCpfCnpj cpfCnpj = UCpfCnpj.parse(infNfe.getEmit().getCNPJ() != null ? infNfe.getEmit().getCNPJ() : infNfe.getEmit().getCPF());

		// obter a serie do peridiferico (caso nao tenha vindo)
		if (infNfe.getIde().getSerie() == null) {
			infNfe.getIde().setSerie(obterSerie(cpfCnpj));
		}

		// obter a numeracao incremental do peridiferico (caso nao tenha vindo)
		if (infNfe.getIde().getNNF() == null) {
			// The batch idLote serves as the sequence's orderId.
			infNfe.getIde().setNNF(obterNnf(infNfe, cpfCnpj, envi.getEnviNFe().getIdLote()));
		}

		// The parent receives the InfNFe with series and nNF already filled.
		super.definirCodigoNumerico(infNfe, envi);
	}

	/**
	 * Nota: CONTROLA CONTINGENCIA, VAI PUXAR NUMERO DA SEQUENCIA DA CONTINGENCIA
	 * EM TRUE
	 */
	private String obterNnf(TNFe.InfNFe infNFe, final UCpfCnpj emitente, final String orderId) {
		// A non-blank nNF already in the batch is kept and logged, and no sequence number is
		// drawn.
		String numero = infNFe.getIde().getNNF();
		if (StringUtils.isNotBlank(numero)) {
			LOG.info(String.format("Número já identificado no lote, vou manter essa numeração: %s", numero));
			return numero;
		}
		// The inherited getAmbiente resolves the environment from a CPF/CNPJ re-parsed from the
		// issuer's value.
		TIPO_AMBIENTE ambiente = getAmbiente(UCpfCnpj.parse(emitente.getCpfCnpj()));

		DFeSequenceModel sequence;
		try {
			// The model is fixed at NFCE here. A series "1" becomes 1, while a non-numeric series
			// makes Integer.parseInt throw NumberFormatException, which this catch does not
			// handle. The inherited contingenciaIncrementalAcionada flag selects the contingency
			// sequence.
			sequence = sequenceCacheProvider.next(orderId, emitente, MODELO_ME.NFCE, Integer.parseInt(infNFe.getIde().getSerie()), ambiente, contingenciaIncrementalAcionada);
		} catch (NFeConversionException e) {
			String msg = "Falha ao obter DFe sequence para o modelo: " + super.getVersaoME().getModelo();
			LOG.error(e.getMessage() + msg, e);
			throw new RuntimeException(msg, e);
		}
		// A null result means no sequence is configured for this issuer.
		if (sequence == null) {
			throw new RuntimeException("Não foi configurado DFe sequence para este CNPJ: " + emitente);
		}

		// Example: a sequence whose getProximoNumero() is 1234 yields nNF "1234".
		return sequence.getProximoNumero().toString();
	}

	/**
	 * Reads SERIE from the MTPConfig of the unmasked CPF/CNPJ. A null or empty value throws a
	 * RuntimeException: the FALHA_CONVERSAO_TXT_OOBJ message followed by guidance.
	 */
	private static String obterSerie(UCpfCnpj cnpj) {
		// pegar a serie do dados fixos do periferico, se para este informante eh padrao "00", etc...
		// que virá nos dados fixos
				MTPConfig config = MTPConfig.getInstance(cnpj.getNoMask());

				String serie = config.getString(MTPConfig.MTP_KEYS.SERIE);
				if (StringUtils.isEmpty(serie)) {
					String msg = "Nao foi possivel carregar a serie do documento. Preencha o campo nas configuracoes de dados fixos da empresa.";
					throw new RuntimeException( MensagemBuilder.mensagem(MensagemBuilder.FALHA_CONVERSAO_TXT_OOBJ) + msg);
				}
				return serie;
	}
}
