package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.util.Version;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Conversor dos TIPOs de LOTEs de NF-e disponibilizados pela UOL Diveo para XML da Oobj.
 * 
 * Usa apenas a primeira linha do TXT, com campos separados por ";".
 * LOTE (TIPO_LOTE_CCE) = 106
 * LOTE (TIPO_LOTE_CAN) = 107
 */
public class ConversorLoteEventoNFeUOLDiveoImpl {
	
	/** Instancia do log4j */
	private static final Logger LOG = Logger.getLogger(ConversorLoteEventoNFeUOLDiveoImpl.class);
	
	/**
	 * Codigo do tipo de lote baixado da UOL Diveo.
	 */
	private static final int CODIGO_CCE = 106;
	
	/**
	 * Codigo do tipo de lote baixado da UOL Diveo.
	 */
	private static final int CODIGO_CAN = 107;

	/** TXT bruto de lote baixado da UOL */
	private final String txtfixo;
	
	/** Identificador do lote */
	private final String idLote;
	
	/** Determina se o txt ja foi convertido ou nao (lazy) */
	private boolean convertido = false;
	
	// Elementos do XML gerado
	private EnvEventoDocument eventoDoc;
	private TEnvEvento tEnvEvento;
	private TEvento tEvento;
	private TEvento.InfEvento infEvento;
	private DetEvento detEvento;
	
	/**
	 * Construtor padrao.
	 * @param idLote Identificador do lote.
	 * @param txtfixo TXT RETORNADO PELA UOL Diveo.
	 */
	public ConversorLoteEventoNFeUOLDiveoImpl(String idLote, String txtfixo) {
		// Both values are kept as given; nothing here checks them for null or blank before
		// conversion runs.
		this.idLote = idLote;
		this.txtfixo = txtfixo;
		
		// The XML tree is built once per instance, so the same document object is filled by
		// converter and returned by every later call.
		this.eventoDoc = EnvEventoDocument.Factory.newInstance();
		this.tEnvEvento = eventoDoc.addNewEnvEvento();
		this.tEvento = tEnvEvento.addNewEvento();
		this.infEvento = tEvento.addNewInfEvento();
		this.detEvento = infEvento.addNewDetEvento();
	}
	
	/**
	 * Converts lazily on the first call only; later calls return the same document without
	 * reparsing the TXT.
	 */
	public EnvEventoDocument getXmlOobj() throws ConversaoException {
		if (!convertido) {
			converter();
		}
		
		return eventoDoc;
	}
	
	/**
	 * Converte TXT RETORNADO PELA UOL Diveo para XML da Oobj.
	 * @throws ConversaoException 
	 */
	private void converter() throws ConversaoException {
		// Only the first non-empty line is read; any further lines of the TXT are ignored.
		String line = txtfixo.split("[\\r\\n]+")[0];
		// Empty tokens are kept so field positions stay fixed, e.g. "106;x;;123;..." gives
		// field[2] as "" and field[3] as "123".
		String[] field = StringUtils.splitPreserveAllTokens(line, ";");

		// A line with fewer than nine fields raises ArrayIndexOutOfBoundsException, and a
		// non-numeric first field raises NumberFormatException; field[1] is never read.
		int codigoRegistro = Integer.parseInt(field[0]);
		String cnpj = field[2];
		String cpf = field[3];
		String chave = field[4];
		String cOrgao = field[5];
		String xMotivo = field[6];
		String dhEvento = field[7];
		String nSeq = field[8];
		
		// Blank CNPJ or CPF is skipped, so the element is left unset rather than written empty.
		if (StringUtils.isNotBlank(cnpj)) {
			infEvento.setCNPJ(cnpj);
		}
		if (StringUtils.isNotBlank(cpf)) {
			infEvento.setCPF(cpf);
		}
		
		tEnvEvento.setIdLote(idLote);
		infEvento.setChNFe(chave);
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao));
		infEvento.setDhEvento(dhEvento);
		infEvento.setVerEvento(Version.getVersionAplication());
		
		switch (codigoRegistro) {
		case CODIGO_CCE:
			infEvento.setNSeqEvento(nSeq);
			infEvento.setTpEvento(TTpEvento.X_110110);
			
			detEvento.setXCorrecao(xMotivo);
			detEvento.setDescEvento(DetEvento.DescEvento.CARTA_DE_CORRECAO);
			detEvento.setXCondUso(DetEvento.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_PARAGRAFO_1_O_A_DO_ART_7_O_DO_CONVENIO_S_N_DE_15_DE_DEZEMBRO_DE_1970_E_PODE_SER_UTILIZADA_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTO_FISCAL_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_OPERACAO_OU_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
			
			break;
		case CODIGO_CAN:
			// Cancellation always uses sequence "1", ignoring the sequence field of the TXT.
			infEvento.setNSeqEvento("1");
			infEvento.setTpEvento(TTpEvento.X_110111);
			
			detEvento.setDescEvento(DetEvento.DescEvento.CANCELAMENTO);
			detEvento.setXJust(xMotivo);
			
			break;
		// An unknown code only logs a warning; the document is still returned with the common
		// fields filled and no event type or detail set.
		default:
			LOG.warn("Tipo de evento nao implementado: " + codigoRegistro);
		}
		
		// Set only after a successful conversion, so a failed attempt is retried on the next call.
		convertido = true;
	}
}
