/*
 * Converts an HTTP JSON emission into simplified TXT. The JSON body is read into EmissaoHttpDTO,
 * its content is URL-decoded, and a new IDE line is written first. That line takes the emitter
 * CPF/CNPJ, series and PDV id from the request's configuration, and the invoice number, print
 * type, extra information and change value from the original IDE group. Every other line of the
 * decoded content is then copied after it, with the original IDE lines dropped.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import static br.com.zenmeren.me.recepcao.txtsimplificado.ConstantesPosicionaisTxtSimplificado.*;

public class PreConversorEnvioHttpToTxtSimplificado extends AbstractPreConversorEnvioBase {
	public static final Logger log = Logger.getLogger(PreConversorEnvioHttpToTxtSimplificado.class);

  protected PreConversorEnvioHttpToTxtSimplificado() {}

  protected PreConversorEnvioHttpToTxtSimplificado(boolean fazerValidacao) {
    super.setFazerValidacaoAntes(fazerValidacao);;
  }

	@Override
  protected String preConverterParaString(EMensagemCrua msg, EConteudoCustomizado ecustom) throws ConversaoException {
  	String txt = msg.getConteudo();
  	
  	// Gson fills config and conteudo from matching JSON fields. Parsing happens before the try, so
  	// malformed JSON is not wrapped in ConversaoException.
  	EmissaoHttpDTO emissao = new Gson().fromJson(txt, EmissaoHttpDTO.class);
  	ConfiguracaoIntegradorHttpDTO configuracao = emissao.getConfig();

  	try {
  	  StringBuilder sb = new StringBuilder();
  	  // The rebuilt IDE line must be appended first so it heads the output. The content is decoded
  	  // separately in each of the two helpers.
  	  preencherGrupoIde(emissao, configuracao, sb);  	  
  	  appendConteudoRestante(emissao, sb);
  		return sb.toString();
    } catch (RuntimeException e) {
      // Any runtime failure while reading groups or config becomes a conversion rejection, keeping
      // the cause's message.
      throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
    }
  }

  private void appendConteudoRestante(EmissaoHttpDTO emissao, StringBuilder sb) {
    // Splitting on "\n" leaves a trailing "\r" on CRLF lines, and each kept line gets "\n" added.
    // Trailing empty pieces are dropped by split, while empty lines in between are kept.
    String[] split = emissao.getConteudoDecodificado().split("\n");
  	for (String linha : split) {
  	  if(!linha.startsWith("IDE")) {
  	    sb.append(linha).append("\n");
      }
    }
  }

  /**
   * Missing IDE fields are written as empty text through defaultString. For example, config with
   * CNPJ 1, series 2 and PDV 3, and no IDE fields, gives "IDE|1||2||3||" followed by "\r\n".
   */
  private void preencherGrupoIde(EmissaoHttpDTO emissao, ConfiguracaoIntegradorHttpDTO config, StringBuilder sb) {
    LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emissao.getConteudoDecodificado(), "\\|");
    LeitorTextoDelimitado.Grupo ide = leitor.getGrupo("IDE");
    String nNF = ide.getCampo(GRUPO_IDE_NUMERO_NOTA_FISCAL);
    String infCpl = ide.getCampo(GRUPO_IDE_INFORMACAO_COMPLEMENTAR);
    String tpImp = ide.getCampo(GRUPO_IDE_TIPO_IMPRESSAO);
    String vTroco = ide.getCampo(GRUPO_IDE_VTROCO);
    
    sb.append("IDE|").append(config.getEmitCpfCnpj()).append("|").append(StringUtils.defaultString(nNF))
        .append("|").append(config.getSerie()).append("|").append(StringUtils.defaultString(tpImp)).append("|")
        .append(config.getIdPDV()).append("|").append(StringUtils.defaultString(infCpl)).append("|")
        .append(StringUtils.defaultString(vTroco)).append("\r\n");
  }
  
  @Override
  public FORMATO_INTEGRACAO getFormatoEntrada() {
    return FORMATO_INTEGRACAO.NFCE_JSON_MICROS;
  }

  @Override
  public FORMATO_INTEGRACAO getFormatoSaida() {
    return FORMATO_INTEGRACAO.NFE_TXT_SP;
  }

  @Override
  public VERSAO_ME getVersaoME() {
    return VERSAO_ME.NFCE_3_10;
  }

  @Override
  protected boolean suportaValidacao() {
    return false;
  }

  @Override
  public boolean isCompativel(VERSAO_ME versao) {
      // Reports NFCE_3_10 as its own version but accepts two CFe versions too. This lets the same
      // step head CFe chains, unless a subclass narrows the check.
      return versao == VERSAO_ME.NFCE_3_10 || versao == VERSAO_ME.CFE_0_06 || versao == VERSAO_ME.CFE_0_07;
  }
}
