/*
 * First step of the Bematech NFC-e chain: it rewrites the Bematech pipe-delimited text into the
 * simplified text layout read by the next pre-converter. The HEADER group becomes one IDE line,
 * and each ITEM group becomes one PROD line built from fixed field positions. Decimal commas are
 * turned into points along the way. Percentage discounts and ICMS rates not prefixed by T stop the
 * conversion with NotImplementedException. Validation is not supported by this step.
 */
package br.com.zenmeren.me.recepcao.bematech;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class PreConversorEnvioNFCeTxtBemaToTxtSimplV3_10 extends
		AbstractPreConversorEnvioBase {

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_TXT_BEMATECH;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFCE_TXT_BEMATECH;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_3_10;
	}
	
	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * Converte os grupos HEADER e ITEM do texto Bematech nas linhas IDE e PROD do texto simplificado.
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");
		// Capacity is only a sizing hint of the input length plus 100 characters; the builder
		// grows as needed.
		StringBuilder sb = new StringBuilder(emsg.getConteudo().length() + 100);
		
		LeitorTextoDelimitado.Grupo header = leitor.getGrupo("HEADER");
		if (header != null && !StringUtils.isBlank(header.getCampo(0))) {
			// Example: HEADER fields "001" and "5" produce "IDE|001||5|\r\n". The empty slot
			// between them is left blank on purpose. No IDE line is written when field 0 is blank.
			sb.append("IDE|").append(blankNull(header.getCampo(0))).append("||").append(blankNull(header.getCampo(1))).append("|\r\n");
		}

		LeitorTextoDelimitado.Grupo prod;
		// Each call advances to the next ITEM group, so every item becomes exactly one PROD line
		// in input order.
		while ((prod = leitor.getProximoGrupo("ITEM")) != null) {
			sb.append("PROD|").append(blankNull(prod.getCampo(0))).append("|").append(blankNull(prod.getCampo(1))).append("|").append(blankNull(prod.getCampo(2))).append("|").append(blankNull(prod.getCampo(15))).append("||").append(blankNull(prod.getCampo(16))).append("|").append(blankNull(prod.getCampo(5))).append("|");
			sb.append(porPonto(prod.getCampo(8)));
			sb.append("|").append(porPonto(prod.getCampo(10))).append("|");
			String tipoDesconto = prod.getCampo(11);
			// Only a literal "%" in field 11 is rejected. Any other value lets field 13 be written
			// as the discount after comma-to-point conversion.
			if ("%".equals(tipoDesconto)) {
				throw new NotImplementedException("Calculo de desconto por percentual nao implementado");
			}
			sb.append(porPonto(prod.getCampo(13)));
			sb.append("|").append(blankNull(prod.getCampo(17))).append("|").append(blankNull(prod.getCampo(19))).append("|").append(blankNull(prod.getCampo(25)))
				.append("|").append(blankNull(prod.getCampo(18))).append("|").append(blankNull(prod.getCampo(30))).append("|").append(porPonto(prod.getCampo(29))).append("||");
			//icms
			String aliq = prod.getCampo(4);
			if (!StringUtils.isBlank(aliq)) {
				// The rate must start with T or t after trimming. For example, "T18,00" is written
				// as "18.00". A blank rate leaves the field empty.
				if (Character.toUpperCase(aliq.trim().charAt(0)) == 'T') {
					sb.append(porPonto(aliq.substring(1)));
				} else {
					throw new NotImplementedException("Aliquota ICMS no formato '" + aliq + "' nao reconhecido");
				}
			}
			sb.append("|").append(blankNull(prod.getCampo(30))).append("|").append(porPonto(prod.getCampo(31))).append("|").append(porPonto(prod.getCampo(32))).append("||")
				.append(porPonto(prod.getCampo(34))).append("||||").append(porPonto(prod.getCampo(38))).append("|").append(porPonto(prod.getCampo(39)))
				.append("|").append(porPonto(prod.getCampo(36))).append("|").append(blankNull(prod.getCampo(37))).append("|").append(blankNull(prod.getCampo(41)))
				.append("|").append(porPonto(prod.getCampo(42))).append("|").append(porPonto(prod.getCampo(43))).append("|").append(porPonto(prod.getCampo(45))).append("|")
				.append(porPonto(prod.getCampo(46))).append("|").append(porPonto(prod.getCampo(44))).append("|").append(blankNull(prod.getCampo(47))).append("|").append(porPonto(prod.getCampo(48)))
				.append("|").append(porPonto(prod.getCampo(49))).append("|").append(porPonto(prod.getCampo(51))).append("|").append(porPonto(prod.getCampo(52))).append("|").append(porPonto(prod.getCampo(50)))
				.append("|||||");
			// podem existir outras colunas, mas por enquanto nao utilizar
			sb.append("\r\n");
		}
		
		//sem campos no Grupo "END"
		leitor.getGrupo("END");	
		// The END group is consumed but contributes nothing. The output is the optional IDE line
		// plus one PROD line per ITEM, each ended by CRLF.
		return sb.toString();	
	}
	
	/**
	 * Keeps null fields from printing as "null" inside the delimited line.
	 */
	private String blankNull(String valor) {
		return (valor == null) ? "" : valor;
	}
	
	/**
	 * Blank or null input gives an empty field, and "12,50" becomes "12.50". Only commas are
	 * replaced, so thousand separators are not handled.
	 */
	public String porPonto(String decimalComVirgula) {
		if (StringUtils.isBlank(decimalComVirgula)) {
			return "";
		} else {
			return decimalComVirgula.replace(',', '.');
		}
	}

}
