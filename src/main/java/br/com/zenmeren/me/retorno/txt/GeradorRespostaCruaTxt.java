/*
 * Turns a received raw message into a pipe-delimited text reply made of an A line for the batch
 * and B lines for notes, joined by CRLF. gerarResposta picks a path by asking the input
 * recognizers in turn. SP TXT inputs are re-read from their own A, B and C02 groups, and
 * simplified TXT inputs from their IDE group. Oobj XML, Micros and Cielo POS inputs go through a
 * receipt-query document built by GeradorRespostaOobjUtil, and anything else is tried as EnviNFe
 * XML, first with XmlBeans and then with dom4j. The SP TXT and XML paths catch their errors and
 * fall back to coarser paths, mostly ending in a reply with only an A line that carries the
 * rejection code.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.bematech.ReconhecedorBematech;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.http.ReconhecedorNFCeHTTPTXTSimplificado;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicros;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSON;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobj;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfceTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfeTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo;
import br.com.zenmeren.me.recepcao.txtsimplificado.ReconhecedorNFCeTXTSimplificado;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.exception.RetornoException;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaOobjUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TNFe;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class GeradorRespostaCruaTxt implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger(GeradorRespostaCruaTxt.class);

	/**
	 * Zero-based field positions inside the A and B groups as read by LeitorTextoDelimitado. The
	 * plain B indexes follow the default layout. The _V400 indexes, or a plain index minus one,
	 * follow the 4.00 layout, where every field from the model onward sits one place earlier.
	 */
	public static final int INDICE_VERSAO_GRUPO_A = 0;
	public static final int INDICE_SERIE_GRUPO_B = 5;
	public static final int INDICE_NNF_GRUPO_B = 6;
	
	private static final int INDICE_UF_GRUPO_B = 0;
	private static final int INDICE_CNF_GRUPO_B = 1;
	private static final int INDICE_MOD_GRUPO_B = 4;
	private static final int INDICE_DHEMI_GRUPO_B = 7;
	private static final int INDICE_TPEMISSAO_GRUPO_B = 13;
	private static final int INDICE_TPEMISSAO_GRUPO_B_V400 = 12;
	private static final int INDICE_CDV_GRUPO_B = 14;
	private static final int INDICE_CDV_GRUPO_B_V400 = 13;
		
	/**
	 * The order of the checks matters, because an input matched by an earlier recognizer never
	 * reaches the later ones, and only inputs matched by none are tried as EnviNFe XML.
	 */
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		if (ConversorEnvioNfeTxtSP.getInstance(null).reconhece(env) || 
			ConversorEnvioNfceTxtSP.getInstance(null).reconhece(env)) {
			return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetorno(env));			
		} else if (ReconhecedorNFCeTXTSimplificado.getInstance().reconhece(env)) {
			
			// The simplified TXT reply needs the exception's message for the status code and
			// model. If anything there throws, such as a null exception or a non-numeric serie,
			// the reply is rebuilt from a receipt-query document instead.
			try {
			    return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetornoTXTSimp(env));			    
			} catch (Exception e) {
			    RetConsReciNFeDocument retDoc = GeradorRespostaOobjUtil.gerarRetornoOobj(env, getIdLote(env));
	            return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetorno(env, retDoc));
			}		
		} else if (ConversorEnvioNFCeXmlOobj.getInstance(null).reconhece(env) ||
			ConversorEnvioNFeXmlOobj.getInstance(null).reconhece(env)) {
			// The receipt-query document gets its lot id from getIdLote, which uses 1 when the id
			// is invalid.
			RetConsReciNFeDocument retDoc = GeradorRespostaOobjUtil.gerarRetornoOobj(env, getIdLote(env));
			return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetorno(env, retDoc));
		} else {
			// Micros, Micros JSON and Cielo POS inputs take the same receipt-query path as Oobj
			// XML.
			if(ReconhecedorMicros.getInstance().reconhece(env) || ReconhecedorMicrosJSON.getInstance().reconhece(env) || ReconhecedorPOSCielo.getInstance().reconhece(env)){
				RetConsReciNFeDocument retDoc = GeradorRespostaOobjUtil.gerarRetornoOobj(env, getIdLote(env));
	            return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetorno(env, retDoc));
			}			
			return gerarRespostaNaoIdentificada(env);

		}
	}

	/**
	 * Treats the content as an EnviNFe XML document, and blank content or an XML parse error
	 * yields the failure reply with only an A line.
	 */
	private List<EMensagemCrua> gerarRespostaNaoIdentificada(EMensagemCrua env) {
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(EnviNFeDocument.type);

			if (StringUtils.isBlank(env.getConteudo()))
				return gerarRetornoFalha(env);

			EnviNFeDocument envDoc = EnviNFeDocument.Factory.parse(env.getConteudo(), xmlOpts);
			return RetornoUtil.gerarListMensagemCrua(getNomeSaida(env), gerarTxtRetorno(env, envDoc));
		} catch (XmlException e) {
			LOG.trace(e.getMessage(),e);
			return gerarRetornoFalha(env);
		}

	}

	private List<EMensagemCrua> gerarRetornoFalha(EMensagemCrua env) {
		String conteudoRetorno = getTxtRetornoFalha(env);
		String nomeArquivoRetorno = getNomeSaida(env);
		return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, conteudoRetorno);
	}

	private String getTxtRetornoFalha(EMensagemCrua env) {
		StringBuilder sb = new StringBuilder();

		// With a known rejection, its code and reason go into the A line; otherwise the fixed code
		// 000 with a generic layout-error text is used. The lot id and UF are left empty in both
		// cases.
		if (env.getException() != null && env.getException().getMensagem() != null) {
			sb.append(conteudoGrupoA("", TOrigemResp.O.toString(), env.getException().getMensagem().getCodigoString(), env.getException().getMotivo(), ""));
		} else
			sb.append(conteudoGrupoA("", TOrigemResp.O.toString(), "000",
					"Falha total ao efetuar parse de resposta, possivelmente layout incorreto", ""));

		return sb.toString();
	}	

	/**
	 * Builds the A and B lines for a simplified TXT input from its IDE group. Field 0 is the
	 * CPF/CNPJ passed to the key builder, field 1 is the note number and field 2 is the serie.
	 */
	private String gerarTxtRetornoTXTSimp(EMensagemCrua msg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");

        Grupo grupoIDE = leitor.getGrupo("IDE");

        Mensagem cstat = msg.getException().getMensagem();
        String serie = grupoIDE.getCampo(2);
        String nnf = grupoIDE.getCampo(1);
        // The emission time is not read from the file: the message's creation date is used, both
        // for the dhEmi column and for the key.
        String dhEmi = Data.formatar(msg.getMetaMensagem().getDataCriacao(), "yyyy-MM-dd'T'HH:mm:ssXXX");
        // The UF is fixed to the national environment code 91, so the key and the A line's UF
        // column carry that code whatever the input holds.
        UF uf = UF.fromCodigo(UF.AMBIENTE_NACIONAL_91.getCodIbge());

        // A blank serie or number becomes 0 in the key while the B line still shows it blank. The
        // partial key is wrapped as is, without the completion step that the SP TXT path applies.
        String ch = ChaveAcesso.montarChaveAcessoParcial(grupoIDE.getCampo(0),
                                                         uf,
                                                         msg.getMetaMensagem().getDataCriacao(),
                                                         msg.getException().getMensagem().getModelo(),
                                                         StringUtils.isNotBlank(serie) ? Integer.parseInt(serie) : 0,
                                                         StringUtils.isNotBlank(nnf) ? Long.parseLong(nnf) : 0);

        // The lot id is the part of the message identification between the first "-" and the next
        // ".", so a name like env-123.xml gives 123. Without both markers substringBetween returns
        // null.
        return new StringBuilder(conteudoGrupoA(StringUtils.substringBetween(msg.getIdentificacao(), "-", "."),
                                                TOrigemResp.O.toString(), cstat.getCodigoString(),
                                                replacePipe(cstat.getDescricao()), uf.getCodIbgeString())).append(conteudoGrupoB(new ChaveAcesso(ch),
                                                                                                                                 serie,
                                                                                                                                 nnf,
                                                                                                                                 dhEmi,
                                                                                                                                 cstat.getCodigoString(),
                                                                                                                                 replacePipe(cstat.getDescricao()))).toString();
    }

	/**
	 * Rebuilds the key of an SP TXT note from its A, B and C02 or C02a groups and answers with one
	 * A line and one B line. Any exception, a missing group included, falls back to the
	 * unidentified reply, whose XML parse fails on plain text and so yields the failure A line.
	 */
	private String gerarTxtRetorno(EMensagemCrua msg) {
		try {
			LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
			Grupo grupoA = leitor.getGrupo("A");
			Grupo grupoB = leitor.getGrupo("B");
			Grupo grupoC02 = leitor.getGrupo("C02");
			Grupo grupoC02a = leitor.getGrupo("C02a");
	
			// Group A carries the catalogued description, while group B uses the exception's own
			// detailed message when it is not blank.
			Mensagem cstat = msg.getException().getMensagem();
			String detailedErrorMsg = msg.getException().getMessage();
			if (StringUtils.isBlank(detailedErrorMsg))
				detailedErrorMsg = cstat.getDescricao();
	
			String uf = grupoB.getCampo(INDICE_UF_GRUPO_B);
			String codigoNumerico = grupoB.getCampo(INDICE_CNF_GRUPO_B);
			String modelo = grupoB.getCampo(INDICE_MOD_GRUPO_B);
			String serie = grupoB.getCampo(INDICE_SERIE_GRUPO_B);
			String nnf = grupoB.getCampo(INDICE_NNF_GRUPO_B);
			String dhEmi = grupoB.getCampo(INDICE_DHEMI_GRUPO_B);
			String tpEmissao = grupoB.getCampo(INDICE_TPEMISSAO_GRUPO_B);
			String cdv = grupoB.getCampo(INDICE_CDV_GRUPO_B);
	
			// In version 4.00 files the fields from the model through the emission type and check
			// digit are read one position earlier, while UF and cNF keep their positions.
			if (grupoA.getCampo(INDICE_VERSAO_GRUPO_A).equals(VERSAO_ME.NFE_4_00.getVersao())) {
				modelo = grupoB.getCampo(INDICE_MOD_GRUPO_B - 1);
				serie = grupoB.getCampo(INDICE_SERIE_GRUPO_B - 1);
				nnf = grupoB.getCampo(INDICE_NNF_GRUPO_B - 1);
				dhEmi = grupoB.getCampo(INDICE_DHEMI_GRUPO_B - 1);
				tpEmissao = grupoB.getCampo(INDICE_TPEMISSAO_GRUPO_B_V400);
				cdv = grupoB.getCampo(INDICE_CDV_GRUPO_B_V400);
			}
	
			// The CNPJ comes from C02 when that group exists, otherwise from C02a; with neither,
			// the null group throws and the catch takes over.
			UCpfCnpj cnpj = new UCpfCnpj(grupoC02 != null ? grupoC02.getCampo(0) : grupoC02a.getCampo(0));
	
			MODELO_ME modeloType = MODELO_ME.fromString(modelo);
	
			// An unknown model string aborts through RetornoException into the catch below.
			if (modeloType == null)
				throw new RetornoException();
	
			ChaveAcesso ch;
			// Without cNF or cDV in the file, a partial key from CNPJ, UF, date, model, serie and
			// number is completed by XmlBeanUtil. Otherwise the full key is assembled from the
			// file's own emission type, cNF and cDV.
			if (StringUtils.isBlank(codigoNumerico) || StringUtils.isBlank(cdv)) {
				String chaveAcessoParcial = ChaveAcesso.montarChaveAcessoParcial(cnpj.getCpfCnpj(), UF.fromCodigo(uf), Data.asDate(dhEmi), modeloType, Integer.parseInt(serie), Long.parseLong(nnf));
				ch = XmlBeanUtil.gerarChaveAcessoCompleta(new ChaveAcesso(chaveAcessoParcial));
			} else {
				ch = ChaveAcesso.montarChaveAcesso(UF.fromCodigo(uf), Data.asDate(dhEmi), cnpj, modeloType, Integer.parseInt(serie), Long.parseLong(nnf), TIPO_EMISSAO.fromValue(tpEmissao, modeloType), Long.parseLong(codigoNumerico), Integer
						.parseInt(cdv));
			}
	
			// The A line's UF column is B field 0 exactly as written in the file.
			return new StringBuilder(conteudoGrupoA(StringUtils.substringBetween(msg.getIdentificacao(), "-", "."), TOrigemResp.O.toString(), cstat.getCodigoString(), replacePipe(cstat.getDescricao()), grupoB.getCampo(0))).append(
					conteudoGrupoB(ch, serie, nnf, dhEmi, cstat.getCodigoString(), replacePipe(detailedErrorMsg))).toString();
		} catch (Exception e) {
			// gerarRespostaNaoIdentificada returns a list, and only the content of its first
			// message is used here.
			LOG.info("Nao foi possivel gerar o retorno a partir do conteudo passado na mensagem... Vou gerar resposta nao identificada. ");
			return gerarRespostaNaoIdentificada(msg).get(0).getConteudo();
		}
	}

	/**
	 * An invalid lot id is replaced by 1 so that a reply can still be built.
	 */
	protected Long getIdLote(EMensagemCrua env) {
	    try {
	        return GeradorRespostaOobjUtil.getIdLote(env);
	    } catch (IDLoteInvalidoException e) {
	        return Long.valueOf(1);
	    }
	}

	private String getNomeSaida(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}

	/**
	 * Only plain EMensagemCrua instances are accepted, not subclasses, and only when one of the
	 * listed TXT, Bematech, Micros or simplified recognizers matches.
	 */
	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env.getClass().equals(EMensagemCrua.class) && (ConversorEnvioNfeTxtSP.getInstance(null).reconhece(env)
				|| ConversorEnvioNfceTxtSP.getInstance(null).reconhece(env)
				|| ReconhecedorBematech.getInstance().reconhece(env)
				|| ConversorLoteTxtSPXmlNomeLongo.s_reconhece(env)
				|| ReconhecedorMicros.getInstance().reconhece(env)
				|| ReconhecedorMicrosJSON.getInstance().reconhece(env)
				|| ReconhecedorNFCeTXTSimplificado.getInstance().reconhece(env)
				|| ReconhecedorNFCeHTTPTXTSimplificado.getInstance().reconhece(env)))
			return true;

		return false;
	}

	/**
	 * Answers for the first NFe in the batch only. With no exception on the message, a default
	 * uncatalogued-error rejection is reported. Any error, such as a missing element or a
	 * non-numeric field, sends the document's XML text to the dom4j path.
	 */
	private String gerarTxtRetorno(EMensagemCrua env, EnviNFeDocument envDoc) {
		try {
			TNFe.InfNFe.Ide ide = envDoc.getEnviNFe().getNFeArray(0).getInfNFe().getIde();

			Mensagem cstat = env.getException() == null ? MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj() : env.getException().getMensagem();

			String cnpj = envDoc.getEnviNFe().getNFeArray(0).getInfNFe().getEmit().getCNPJ();
			String uf = ide.getCUF().toString();

			MODELO_ME modeloType = MODELO_ME.fromString(ide.getMod().toString());

			if (modeloType == null)
				throw new RetornoException();

			ChaveAcesso ch = ChaveAcesso.montarChaveAcesso(UF.fromCodigo(uf), Data.asDate(ide.getDhEmi()), new UCpfCnpj(cnpj), modeloType, Integer.parseInt(ide.getSerie()), Long.parseLong(ide.getNNF()), TIPO_EMISSAO.fromValue(ide
					.getTpEmis().toString(), modeloType), Long.parseLong(ide.getCNF()), Integer.parseInt(ide.getCDV()));

			// The lot id comes from the XML batch, and the UF is the cUF of ide.
			return new StringBuilder(conteudoGrupoA(envDoc.getEnviNFe().getIdLote(), TOrigemResp.O.toString(), cstat.getCodigoString(), replacePipe(cstat.getDescricao()), uf)).append(
					conteudoGrupoB(ch, ide.getSerie(), ide.getNNF(), ide.getDhEmi(), cstat.getCodigoString(), replacePipe(cstat.getDescricao()))).toString();
		} catch (Exception e) {
			return gerarTxtRetornoParseDom4J(env, envDoc.toString());
		}
	}

	/**
	 * Reads the same fields with dom4j and fills in gaps: a missing tpEmis counts as normal
	 * emission, a missing cNF as 00000000 and a missing cDV as 0.
	 */
	private String gerarTxtRetornoParseDom4J(EMensagemCrua env, String xml) {
		try {
			Document doc = Dom4JUtil.parse(xml);
			Element enviNFe = doc.getRootElement();
			Element nfe = enviNFe.element("NFe");
			Element infNFe = nfe.element("infNFe");
			Element ide = infNFe.element("ide");
			Element emit = infNFe.element("emit");

			Mensagem cstat = env.getException() == null ? MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj() : env.getException().getMensagem();

			String cnpj = emit.elementText("CNPJ");
			String uf = ide.elementText("cUF");
			String tpEmis = ide.elementText("tpEmis");

			MODELO_ME modeloType = MODELO_ME.fromString(ide.elementText("mod"));

			// An unknown model returns null here instead of the failure text.
			if (modeloType == null)
				return null;

			ChaveAcesso ch = ChaveAcesso.montarChaveAcesso(UF.fromCodigo(uf), Data.asDate(ide.elementText("dhEmi")), new UCpfCnpj(cnpj), modeloType, Integer.parseInt(ide.elementText("serie")), 
					Long.parseLong(ide.elementText("nNF")), StringUtils.isNotEmpty(tpEmis) ? TIPO_EMISSAO.fromValue(tpEmis,modeloType) : TIPO_EMISSAO.SEFAZ_NORMAL, Long.parseLong(ide.elementText("cNF") != null ? ide.elementText("cNF") : "00000000"), 
					Integer.parseInt(ide.elementText("cDV") != null ? ide.elementText("cDV") : "0"));

			return new StringBuilder(conteudoGrupoA(enviNFe.elementText("idLote"), TOrigemResp.O.toString(), cstat.getCodigoString(), replacePipe(cstat.getDescricao()), uf)).append(
					conteudoGrupoB(ch, ide.elementText("serie"), ide.elementText("nNF"), ide.elementText("dhEmi"), cstat.getCodigoString(), replacePipe(cstat.getDescricao()))).toString();
		} catch (DocumentException e) {
			LOG.error("Nao foi possivel gerar o retorno: " + e.getMessage(), e);
			return null;
		} catch (RuntimeException e) {
			LOG.error("Nao foi possivel gerar o retorno: " + e.getMessage(), e);
			return getTxtRetornoFalha(env);
		}
	}

    /**
     * Writes the A line from the receipt-query result and one B line per protocol. With no
     * protocols and the GERADOR_RESPOSTA_TXTSP_GERAR_B_ARQUIVOS_INVALIDOS setting on, a B line is
     * built from the raw TXT instead.
     */
    protected String gerarTxtRetorno(EMensagemCrua env, RetConsReciNFeDocument ret)
    {
        TRetConsReciNFe reci = ret.getRetConsReciNFe();
        StringBuilder sb = new StringBuilder(2048);

        montarGrupoA(reci, sb);

        List<TProtNFe> protlist = Arrays.asList(reci.getProtNFeArray());
        for (TProtNFe prot : protlist)
            montarGrupoB(sb,prot);
        
        if(protlist.isEmpty() && ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.GERADOR_RESPOSTA_TXTSP_GERAR_B_ARQUIVOS_INVALIDOS))
        {
        	LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(env.getConteudo(),"\\|");
        	Grupo b = leitor.getGrupo("B");
        	Grupo c02 = leitor.getGrupo("C02");
        	// B must have more than 14 fields, so that the cDV index 14 exists, and C02 at least
        	// one, because the indexes below are read without further checks.
        	if(b != null && c02 != null && b.length() > 14 && c02.length() > 0)
        	{
        		// The first column joins cUF, the year and month digits at dhEmi positions 2-4 and
        		// 5-7, the C02 CNPJ, the fixed model 55, the serie padded to 3, the number to 9,
        		// cNF to 9 and cDV to 1 digit. leftPad never shortens a longer value, so serie 1
        		// becomes 001 and number 42 becomes 000000042.
        		sb.append("\r\nB|");
        		sb.append(b.getCampo(INDICE_UF_GRUPO_B));				// cuf
        		sb.append(b.getCampo(INDICE_DHEMI_GRUPO_B),2,4);			// dt aa
        		sb.append(b.getCampo(INDICE_DHEMI_GRUPO_B),5,7);			// dt mm
        		sb.append(c02.getCampo(0));				// cnpj        		
        		sb.append("55");						// modelo
        		sb.append(StringUtils.leftPad(b.getCampo(INDICE_SERIE_GRUPO_B), 3,"0"));	// serie
        		sb.append(StringUtils.leftPad(b.getCampo(INDICE_NNF_GRUPO_B), 9,"0"));	// nnf
        		sb.append(StringUtils.leftPad(b.getCampo(INDICE_CNF_GRUPO_B), 9,"0"));	// cnf        		
        		sb.append(StringUtils.leftPad(b.getCampo(INDICE_CDV_GRUPO_B),1,"0"));	// cdv
        		sb.append("|").append(b.getCampo(INDICE_SERIE_GRUPO_B));					// serie
        		sb.append("|").append(b.getCampo(INDICE_NNF_GRUPO_B));					// nnf
        		// Six pipes close the number's column and add five empty ones.
        		sb.append("||||||");
        	}	
        }
        return sb.toString();
    }

    /**
     * Pipes in xMotivo become (ou) so the reason cannot add columns. The UF value is written only
     * when cUF is set, but its closing pipe always is.
     */
    private void montarGrupoA(TRetConsReciNFe reci, StringBuilder sb)
    {
        sb.append("A|").append(reci.getIdLote() != null ? reci.getIdLote() : "").append("|");
        sb.append(reci.getOrigemResp().toString()).append("|");
        sb.append(reci.getCStat()).append("|");
        sb.append(reci.getXMotivo() != null ? reci.getXMotivo().replaceAll("\\|", "(ou)") : null).append("|");
        if (reci.isSetCUF())
            sb.append(reci.getCUF().toString());
        sb.append("|");
    }
    
    /**
     * Protocols without infProt add nothing. Each B line starts on a new CRLF line indented by a
     * tab, and every column keeps its closing pipe even when empty, so the column count stays
     * fixed.
     */
    private void montarGrupoB(StringBuilder sb, TProtNFe prot)
    {
        // grupo B
        TProtNFe.InfProt inf = prot.getInfProt();
        
        if(inf != null)
        {
            sb.append("\r\n" + "\tB|");
            sb.append(inf.getChNFe()).append("|");
    
            sb.append(inf.getSerie()).append("|");
            sb.append(inf.getNNF()).append("|");
            if (StringUtils.isNotBlank(inf.getDhRecbto()))
            {
                // preenche com a data que veio da sefaz
                sb.append(inf.getDhRecbto()).append("|");
            } else
            // sem data de recepcao, coloca a data em branco
            {
                sb.append("").append("|");
            }
            if (inf.getCStat() != null)
            {
                sb.append(inf.getCStat()).append("|");
            } else
            // coloca vazio
            {
                sb.append("").append("|");
            }
            if (inf.getXMotivo() != null)
            {
                sb.append(inf.getXMotivo().replaceAll("\\|", "(ou)")).append("|");
            } else
            // coloca vazio
            {
                sb.append("").append("|");
            }
            sb.append("").append("|"); // nprot envio
            sb.append("").append("|");
        }        
    }

	/**
	 * Six filled columns are followed by four empty ones, and the key is written through its
	 * toString, as MessageFormat does for arguments that are neither numbers nor dates.
	 */
	private String conteudoGrupoB(ChaveAcesso ch, String serie, String nnf, String dhEmi, String cstat, String desc) {
		return java.text.MessageFormat.format("B|{0}|{1}|{2}|{3}|{4}|{5}|||||", ch, serie, nnf, dhEmi, cstat, desc);
	}

	/**
	 * The line ends with CRLF so that a B line appended after it starts on its own line, and
	 * MessageFormat writes a null argument as the text null.
	 */
	private String conteudoGrupoA(String idLote, String origem, String cstat, String descricao, String uf) {
		return java.text.MessageFormat.format("A|{0}|{1}|{2}|{3}|{4}|" + "\r\n", idLote, origem, cstat, descricao, uf);
	}

	/**
	 * The pipe is the field delimiter, so it is replaced by (ou) to keep the columns aligned; msg
	 * must not be null.
	 */
	private String replacePipe(String msg) {
		return msg.replaceAll("\\|", "(ou)");
	}
	
}
