/*
 * Numbers NF-e 4.00 documents before the parent normalizer completes them. The series, when
 * absent, comes from the issuer's MTPConfig SERIE setting. The nNF, when blank, is drawn from the
 * database-backed sequence for the NFE model, scoped by idLote, issuer, series, environment and
 * incremental-contingency state. Numbers already in the document are preserved.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00 extends PreConversorEnvioNfeXmlSefazNormalizerV4_00 {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00.class);

	private final DatabaseDFeSequenceCacheProvider sequenceCacheProvider = DatabaseDFeSequenceCacheProvider.getInstance(true);

	public PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00(MODELO_ME modelo) {
		super(modelo);

		// Only the NFE model is accepted; any other model fails at construction.
		if(!modelo.isNfe()) {
			throw new IllegalArgumentException("preconversor somente suporta versoes do modelo NFE");
		}
	}

	@Override
    protected void definirCodigoNumerico(TNFe.InfNFe infNFe, EnviNFeDocument envi) throws ConversaoException {
    	// Uses the issuer's CNPJ, or its CPF when the CNPJ is null.
    	UCpfCnpj cpfCnpj = UCpfCnpj.parse(infNFe.getEmit().getCNPJ() != null ? infNFe.getEmit().getCNPJ() : infNFe.getEmit().getCPF());
    	
        // Fills the series before numbering, since obterNnf numbers within the document's series.
        if (infNFe.getIde().getSerie() == null) {
			infNFe.getIde().setSerie(obterSerie(cpfCnpj));
		}		
        
        // Only a null or blank nNF gets a new number from the sequence.
        if (StringUtils.isBlank(infNFe.getIde().getNNF())) {
        	infNFe.getIde().setNNF(obterNnf(infNFe, cpfCnpj, envi.getEnviNFe().getIdLote()));
        }

    	// Called after numbering, so the parent works with the assigned series and nNF.
    	super.definirCodigoNumerico(infNFe, envi);
    }

	/**
	 * An nNF already filled in is returned as is, with an info log.
	 */
	private String obterNnf(TNFe.InfNFe infNFe, UCpfCnpj emitente, String orderId) throws ConversaoException {
		
		DFeSequenceModel sequence = null;
		
		   String numero = infNFe.getIde().getNNF();
	       if (StringUtils.isNotBlank(numero)) {
	           LOG.info(String.format("Número já identificado no lote, vou manter essa numeração: %s", numero));
	           return numero;
	       }
	        TIPO_AMBIENTE ambiente = getAmbiente(UCpfCnpj.parse(emitente.getCpfCnpj()));
	        try {
	            // Integer.parseInt throws NumberFormatException when the series is not numeric,
	            // for example "A1". The contingency flag comes from the parent and splits
	            // numbering between normal and contingency states.
	            sequence = this.sequenceCacheProvider.next(orderId,
	            		emitente, MODELO_ME.NFE,
	                    Integer.parseInt(infNFe.getIde().getSerie()),
	                    ambiente,
	                    this.contingenciaIncrementalAcionada);
	        }
	        catch (NFeConversionException ex) {
	            // Wrapped as an unchecked exception, with the model of the parent's version
	            // appended to the message.
	            String msg = "Falha ao obter DFe sequence para o modelo: " + super.getVersaoME().getModelo();
	            LOG.error(ex.getMessage() + msg, ex);
	            throw new RuntimeException(msg, ex);
	        }
	        // A null sequence means the issuer has no sequence configured.
	        if (sequence == null) {
	            throw new RuntimeException("Não foi configurado DFe sequence para este CNPJ: " + emitente);
	        }

        // For example, a next number of 1001 is stored in the document as "1001".
        return sequence.getProximoNumero().toString();		
	}

	/**
	 * Looks up the configuration of this issuer by its unmasked document. Only a null or empty
	 * value is rejected, with a ConversaoException carrying the TXT/Oobj conversion-failure
	 * message.
	 */
	private static String obterSerie(UCpfCnpj cnpj) throws ConversaoException {
		MTPConfig config = MTPConfig.getInstance(cnpj.getNoMask());
		String serie = config.getString(MTPConfig.MTP_KEYS.SERIE);
		if (StringUtils.isEmpty(serie)) {
			String msg = "Nao foi possivel carregar a serie do documento. Preencha o campo nas configuracoes de dados fixos da empresa.";
			throw new ConversaoException(	MensagemBuilder.mensagem(MensagemBuilder.FALHA_CONVERSAO_TXT_OOBJ), msg	);
		}
		return serie;
	}
}
