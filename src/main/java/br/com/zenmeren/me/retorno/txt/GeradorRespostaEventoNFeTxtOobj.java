/*
 * Builds the TXT reply for an NFe event submission from the parsed return document. The reply has
 * a RETEVENTO header with version and batch id, an A line with environment, status and event data,
 * and an optional B line with recipient and protocol data. Only the first event in the return is
 * read, and event fields it lacks become empty columns. Recognition is delegated to a shared
 * recognizer singleton rather than the SEFAZ parent.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.txt.reconhecedor.ReconhecedorEventoNFeTxtOobj;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Gerador de Reposta de Evento no formato TXT Oobj
 *  
 *
 */
public class GeradorRespostaEventoNFeTxtOobj extends GeradorRespostaEventoNFeSefaz {

	@Override
	protected String converterRespostaString(RetEnvEventoDocument retEnvEventoDoc) {
		
		StringBuilder retorno = new StringBuilder();
		
		String padraoGrupoRetEvento = "RETEVENTO|%s|%s|";
		// The CRLF is placed before each A and B line, so the header needs no prefix and the
		// output ends without a line break.
		String padraoGrupoA   = "\r\nA|%s|%s|%s|%s|%s|%s|%s|%s|%s|";
		String padraoGrupoB   = "\r\nB|%s|%s|%s|%s|";
		

		TRetEnvEvento tRetEnv = retEnvEventoDoc.getRetEnvEvento();
		
		//grupo RETEVENTO
		String versao = tRetEnv.getVersao();
		String idLote = tRetEnv.getIdLote();
		retorno.append(String.format(padraoGrupoRetEvento, versao, idLote));
		
		//grupo A
		String tpAmb   = tRetEnv.getTpAmb() != null ? tRetEnv.getTpAmb().toString() : null;
		// The raw cStat is wrapped in a Mensagem for the NFE model, and only its code string
		// reaches the A line.
		Mensagem cStat = MensagemBuilder.mensagem(tRetEnv.getCStat(), MODELO_ME.NFE);
		String xMotivo = tRetEnv.getXMotivo();
		
		// Event and recipient fields default to empty strings, so a return with no events still
		// yields an A line with empty columns and no B line.
		String verAplic = "";
		String cOrgao = "";
		String chNFe = "";
		String tpEvento = "";
		String xEvento = "";
		String nSeqEvento = "";
		
		//grupo B
		String CNPJouCPFDest = "";
		String emailDest = "";
		String dhRegEvento = "";
		String nProt = "";
		
		if (ArrayUtils.isNotEmpty(tRetEnv.getRetEventoArray())) {
		
			// Only the first event is reported, even when the return carries several.
			TRetEvento retEventoSefaz = tRetEnv.getRetEventoArray()[0];
			TRetEvento.InfEvento infEventoSefaz = retEventoSefaz.getInfEvento();
			
			if (infEventoSefaz.getVerAplic() != null){
				verAplic = infEventoSefaz.getVerAplic();
				
			} 
			
			if (infEventoSefaz.getCOrgao() != null) {
				cOrgao = infEventoSefaz.getCOrgao().toString();
			}
			
			if (infEventoSefaz.getChNFe() != null){
				chNFe = infEventoSefaz.getChNFe();
			} 
			
			if (infEventoSefaz.getTpEvento() != null) {
				tpEvento = infEventoSefaz.getTpEvento();
			}
			
			if (infEventoSefaz.getXEvento() != null) {
				xEvento = infEventoSefaz.getXEvento();
			}
			
			if (infEventoSefaz.getNSeqEvento() != null) {
				nSeqEvento = infEventoSefaz.getNSeqEvento();
			}
			
			// CNPJ takes precedence, and CPF fills the same column only when CNPJ is null.
			if (infEventoSefaz.getCNPJDest() != null) {
				CNPJouCPFDest = infEventoSefaz.getCNPJDest();
			} else if (infEventoSefaz.getCPFDest() != null) {
				CNPJouCPFDest = infEventoSefaz.getCPFDest();
			}
			
			if (infEventoSefaz.getEmailDest() != null) {
				emailDest = infEventoSefaz.getEmailDest();
			}
		
			if (infEventoSefaz.getDhRegEvento() != null) {
				dhRegEvento = infEventoSefaz.getDhRegEvento();
			}
			
			if (infEventoSefaz.getNProt() != null) {
				nProt = infEventoSefaz.getNProt();
			}
		}
		
		// Column order is tpAmb, verAplic, cOrgao, cStat code, xMotivo, chNFe, tpEvento, xEvento,
		// nSeqEvento.
		String grupoA 	= String.format(padraoGrupoA, tpAmb, verAplic, cOrgao, cStat.getCodigoString(), xMotivo,
				chNFe, tpEvento, xEvento, nSeqEvento);
		
		retorno.append(grupoA);
		
		// The B line is written only if one of its four fields has non-blank text. For example, if
		// only nProt is "123", the line is "B||||123|".
		if (StringUtils.isNotBlank(CNPJouCPFDest) || StringUtils.isNotBlank(emailDest) || 
				StringUtils.isNotBlank(dhRegEvento) || StringUtils.isNotBlank(nProt)) {
			retorno.append(String.format(padraoGrupoB, CNPJouCPFDest, emailDest, dhRegEvento, nProt));
		}
		
		return retorno.toString();
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorEventoNFeTxtOobj.getInstance().reconhece(msg);
	}
	
}
