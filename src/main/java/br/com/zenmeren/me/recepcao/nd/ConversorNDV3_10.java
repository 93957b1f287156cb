/*
 * Converts a batch of semicolon-separated text records into the NF-e 3.10 send XML and returns it
 * as a string. converter builds a fresh instance and calls converterLoteNDV3_10. That method may
 * first require a trailing "fim" marker, then splits the text into lines and hands each line's
 * fields to the grupo handler chosen by the line's first field. Handlers write into the inherited
 * objects inf, envi, dest and enviDoc. They find the current item, import declaration and export
 * detail through the counters sizeDet, sizeDI and sizeDetExport, which the dispatcher updates
 * after each call. Parent groups must therefore come before their children, such as 2100 before
 * 2130, 3000 before 3001, or 4000 before 4100.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversor do layout TXT do ND Sistemas para o XML de envio de NF-e na
 * versão 3.10.
 */
public class ConversorNDV3_10 extends ConversorNDV2_00 {
	
	/**
	 * Inicia a conversão do lote. Este método vai verificar o conteúdo do lote e passar 
	 * cada uma das linhas para sua respectiva conversão.
	 * @param conteudo conteúdo do lote de NF-es em linguagem natural
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação. 
	 */
	private String converterLoteNDV3_10(String conteudo) throws FalhaArquivoException, ConversaoException {
		// The sender's CNPJ, taken from the batch, decides whether the end marker is required. A
		// null result is passed on as null instead of being wrapped in a UCpfCnpj.
		String cnpj = ConversorEnvioNFeNdd.identificarOriginador(conteudo);
		
		if (ConversorNDUtil.exigirIndicadorFimArquivo(cnpj == null ? null : new UCpfCnpj(cnpj))) {
			// Trimming first means spaces or line breaks after the marker are ignored. A trimmed
			// batch shorter than three characters is rejected here, before substring could fail on
			// it.
			String texto = conteudo.trim();
			if (texto.length() < 3) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
						"Arquivo não possui indicador de fim de arquivo obrigatório.");
			}
			// The last three characters are compared case-insensitively, so a batch ending in
			// "FIM", "Fim" or "fim" passes. The marker line itself is later skipped by the
			// equalsIgnoreCase("Fim") branch.
			String validar = texto.substring(texto.length()-3);	
			if (!validar.toLowerCase().equals("fim")) throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
					"Arquivo não possui indicador de fim de arquivo obrigatório.");
		}
		
		// Runs of CR and LF count as one break, so empty lines between records disappear from the
		// array. Lines holding only spaces stay and are skipped by the isBlank test below. The
		// index i reported in errors is a position in this array, so it can differ from the file's
		// own line count.
		String linhas[] = conteudo.split("[\\r\\n]+");
		String linhasTmp[];
		
		// Lines are handled strictly in order. The state one handler leaves behind, such as the
		// current note, item or payment, is what the next handler builds on.
		for (int i = 0; i < linhas.length; i++) {
			if (!StringUtils.isBlank(linhas[i])) {
				
				// splitPreserveAllTokens keeps empty fields, trailing ones included, so each field
				// keeps its position. For example, "3000;A;;B;" gives five entries: "3000", "A",
				// "", "B" and "". Every handler depends on this fixed indexing.
				linhasTmp = StringUtils.splitPreserveAllTokens(linhas[i].trim(), ";");
				// The group code is the trimmed first field and is compared exactly. A code
				// written with other spacing inside or other digits falls through to the final
				// branch and fails the batch.
				String grupo = linhasTmp[0].trim();
				
				try {
					// Header groups 0000, 10000 and 20000 and the 21xxx range carry nothing to
					// convert and are accepted without action.
					if (grupo.equals("0000")) {
						//NADA FAZ
						
					} else if (grupo.equals("1000")) {
						grupo1000(linhasTmp);
						
					} else if (grupo.equals("2000")) {
						grupo2000(linhasTmp);
						
					} else if (grupo.equals("2100")) {
						grupo2100(linhasTmp);
						
					} else if (grupo.equals("2110")) {
						grupo2110(linhasTmp);
						
					} else if (grupo.equals("2120")) {
						grupo2120(linhasTmp);
						
					} else if (grupo.equals("2130")) {
						grupo2130(linhasTmp);
						
					} else if (grupo.equals("2140")) {
						grupo2140(linhasTmp);
						
					} else if (grupo.equals("2150")) {
						grupo2150(linhasTmp);
						
					} else if (grupo.equals("2180")) {
						grupo2180(linhasTmp);
						
					} else if (grupo.equals("2200")) {
						grupo2200(linhasTmp);
						
					} else if (grupo.equals("2210")) {
						grupo2210(linhasTmp);
						
					} else if (grupo.equals("2250")) {
						grupo2250(linhasTmp);
						
					} else if (grupo.equals("2300")) {
						// 2300 is the only handler that also receives the whole batch text.
						grupo2300(linhasTmp, conteudo);
						
					} else if (grupo.equals("2310")) {
						grupo2310(linhasTmp);
						
					} else if (grupo.equals("2400")) {
						grupo2400(linhasTmp);
						
					} else if (grupo.equals("2500")) {
						grupo2500(linhasTmp);
						
					} else if (grupo.equals("2550")) {
						grupo2550(linhasTmp);
						
					} else if (grupo.equals("3000")) {
						// A new item starts its own lists of import declarations and export
						// details. 3002 reads the last one as sizeDI-1, and 3007 as
						// sizeDetExport-1, so these resets must follow grupo3000.
						grupo3000(linhasTmp);
						sizeDI = 0;
						sizeDetExport = 0;
						
					} else if (grupo.equals("3001")) {
						grupo3001(linhasTmp);
						// The count is raised after the handler, so grupo3001 runs before the new
						// DI is counted and grupo3002 runs after. For example, the first 3001 of
						// an item adds DI index 0 and leaves sizeDI at 1, and a following 3002
						// reads index sizeDI-1 = 0.
						sizeDI++;
						
					} else if (grupo.equals("3002")) {
						grupo3002(linhasTmp);
						
					} else if (grupo.equals("3005")) {
						grupo3005(linhasTmp);
						// This follows the same scheme as sizeDI. After the first 3005 of an item,
						// sizeDetExport is 1, and each following 3007 adds its ExportInd to
						// detExport index 0.
						sizeDetExport++;
						
					} else if (grupo.equals("3007")) {
						grupo3007(linhasTmp);
						
					} else if (grupo.equals("3010")) {
						grupo3010(linhasTmp);
						
					} else if (grupo.equals("3020")) {
						grupo3020(linhasTmp);
						
					} else if (grupo.equals("3030")) {
						grupo3030(linhasTmp);
						
					} else if (grupo.equals("3040")) {
						grupo3040(linhasTmp);
						
					} else if (grupo.equals("3041")) {
						grupo3041(linhasTmp);
						
					} else if (grupo.equals("3050")) {
						grupo3050(linhasTmp);
						
					} else if (grupo.equals("3090")) {
						grupo3090(linhasTmp);
						
					} else if (grupo.equals("3100")) {
						grupo3100(linhasTmp);
						
					} else if (grupo.equals("3103")) {
						grupo3103(linhasTmp);
						
					} else if (grupo.equals("3106")) {
						grupo3106(linhasTmp);
						
					} else if (grupo.equals("3110")) {
						grupo3110(linhasTmp);
						
					} else if (grupo.equals("3113")) {
						grupo3113(linhasTmp);
						
					} else if (grupo.equals("3114")) {
						// 3114, 3121 and 3151 are rejected by name rather than by the generic
						// unknown-group error, so the message states that the group does not exist
						// for 3.10.
						throw new FalhaArquivoException("Grupo '3114' não existe para NF-e 3.10");
						
					} else if (grupo.equals("3116")) {
						grupo3116(linhasTmp);
						
					} else if (grupo.equals("3120")) {
						grupo3120(linhasTmp);
						
					} else if (grupo.equals("3121")) {
						throw new FalhaArquivoException("Grupo '3121' não existe para NF-e 3.10");

					} else if (grupo.equals("3123")) {
						grupo3123(linhasTmp);
						
					} else if (grupo.equals("3126")) {
						grupo3126(linhasTmp);
						
					} else if (grupo.equals("3127")) {
						grupo3127(linhasTmp);
						
					} else if (grupo.equals("3128")) {
						grupo3128(linhasTmp);
						
					} else if (grupo.equals("3130")) {
						grupo3130(linhasTmp);
						
					} else if (grupo.equals("3133")) {
						grupo3133(linhasTmp);
						
					} else if (grupo.equals("3136")) {
						grupo3136(linhasTmp);
						
					} else if (grupo.equals("3140")) {
						grupo3140(linhasTmp);
						
					} else if (grupo.equals("3143")) {
						grupo3143(linhasTmp);
						
					} else if (grupo.equals("3146")) {
						grupo3146(linhasTmp);
						
					} else if (grupo.equals("3150")) {
						grupo3150(linhasTmp);
						
					} else if (grupo.equals("3151")) {
						throw new FalhaArquivoException("Grupo '3151' não existe para NF-e 3.10");
						
					} else if (grupo.equals("3153")) {
						grupo3153(linhasTmp);
						
					} else if (grupo.equals("3154")) {
						grupo3154(linhasTmp);
						
					} else if (grupo.equals("3155")) {
						grupo3155(linhasTmp);
						
					} else if (grupo.equals("3156")) {
						grupo3156(linhasTmp);
						
					} else if (grupo.equals("3180")) {
						grupo3180(linhasTmp);
						
					} else if (grupo.equals("3181")) {
						grupo3181(linhasTmp);
						
					} else if (grupo.equals("3182")) {
						grupo3182(linhasTmp);
						
					} else if (grupo.equals("3190")) {
						grupo3190(linhasTmp);
						
					} else if (grupo.equals("3195")) {
						grupo3195(linhasTmp);
						
					} else if (grupo.equals("3197")) {
						grupo3197(linhasTmp);
						
					} else if (grupo.equals("3200")) {
						grupo3200(linhasTmp);
						
					} else if (grupo.equals("3210")) {
						grupo3210(linhasTmp);
						
					} else if (grupo.equals("3220")) {
						grupo3220(linhasTmp);
						
					} else if (grupo.equals("3230")) {
						grupo3230(linhasTmp);
						
					} else if (grupo.equals("3231")) {
						grupo3231(linhasTmp);
						
					} else if (grupo.equals("3240")) {
						grupo3240(linhasTmp);
						
					} else if (grupo.equals("3250")) {
						grupo3250(linhasTmp);
	
					} else if (grupo.equals("3300")) {
						grupo3300(linhasTmp);
						// Each of 3300, 3310, 3320, 3330, 3331, 3400 and 3401 advances sizeDet
						// once after its handler runs. grupo3000 adds a new item and then reads
						// index sizeDet. If an item has none of these groups, or more than one,
						// the next grupo3000 reads an index other than the one it just added.
						sizeDet++;
						
					} else if (grupo.equals("3310")) {
						grupo3310(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3320")) {
						grupo3320(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3330")) {
						grupo3330(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3331")) {
						grupo3331(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3400")) {
						grupo3400(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3401")) {
						grupo3401(linhasTmp);
						sizeDet++;
						
					} else if (grupo.equals("3450")) {
						grupo3450(linhasTmp);
						// grupo3450 first decrements sizeDet to reach the item just closed, and
						// this increment restores the count. For example, with sizeDet at 1, the
						// handler writes ICMSUFDest into item 0 and sizeDet returns to 1.
						sizeDet++;
						
					} else if (grupo.equals("3500")) {
						grupo3500(linhasTmp);
						// sizeImpostoDevol counts 3500 lines. The handler itself finds its item
						// through sizeDet-1, not through this counter.
						sizeImpostoDevol++;
						
					} else if (grupo.equals("3501")) {
						grupo3501(linhasTmp);
						
					} else if (grupo.equals("3600")) {
						grupo3600(linhasTmp);
						
					} else if (grupo.equals("4000")) {
						grupo4000(linhasTmp);
						
					} else if (grupo.equals("4100")) {
						grupo4100(linhasTmp);
						
					} else if (grupo.equals("4200")) {
						grupo4200(linhasTmp);
						
					} else if (grupo.equals("5000")) {
						grupo5000(linhasTmp);
						
					} else if (grupo.equals("5100")) {
						grupo5100(linhasTmp);
						
					} else if (grupo.equals("5200")) {
						grupo5200(linhasTmp);
						
					} else if (grupo.equals("5300")) {
						grupo5300(linhasTmp);
						
					} else if (grupo.equals("5400")) {
						grupo5400(linhasTmp);
						
					} else if (grupo.equals("5500")) {
						grupo5500(linhasTmp);
						
					} else if (grupo.equals("5600")) {
						grupo5600(linhasTmp);
						
					} else if (grupo.equals("5700")) {
						grupo5700(linhasTmp);
						
					} else if (grupo.equals("5710")) {
						grupo5710(linhasTmp);
						
					} else if (grupo.equals("6000")) {
						grupo6000(linhasTmp);
						
					} else if (grupo.equals("6100")) {
						grupo6100(linhasTmp);
						
					} else if (grupo.equals("6500")) {
						grupo6500(linhasTmp);
						
					} else if (grupo.equals("6550")) {
						grupo6550(linhasTmp);

					} else if (grupo.equals("7000")) {
						grupo7000(linhasTmp);
						
					} else if (grupo.equals("7100")) {
						grupo7100(linhasTmp);
						
					} else if (grupo.equals("7200")) {
						grupo7200(linhasTmp);
						
					} else if (grupo.equals("7300")) {
						grupo7300(linhasTmp);
					
					} else if (grupo.equals("8000")) {
						grupo8000(linhasTmp);
						
					} else if (grupo.equals("9000")) {
						grupo9000(linhasTmp);
						
					} else if (grupo.equals("9500")) {
						grupo9500(linhasTmp);
					
					} else if (grupo.equals("9510")) {
						grupo9510(linhasTmp);	
						
					} else if (grupo.equals("9520")) {
						grupo9520(linhasTmp);
					
					} else if (grupo.equals("10000")) {
						//nada faz
						
					} else if (grupo.equals("10100")) {
						grupo10100(linhasTmp);
						
					} else if (grupo.equals("10200")) {
						grupo10200(linhasTmp);
						
					} else if (grupo.equals("20000")) {
						//nada faz
					
					} else if (grupo.equals("20100")) {
						grupo20100(linhasTmp);
						
					} else if (grupo.equals("20150")) {
						grupo20150(linhasTmp);
						
					} else if (grupo.equals("20160")) {
						grupo20160(linhasTmp);
						
					} else if (grupo.equals("20200")) {
						grupo20200(linhasTmp);
						
					} else if (grupo.equals("20300")) {
						grupo20300(linhasTmp);
						
					} else if (grupo.matches("21[0-9]{3}")) {
						//nada faz, não há implementação para esses grupos
					} else if (grupo.equalsIgnoreCase("Fim")) {
						//nada faz, não é uma operação
					} else {
						// Any other code, including an empty first field, aborts the whole batch.
						throw new FalhaArquivoException("Grupo não reconhecido: " + grupo);
					}
				} catch (FalhaArquivoException ex) {
					// Format errors raised by handlers pass through unchanged. Any other
					// exception, such as an index past the end of a short line or a missing parent
					// element, is wrapped with the position i.
					throw ex;
				} catch (Exception ex) {
					String texto = String.format("erro próximo à linha %s do arquivo. Um grupo pai pode não ter " +
							"sido informado ou um grupo que deveria seguir a ela não foi informado: %s", i, ex.getMessage());
					// The detail is logged at debug level together with the cause, then rethrown
					// as a format error that keeps the original exception as its cause.
					log.debug(texto, ex);
					throw new FalhaArquivoException(String.format(texto), ex);
				}
			}
		}
		// Gera o arquivo
		return XmlBeanUtil.xmlText(enviDoc);
	}
	
	/**
	 * Each call builds a new converter, so the counters sizeDet, sizeDI, sizeDetExport and
	 * sizeImpostoDevol start at zero for every batch.
	 */
	public static String converter(String conteudoLote) throws FalhaArquivoException, ConversaoException {
		return new ConversorNDV3_10().converterLoteNDV3_10(conteudoLote);
	}
	
	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.recepcao.nd.ConversorNDV2_00#grupo2100(java.lang.String[])
	 */
	@Override
	protected void grupo2100(String[] linhaTmp) throws FalhaArquivoException {
		// Fields are read by position in the order this structure string lists them. The last two
		// entries, procEmi and verProc, are listed here but this method does not read them.
		String grupoEstrutura = "2100;cUF;cNF?;natOp;indPag;mod?;serie;nNF;dhEmi?;dhSaiEnt?;tpNF?;idDest?;cMunFG;tpImp;tpEmis?;" +
				"cDV?;tpAmb?;finNFe;indFinal?;indPres?;procEmi?;verProc?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		// Later handlers reach this ide through inf.getIde(). grupo2130 turns a missing ide into a
		// format error naming 2100, and grupo2300 needs it when an email is given.
		TNFe.InfNFe.Ide ide = inf.addNewIde();
		int i = 1;

		ide.setCUF(TCodUfIBGE.Enum.forString(linhaTmp[i++]));
		
		// Optional fields are set only when not blank. i is advanced outside the test, so later
		// fields keep their positions whether or not this field was filled.
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setCNF(linhaTmp[i]);
		}
		i++;

		ide.setNatOp(linhaTmp[i++]);
		ide.setIndPag(TNFe.InfNFe.Ide.IndPag.Enum.forString(linhaTmp[i++]));

		// A non-blank model must match CtesNFE.MODELO_NFE or CtesNFE.MODELO_NFCE, otherwise the
		// line fails. A blank model defaults to TMod.X_55.
		if (StringUtils.isNotBlank(linhaTmp[i])
				&& !linhaTmp[i].equals(CtesNFE.MODELO_NFE) && !linhaTmp[i].equals(CtesNFE.MODELO_NFCE)) {
			throw new FalhaArquivoException("Modelo inválido: " + linhaTmp[i] + ". Deve ser informado '55' ou '65'.");
		}
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setMod(TMod.Enum.forString(linhaTmp[i]));
		} else {
			// valor default
			ide.setMod(TMod.X_55);
		}
		i++;

		ide.setSerie(linhaTmp[i++]);
		ide.setNNF(linhaTmp[i++]);

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setDhEmi(linhaTmp[i]);
		}
		i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setDhSaiEnt(linhaTmp[i]);
		}
		i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(linhaTmp[i]));
		}
		i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setIdDest(TNFe.InfNFe.Ide.IdDest.Enum.forString(linhaTmp[i]));
		}
		i++;

		ide.setCMunFG(linhaTmp[i++]);

		ide.setTpImp(TNFe.InfNFe.Ide.TpImp.Enum.forString(linhaTmp[i++]));

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			// tpEmis and tpAmb, fields 14 and 16, are written to the envi batch element rather
			// than to ide. With several 2100 lines in one batch, the last non-blank value of each
			// one stays.
			envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(linhaTmp[i]));
		}
		i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setCDV(linhaTmp[i]);
		}
		i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			envi.setTpAmb(TAmb.Enum.forString(linhaTmp[i]));
		}
		i++;
		
		ide.setFinNFe(TFinNFe.Enum.forString(linhaTmp[i++]));
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.Enum.forString(linhaTmp[i]));
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			ide.setIndPres(TNFe.InfNFe.Ide.IndPres.Enum.forString(linhaTmp[i]));
		}
		i++;		
	}	
	
	@Override
	protected void grupo2130(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "2130;cUF;AAMM;CNPJouCPF;IE;mod;serie;nNF";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Ide.NFref.RefNFP refNFP = null;
		
		// Guarda referências para a NF-e que está sendo montada
		try {
			// The referenced producer note hangs under ide. A 2130 before any 2100 leaves no ide
			// to attach it to, and the resulting NullPointerException is turned into a format
			// error naming the missing parent.
			refNFP = inf.getIde().addNewNFref().addNewRefNFP();
		} catch (NullPointerException ex) {
			log.error("Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'", ex);
			throw new FalhaArquivoException("Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'");
		}

		int i = 1;
		refNFP.setCUF(TCodUfIBGE.Enum.forString(linhaTmp[i++]));
		refNFP.setAAMM(linhaTmp[i++]);
		// verifica se é CNPJ ou CPF
		if (linhaTmp[i].length() == 14) {
			refNFP.setCNPJ(linhaTmp[i]);
		} else if (linhaTmp[i].length() == 11) {
			refNFP.setCPF(linhaTmp[i]);
		} else {
			throw new FalhaArquivoException("Campo CNPJ/CPF em '2130' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
		}
		i++;
		refNFP.setIE(linhaTmp[i++]);
		refNFP.setMod(TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(linhaTmp[i++]));
		refNFP.setSerie(linhaTmp[i++]);
		refNFP.setNNF(linhaTmp[i]);		
	}
	
	/**
	 * Informações de destinatário.
	 * O primeiro campo pode conter CNPJ, CPF ou identificação de estrangeiro.
	 * @throws FalhaArquivoException
	 */ 	
	@Override
	protected void grupo2300(String[] linhaTmp, String linhas) throws FalhaArquivoException {
		String grupoEstrutura = "2300;CNPJouCPFouIdEstrangeiro?;xNome;indIEDest?;IE?;ISUF?;IM?;email?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		int i = 1;
		
		// The first field is handled in one of three ways. A value of exactly 14 or 11 characters
		// takes the CNPJ/CPF branch. Otherwise it counts as a foreign id only when indIEDest is
		// "9" and IE is empty or spaces. Any other combination fails the line.
		boolean tamanhoCNPJ = linhaTmp[i].length() == 14;
		boolean tamanhoCPF = linhaTmp[i].length() == 11;
		// indIEDest and IE, fields 3 and 4, are read by fixed position before the running index
		// reaches them, so the line must hold at least five fields at this point.
		boolean temIndIEDest9 = "9".equals(linhaTmp[3]);
		boolean naoTemIEPreenchida = StringUtils.isWhitespace(linhaTmp[4]);
		/** Só pode ser considerado como ID Estrangeiro quando indIEDest=9 e a IE não
		 * estiver preenchida. Entre 5 e 20 caracteres; fora disso é enviado vazio.
		*/
		if (tamanhoCNPJ || tamanhoCPF) {
			boolean ehCNPJ = false;
			
			UCpfCnpj cpfCnpj = null;
			// UCpfCnpj classifies the value. If its constructor rejects the value with
			// IllegalArgumentException, cpfCnpj stays null and conversion continues with neither
			// CNPJ nor CPF set.
			try {
				cpfCnpj = new UCpfCnpj(linhaTmp[i]);
			} catch(IllegalArgumentException e) {
				//valor inválido: nem CNPJ nem CPF é preenchido
			}
			if (cpfCnpj!=null) {
				ehCNPJ = cpfCnpj.isCnpjCompleto();
			}
			// A value is set as CNPJ only when isCnpjCompleto holds and as CPF only when isCpf
			// holds. A 14- or 11-character value passing neither test leaves dest without a
			// document number.
			if (ehCNPJ) {
				dest.setCNPJ(linhaTmp[i]);
		    } else if (cpfCnpj!=null && cpfCnpj.isCpf()) {
		    	dest.setCPF(linhaTmp[i]);
		    }
	    }
		else if(temIndIEDest9 && naoTemIEPreenchida) {
			//Grupo não foi preenchido com CNPJ ou CPF, considerar ID Estrangeiro
			if((linhaTmp[i].length()>=5) && (linhaTmp[i].length() <= 20)) {
				dest.setIdEstrangeiro(linhaTmp[i]);	
			}
			else {
				dest.setIdEstrangeiro("");
			}
		}
		else {
			// This is reached when the first field is neither 14 nor 11 characters and the buyer
			// is not foreign, for example a 12-digit value with indIEDest 1.
			throw new FalhaArquivoException("Campo CNPJouCPFouIdEstrangeiro veio vazio quando nao pode ser IdDestinatario");
		}
		
		i++;
		dest.setXNome(linhaTmp[i++]);
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(linhaTmp[i]));
		}
		i++;
		// The length checks let the line end early on these optional trailing fields. Each field
		// is still set only when not blank.
		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			dest.setIE(linhaTmp[i]);
		}
		i++;
		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			dest.setISUF(linhaTmp[i]);
		}
		i++;
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			dest.setIM(linhaTmp[i]);
		}
		i++;
		
		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			String emailDest = linhaTmp[i];
			// An invalid address aborts the batch instead of being dropped.
			if (!(Texto.validarEmail(emailDest))) {
				throw new FalhaArquivoException(String.format("Endereço de email '%s' do destinatário, no grupo '2300' não é válido.",
						emailDest));
			}
			// DANFE será enviado por email
			TEmailCopia email = inf.getIde().addNewEmailCopia();
			dest.setEmail(emailDest);
			email.setListaEmails(emailDest);
			email.addNewEnviarDanfe();
		}
	}
	
	
	@Override
	protected void grupo2250(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "2250;CNPJ;xOrgao;matr;xAgente;fone?;UF;nDAR?;dEmi?;vDAR?;repEmi;dPag?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		int i = 1;
		// Each 2250 line adds a new avulsa element to the current note. fone, nDAR, dEmi, vDAR and
		// dPag are set only when not blank, and the other fields are copied as read.
		TNFe.InfNFe.Avulsa avulsa = inf.addNewAvulsa(); 

		avulsa.setCNPJ(linhaTmp[i++]);
		avulsa.setXOrgao(linhaTmp[i++]);
		avulsa.setMatr(linhaTmp[i++]);
		avulsa.setXAgente(linhaTmp[i++]);
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			avulsa.setFone(linhaTmp[i]);
		}
		i++;
		
		// The issuing UF is parsed with TUfEmi, the same enumeration used for UFDesemb and
		// UFSaidaPais.
		avulsa.setUF(TUfEmi.Enum.forString(linhaTmp[i++]));
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			avulsa.setNDAR(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			avulsa.setDEmi(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			avulsa.setVDAR(linhaTmp[i]);
		}
		i++;
				
		// repEmi is mandatory, and dPag is the last field of the group.
		avulsa.setRepEmi(linhaTmp[i++]);
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			avulsa.setDPag(linhaTmp[i]);
		}
	}
	
	protected void grupo2550(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "2550;CNPJouCPF?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		int i = 1;
		// isWhitespace treats an empty field as blank, so "2550;" or "2550; " adds no autXML
		// entry. Each filled line adds one more authorized party, and its type again depends on
		// length alone.
		if (!StringUtils.isWhitespace(linhaTmp[i])) {
			TNFe.InfNFe.AutXML authXML = inf.addNewAutXML();
			// verifica se é CNPJ ou CPF
			if (linhaTmp[i].length() == 14) {
				authXML.setCNPJ(linhaTmp[i]);
			} else if (linhaTmp[i].length() == 11) {
				authXML.setCPF(linhaTmp[i]);
			} else {
				throw new FalhaArquivoException("Campo CNPJ/CPF em '2550' não contém valor válido: CNPJ (14 " +
						"posições) ou CPF (11 posições).");
			}
		}
	}
	
	/**
	 * Informações referentes ao registro dos itens produzidos 
	 * @param linhaTmp a linha que está sendo processada.
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação. 
	 */
	@Override
	protected void grupo3000(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3000;cProd;cEAN?;xProd;NCM;NVE?;CEST?;EXTIPI?;CFOP;uCom;qCom;vUnCom;vProd;cEANTrib?;uTrib;qTrib;vUnTrib?;vFrete?;vSeg?;vDesc?;vOutro?;indTot;xPed?;nItemPed?;nFCI?";        
        // This handler uses the ConversorUtil singleton rather than the inherited conversorUtil
        // field that the other handlers call.
        ConversorUtil.getInstance().validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det det;
        
		// The new item is appended first and then fetched by index sizeDet, so sizeDet must equal
		// the number of items already present. nItem is that index plus one, so the first item is
		// numbered "1".
		inf.addNewDet();
        det = inf.getDetArray(sizeDet);
        det.setNItem(Integer.toString(sizeDet + 1));
        
		TNFe.InfNFe.Det.Prod produto = det.addNewProd();
		
        int i = 1;
        
		produto.setCProd(linhaTmp[i++]);
		
		// cEAN and cEANTrib are always written. A blank field becomes an empty element instead of
		// being omitted, unlike the other optional fields in this group.
		if (StringUtils.isWhitespace(linhaTmp[i])) {
			produto.setCEAN("");
		} else {
			produto.setCEAN(linhaTmp[i]);		
		}
        i++;
        
		produto.setXProd(linhaTmp[i++]);
		produto.setNCM(linhaTmp[i++]);

		//o campo pode trazer vários NVE separados por "##"
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			// Several NVE codes may share the field, separated by "##". A value with one separator
			// adds two NVE entries in the order written, and a value without one adds a single
			// entry.
			String NVEArray[] = linhaTmp[i].split("##");
			for (String nve : NVEArray) {
				produto.addNVE(nve);				
			}
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setCEST(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setEXTIPI(linhaTmp[i]);		
		}
        i++;
        
		produto.setCFOP(linhaTmp[i++]);
		produto.setUCom(linhaTmp[i++]);
		produto.setQCom(linhaTmp[i++]);
		produto.setVUnCom(linhaTmp[i++]);
		produto.setVProd(linhaTmp[i++]);
		
		if (StringUtils.isWhitespace(linhaTmp[i])) {
			produto.setCEANTrib("");
		} else {
			produto.setCEANTrib(linhaTmp[i]);			
		}
        i++;
        
		produto.setUTrib(linhaTmp[i++]);
		produto.setQTrib(linhaTmp[i++]);

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setVUnTrib(linhaTmp[i]);			
		}
        i++;
        
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setVFrete(linhaTmp[i]);
		}
        i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setVSeg(linhaTmp[i]);
		}
        i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setVDesc(linhaTmp[i]);
		}
        i++;

		if (StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setVOutro(linhaTmp[i]);
		}
        i++;

		// indTot is mandatory. After it, xPed, nItemPed and nFCI are also guarded by the array
		// length, so the line may end at any of these trailing fields.
		produto.setIndTot(TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(linhaTmp[i++]));

		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setXPed(linhaTmp[i]);
		}
        i++;

        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setNItemPed(linhaTmp[i]);
		}
        i++;
        
		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			produto.setNFCI(linhaTmp[i]);
		}
        i++;
	}
	
	/**
	 * Informações da declaração de importação (DI).
	 * @param linhaTmp
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3001(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3001;nDI;dDI;xLocDesemb;UFDesemb;dDesemb;tpViaTransp;vAFRMMM?;" +
                                "tpIntermedio;CNPJ?;UFTerceiro?;cExportador";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det.Prod.DI di = null;
        try {
        	// The DI attaches to the item at index sizeDet, the one opened by the latest 3000. An
        	// index failure is rethrown with a shorter message, and a missing prod becomes a
        	// format error naming 3000.
        	di = inf.getDetArray(sizeDet).getProd().addNewDI();
        } catch(IndexOutOfBoundsException e) {
        	String msg = "problema na conversão do grupo '3001'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        } catch (NullPointerException ex) {
			log.error("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'", ex);
			throw new FalhaArquivoException("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'");
        }

        int i=1;

		di.setNDI(linhaTmp[i++]);
		di.setDDI(linhaTmp[i++]);
		di.setXLocDesemb(linhaTmp[i++]);
		
		di.setUFDesemb(TUfEmi.Enum.forString(linhaTmp[i++]));

		di.setDDesemb(linhaTmp[i++]);

		// tpViaTransp and tpIntermedio are mandatory enumerations. vAFRMM, CNPJ and UFTerceiro
		// between and after them are set only when filled.
		di.setTpViaTransp(TNFe.InfNFe.Det.Prod.DI.TpViaTransp.Enum.forString(linhaTmp[i++]));

		//Valida o Preenchimento da Tag <vAFRMM>, carrega seu valor se este for informado
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			di.setVAFRMM(linhaTmp[i]);
		}
		i++;
		
		di.setTpIntermedio(TNFe.InfNFe.Det.Prod.DI.TpIntermedio.Enum.forString(linhaTmp[i++]));
		
		//Carrega o valor do CNPJ se este for informado.
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			di.setCNPJ(linhaTmp[i]);
		}
		i++;

		//UFTerceiro, valida preenchimento do campo e o inclui.
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			di.setUFTerceiro(TUfEmi.Enum.forString(linhaTmp[i]));
		}
		i++;
		
		di.setCExportador(linhaTmp[i++]);
	}
	
	/**
	 * Informação de adição a declaração de importação.
	 * @param linhaTmp a linha que está sendo processada.
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação. 
	 */
	@Override
	protected void grupo3002(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3002;nAdicao;nSeqAdic;cFabricante;vDescDI?;nDraw?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det.Prod.DI.Adi adicao = null;
		try {
			// sizeDI-1 is the DI added by the latest 3001 of the current item. A 3002 with no 3001
			// since the last 3000 reads index -1, fails with an index error, and the batch loop
			// then wraps that error.
			adicao = inf.getDetArray(sizeDet).getProd().getDIArray((sizeDI-1)).addNewAdi();
		} catch(IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3002'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch(NullPointerException ex) {
			log.error("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'", ex);
			throw new FalhaArquivoException("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'");
		}

		int i=1;

		adicao.setNAdicao(linhaTmp[i++]);
		adicao.setNSeqAdic(linhaTmp[i++]);
		adicao.setCFabricante(linhaTmp[i++]);
		
		// vDescDI is guarded by the array length. nDraw, the last field, is read without that
		// guard.
		if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			adicao.setVDescDI(linhaTmp[i]);
		}
		i++;
		
		//Valida o Preenchimento da Tag <nDraw>, carrega seu valor se este for informado
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			adicao.setNDraw(linhaTmp[i]);
		}
		i++;
	}

	/**
	 * Holds the number of 3005 export details added to the current item. The dispatcher resets it
	 * to 0 at each 3000 and increments it after each grupo3005.
	 */
	protected Integer sizeDetExport = Integer.valueOf(0);
	
	protected void grupo3005(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3005;nDraw?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		// Unlike its siblings, this handler has no catch, so a missing item surfaces as a raw
		// exception that the batch loop wraps with the line position.
		TNFe.InfNFe.Det.Prod.DetExport detExport = inf.getDetArray(sizeDet).getProd().addNewDetExport();
		if (StringUtils.isNotBlank(linhaTmp[1])) {
			// A blank nDraw still adds a detExport, only without nDraw, so the count stays aligned.
			detExport.setNDraw(linhaTmp[1]);
		}
	}

	protected void grupo3007(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3007;nRE;chNFe;qExport";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		TNFe.InfNFe.Det.Prod.DetExport.ExportInd exportInd;
		// The ExportInd goes to the detExport added by the latest 3005. With one 3005 so far,
		// sizeDetExport is 1 and index 0 is used. With none since the last 3000, the index is -1
		// and the line fails.
		TNFe.InfNFe.Det.Prod.DetExport detExport = inf.getDetArray(sizeDet).getProd().getDetExportArray(sizeDetExport-1); 
		
		exportInd = detExport.addNewExportInd();
		
		int i = 1;
		exportInd.setNRE(linhaTmp[i++]);
		exportInd.setChNFe(linhaTmp[i++]);
		exportInd.setQExport(linhaTmp[i]);
	}

	/**
	 * Informações de combustíveis
	 * @param linhaTmp
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3040(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3040;cProdANP;pMixGN?;CODIF?;qTemp?;UFCons";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det.Prod.Comb comb = null;
        try {
        	// Fuel data attaches to the current item's prod. Errors are handled the same way as in
        	// grupo3001.
        	comb = inf.getDetArray(sizeDet).getProd().addNewComb();
        } catch(IndexOutOfBoundsException e) {
        	String msg = "problema na conversão do grupo '3040'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        } catch (NullPointerException ex) {
			log.error("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'", ex);
			throw new FalhaArquivoException("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'");
        }

        int i=1;
        
		comb.setCProdANP(linhaTmp[i++]);
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			comb.setPMixGN(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			comb.setCODIF(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			comb.setQTemp(linhaTmp[i]);
		}
		i++;
		
		// UFCons is parsed with TUf, a different enumeration from the TUfEmi used for UFDesemb and
		// the avulsa UF.
		comb.setUFCons(TUf.Enum.forString(linhaTmp[i]));
	}

	protected void grupo3050(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3050;nRECOPI";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		// nRECOPI is set directly on the current item's prod, so a second 3050 for the same item
		// replaces the first value.
		inf.getDetArray(sizeDet).getProd().setNRECOPI(linhaTmp[1]);
	}
	
	@Override
	protected void grupo3106(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3106;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;vICMSDeson?;motDesICMS?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det det = null;
		try {
			det = inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3106'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        }
		
		// getImposto(det) supplies the item's imposto element. addNewICMS adds a new ICMS holder
		// on each call, so each ICMS group line adds its own ICMS element to the item.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = getImposto(det).addNewICMS().addNewICMS20();
		
		int i = 1;
		icms20.setOrig(Torig.Enum.forString(linhaTmp[i++]));
		icms20.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(linhaTmp[i++]));
		icms20.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(linhaTmp[i++]));
		icms20.setPRedBC(linhaTmp[i++]);
		icms20.setVBC(linhaTmp[i++]);
		icms20.setPICMS(linhaTmp[i++]);
		icms20.setVICMS(linhaTmp[i++]);
		
		// The seven fields after the code are mandatory and read in order. vICMSDeson and
		// motDesICMS are optional and set only when not blank.
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icms20.setVICMSDeson(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icms20.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(linhaTmp[i]));
		}
	}
	
	@Override
	protected void grupo3110(String[] linhaTmp) throws FalhaArquivoException {
        String grupoEstrutura = "3110;orig;CST;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;" +
                "vICMSDeson?;motDesICMS?";
        conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

        TNFe.InfNFe.Det det = null;
        try {
            det = inf.getDetArray(sizeDet);
        } catch(IndexOutOfBoundsException e) {
            String msg = "problema na conversão do grupo '3110'";
            log.error(msg, e);
            throw new IndexOutOfBoundsException(msg);
        }
        
        // ICMS30 is built the same way as ICMS20 in grupo3106. Here pMVAST and pRedBCST are the
        // optional fields before the three mandatory ST values.
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = getImposto(det).addNewICMS().addNewICMS30();
        
        int i = 1;
        icms30.setOrig(Torig.Enum.forString(linhaTmp[i++]));
        icms30.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(linhaTmp[i++]));
        icms30.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(linhaTmp[i++]));
        
        if (StringUtils.isNotBlank(linhaTmp[i])) {
        	icms30.setPMVAST(linhaTmp[i]); 
        }
        i++;
        
        if (StringUtils.isNotBlank(linhaTmp[i])) {
        	icms30.setPRedBCST(linhaTmp[i]);
        }
        i++;
        
        icms30.setVBCST(linhaTmp[i++]);
        icms30.setPICMSST(linhaTmp[i++]);
        icms30.setVICMSST(linhaTmp[i++]);
        
        //Verifica se o preenchimento da Tag vICMSDeson foi realizada para incluí-la.
        if (StringUtils.isNotBlank(linhaTmp[i])) {
            icms30.setVICMSDeson(linhaTmp[i]);
        }
        i++;
        
        //Verifica se o preenchimento da Tag motDesICMS foi realizada para incluí-la.
        if (StringUtils.isNotBlank(linhaTmp[i])) {
            icms30.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(linhaTmp[i]));
        }
    }
	
	/**
	 * Tributação do ICMS pela Isenção
	 * @param linhaTmp a linha que está sendo processada
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação.
	 */
	@Override
	protected void grupo3113(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3113;orig;CST;vICMSDeson?;motDesICMS?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det det = null;
		try {
			det = inf.getDetArray(sizeDet);
        } catch(IndexOutOfBoundsException e) {
        	String msg = "problema na conversão do grupo '3113'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        }

		
		// ICMS40 carries only origin, CST and the optional desoneração pair.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = getImposto(det).addNewICMS().addNewICMS40();

		inf.getDetArray(sizeDet).getImposto().getICMS().getICMS40();
		
		int i = 1;
		icms40.setOrig(Torig.Enum.forString(linhaTmp[i++]));
		icms40.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.CST.Enum.forString(linhaTmp[i++]));
		
		// A line holding only the code, orig and CST (three fields) skips the desoneração fields
		// entirely.
		if (linhaTmp.length > 3) {
			
			/*
			 * Válida o preenchimento da TAG <vICMSDeson> e se o valor for valido inclui no objeto
			 */
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms40.setVICMSDeson(linhaTmp[i]);
			}
			i++;
			
			/*
			 * Válida o preenchimento da TAG <motDesICMS> e se o valor for valido inclui no objeto
			 */
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms40.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(linhaTmp[i]));
			}
			i++;
		}
	}
	
	@Override
	protected void grupo3116(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3116;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMSOp?;pDif?;vICMSDif?;vICMS?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det det = null;
		try {
			det = inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
        	String msg = "problema na conversão do grupo '3116'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        }
		
		// Only orig and CST are mandatory for ICMS51. Every other field may be absent or blank.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = getImposto(det).addNewICMS().addNewICMS51();
		
		int i = 1;
		icms51.setOrig(Torig.Enum.forString(linhaTmp[i++]));
		icms51.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum.forString(linhaTmp[i++]));
		
		// Validaçao dos campos opcionais
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(linhaTmp[i]));
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setPRedBC(linhaTmp[i]);
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setVBC(linhaTmp[i]);
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setPICMS(linhaTmp[i]);
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setVICMSOp(linhaTmp[i]);
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setPDif(linhaTmp[i]);
			}
		}
		i++;
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setVICMSDif(linhaTmp[i]);
			}
			// Here i is advanced only inside the length test. When the test fails, the next test
			// fails as well, so the outcome is the same as advancing outside it.
			i++;
		}
		
		if (linhaTmp.length > i) {
			if (StringUtils.isNotBlank(linhaTmp[i])) {
				icms51.setVICMS(linhaTmp[i]);
			}
		}
		i++;
	}
	    
	/**
     * Tributação do ICMS por Redução de BC e Cobrado por Substituição Tributária
     * @param linhaTmp a linha que está sendo processada
     * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação.
     */
	@Override
    protected void grupo3123(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3123;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?;vICMSDeson?;motDesICMS?";
        conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

        TNFe.InfNFe.Det det = null;
        try {
            det = inf.getDetArray(sizeDet);
        } catch (IndexOutOfBoundsException e) {
            String msg = "problema na conversão do grupo '3123'";
            log.error(msg, e);
            throw new IndexOutOfBoundsException(msg);
        }
        
        // Up to modBCST every field is mandatory and read without a length check. The seven fields
        // after it are each guarded by length and by blankness.
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = getImposto(det).addNewICMS().addNewICMS70();
        
        int i = 1;
        icms70.setOrig(Torig.Enum.forString(linhaTmp[i++]));
        icms70.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum.forString(linhaTmp[i++]));
        icms70.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(linhaTmp[i++]));
        icms70.setPRedBC(linhaTmp[i++]);
        icms70.setVBC(linhaTmp[i++]);
        icms70.setPICMS(linhaTmp[i++]);
        icms70.setVICMS(linhaTmp[i++]);
        icms70.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(linhaTmp[i++]));
        
        //Campos opcionais da substituição tributária e da desoneração
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setPMVAST(linhaTmp[i]);
			}
		}
	      i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setPRedBCST(linhaTmp[i]);
			}
		}
	      i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setVBCST(linhaTmp[i]);
			}
		}
	      i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setPICMSST(linhaTmp[i]);
			}
		}
	       i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setVICMSST(linhaTmp[i]);
			}
		}
	       i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setVICMSDeson(linhaTmp[i]);
			}
		}
	      i++;
        	if(linhaTmp.length > i){
        		if (StringUtils.isNotBlank(linhaTmp[i])) {
        			icms70.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(linhaTmp[i]));
        		}
			}
    }
	    
     /**
     * ICMS Outros 
     * @param linhaTmp a linha que está sendo processada
     * @throws FalhaArquivoException ocorre quando linhaa do arquivo não está de acordo com a especificação. 
     */
	@Override
    protected void grupo3126(String[] linhaTmp) throws FalhaArquivoException {
        String grupoEstrutura = "3126;orig;CST;vICMSDeson?;motDesICMS?";
        conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
        
        TNFe.InfNFe.Det det = null;
        try {
            det = inf.getDetArray(sizeDet);
        } catch (IndexOutOfBoundsException e) {
            String msg = "problema na conversão do grupo '3126'";
            log.error(msg, e);
            throw new IndexOutOfBoundsException(msg);
        }
        
        // Only orig, CST and the two desoneração fields are read for ICMS90. Any further fields on
        // the line are ignored.
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = getImposto(det).addNewICMS().addNewICMS90();
        
        int i = 1;
        icms90.setOrig(Torig.Enum.forString(linhaTmp[i++]));
        icms90.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum.forString(linhaTmp[i++]));
        
        //Verifica se o preenchimento da Tag vICMSDeson foi realizada para incluí-la.
        if (StringUtils.isNotBlank(linhaTmp[i])) {
            icms90.setVICMSDeson(linhaTmp[i]);
        }
        i++;
        
        //Verifica se o preenchimento da Tag motDesICMS foi realizada para incluí-la.
        if (StringUtils.isNotBlank(linhaTmp[i])) {
            icms90.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum.forString(linhaTmp[i]));
        }
    }
	    
	/**
	 * Dados do Serviço Prestado
	 * @param linhaTmp
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3197(String[] linhaTmp) throws FalhaArquivoException {
		// The structure string is built by concatenation and lists sixteen fields after the code.
		// indISS sits in the middle and indIncentivo at the end, and both are mandatory among the
		// optional ones.
		String grupoEstrutura = "3197;vBC;vAliq;vISSQN;cMunFG;cListServ;" + "vDeducao?;" + "vOutro?;" + "vDescIncond?;" + "vDescCond?;" + "vISSRet?;" + "indISS;" + "cServico?;" + "cMun?;" + "cPais?;" + "nProcesso?;" + "indIncentivo";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		TNFe.InfNFe.Det det = null;
		try {
			det = inf.getDetArray(sizeDet);
		} catch(IndexOutOfBoundsException e) {
        	String msg = "problema na conversão do grupo '3197'";
        	log.error(msg, e);
        	throw new IndexOutOfBoundsException(msg);
        }
		
		// Service tax data is added to the same imposto element that the ICMS groups use for the
		// current item.
		TNFe.InfNFe.Det.Imposto.ISSQN issqn = getImposto(det).addNewISSQN();
		
		int i = 1; 
		issqn.setVBC(linhaTmp[i++]);
		issqn.setVAliq(linhaTmp[i++]);
		issqn.setVISSQN(linhaTmp[i++]);
		issqn.setCMunFG(linhaTmp[i++]);
		issqn.setCListServ(linhaTmp[i++]);

	    //Verifica se o processo de Preenchimento da Tag vDeducao foi feita, se sim, adiciona seu valor na variavel.
		if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setVDeducao(linhaTmp[i]);
	    }
		 i++;
	    
	   //Verifica se o processo de Preenchimento da Tag vOutro foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setVOutro(linhaTmp[i]);
	    }
		 i++;
	    
	   //Verifica se o processo de Preenchimento da Tag vDescIncond foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setVDescIncond(linhaTmp[i]);
	    }
		 i++;
	    
	    //Verifica se o processo de Preenchimento da Tag vDescCond foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setVDescCond(linhaTmp[i]);
	    }
		 i++;
	    
	    //Verifica se o processo de Preenchimento da Tag vISSRet foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setVISSRet(linhaTmp[i]);
	    }
		 i++;
	    
	   //Tag indISS obrigatória
		issqn.setIndISS(TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(linhaTmp[i++]));
	    
	    //Verifica se o processo de Preenchimento da Tag cServico foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setCServico(linhaTmp[i]);
	    }
		 i++;
	    
	    //Verifica se o processo de Preenchimento da Tag cMun foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setCMun(linhaTmp[i]);
	    }
		 i++;
	    
	    //Verifica se o processo de Preenchimento da Tag CPais foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setCPais(linhaTmp[i]);
	    }
		 i++;
	    
	    //Verifica se o processo de Preenchimento da Tag NProcesso foi feita, se sim, adiciona seu valor na variavel.
	    if (StringUtils.isNotBlank(linhaTmp[i])) {
	       issqn.setNProcesso(linhaTmp[i]);
	    }
		 i++;
	    
	    //Tag indIncentivo obrigatória
	    issqn.setIndIncentivo(TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(linhaTmp[i]));
	}

	/**
	 * Counts 3500 lines. The dispatcher increments it after each grupo3500 call, and grupo3000
	 * does not reset it.
	 */
	protected Integer sizeImpostoDevol = Integer.valueOf(0);
	
    protected void grupo3450(String[] linhaTmp) throws FalhaArquivoException {
        String grupoEstrutura = "3450;vBCUFDest;pFCPUFDest;pICMSUFDest;pICMSInter;pICMSInterPart;vFCPUFDest;vICMSUFDest;vICMSUFRemet";
        conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
        
        TNFe.InfNFe.Det.Imposto imp = null;
        try {
            // The pre-decrement points back at the item closed by the previous sizeDet-advancing
            // group, and the dispatcher's increment after this call restores the count. A 3450
            // before any such group decrements to -1 and fails with an index error.
            imp = inf.getDetArray(--sizeDet).getImposto();
        } catch(IndexOutOfBoundsException e) {
            String msg = "problema na conversão do grupo '3450'";
            log.error(msg, e);
            throw new IndexOutOfBoundsException(msg);
        }
        
        TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUfDest =  imp.addNewICMSUFDest();
        
        int i = 1;
        icmsUfDest.setVBCUFDest(linhaTmp[i++]);
        icmsUfDest.setPFCPUFDest(linhaTmp[i++]);
        icmsUfDest.setPICMSUFDest(linhaTmp[i++]);
        // pICMSInter is an enumeration, so only the rates accepted by PICMSInter.Enum.forString
        // apply. The other seven values are copied as strings, and every field is mandatory.
        icmsUfDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(linhaTmp[i++]));
        icmsUfDest.setPICMSInterPart(linhaTmp[i++]);
        icmsUfDest.setVFCPUFDest(linhaTmp[i++]);
        icmsUfDest.setVICMSUFDest(linhaTmp[i++]);
        icmsUfDest.setVICMSUFRemet(linhaTmp[i]);
    }

	protected void grupo3500(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3500;pDevol";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
        
		// Returned-goods data goes to item sizeDet-1, the item most recently closed by a
		// sizeDet-advancing group, not the item at sizeDet that tax groups use.
		inf.getDetArray(sizeDet-1).addNewImpostoDevol().setPDevol(linhaTmp[1]);
	}

	protected void grupo3501(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "3501;vIPIDevol";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
        
		// A 3500 for the same item must come first. Otherwise getImpostoDevol has no element to
		// attach the IPI to, and the batch loop wraps the failure.
		inf.getDetArray(sizeDet-1).getImpostoDevol().addNewIPI().setVIPIDevol(linhaTmp[1]);
	}

	    
	/**
	 * Totais referentes ao ICMS
	 * @param linhaTmp a linha que está sendo processada
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação. 
	 */
	@Override
	protected void grupo4000(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = 
			"4000;vBC;vICMS;vICMSDeson?;vFCPUFDest?;vICMSUFDest?;vICMSUFRemet?;vBCST;vST;vProd;vFrete;vSeg;vDesc;vII;vIPI;vPIS;vCOFINS;vOutro;vNF;vTotTrib?";   
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		// Each 4000 adds a new total element to the current note. grupo4100 later attaches
		// ISSQNtot to whatever inf.getTotal() returns.
		TNFe.InfNFe.Total.ICMSTot icmsTot = inf.addNewTotal().addNewICMSTot();
        
		int i = 1;
		
		icmsTot.setVBC(linhaTmp[i++]);
		icmsTot.setVICMS(linhaTmp[i++]);
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icmsTot.setVICMSDeson(linhaTmp[i]);
        }
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icmsTot.setVFCPUFDest(linhaTmp[i]);
        }
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icmsTot.setVICMSUFDest(linhaTmp[i]);
		}
		i++;
		
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			icmsTot.setVICMSUFRemet(linhaTmp[i]);
        }
		i++;
		
		// From vBCST to vNF the twelve values are mandatory and copied in order without blank
		// checks.
		icmsTot.setVBCST(linhaTmp[i++]);
		icmsTot.setVST(linhaTmp[i++]);
		icmsTot.setVProd(linhaTmp[i++]);
		icmsTot.setVFrete(linhaTmp[i++]);
		icmsTot.setVSeg(linhaTmp[i++]);
		icmsTot.setVDesc(linhaTmp[i++]);
		icmsTot.setVII(linhaTmp[i++]);
		icmsTot.setVIPI(linhaTmp[i++]);
		icmsTot.setVPIS(linhaTmp[i++]);
		icmsTot.setVCOFINS(linhaTmp[i++]);
		icmsTot.setVOutro(linhaTmp[i++]);
		icmsTot.setVNF(linhaTmp[i++]);
		
		// vTotTrib is the last field, so a line may end right after vNF.
		if (linhaTmp.length > i && StringUtils.isNotBlank(linhaTmp[i])) {
			icmsTot.setVTotTrib(linhaTmp[i]);
        }
		i++;
	}
	
	/**
	 * Totais referentes ao ISSQN
	 * @param linhaTmp a linha que está sendo processada
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação.
	 */
	@Override
	protected void grupo4100(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?;dCompet;vDeducao?;vOutro?;vDescIncond?;" +
				"vDescCond?;vISSRet?;cRegTrib?"; 
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		TNFe.InfNFe.Total.ISSQNtot issqnTot;
        // Guarda referência para o total de ISSQN que está sendo montado
        try {
        	// Without a prior 4000 there is no total element, and the resulting
        	// NullPointerException becomes a format error naming 4000.
        	issqnTot = inf.getTotal().addNewISSQNtot();
        } catch (NullPointerException ex) {
			log.error("Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'", ex);
			throw new FalhaArquivoException("Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'");
		}
        
        int i = 1;

		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
	            issqnTot.setVServ(linhaTmp[i]);
	     }
	     i++;
	        
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVBC(linhaTmp[i]);
	     }
	     i++;
	        
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVISS(linhaTmp[i]);
		 }
		 i++;
	        
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVPIS(linhaTmp[i]);
		 }
		 i++;
	     
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVCOFINS(linhaTmp[i]);
		 }
		 i++;

		 // dCompet is the only mandatory field in this group and is read without a length check.
		 issqnTot.setDCompet(linhaTmp[i++]);

		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVDeducao(linhaTmp[i]);
		 }
		 i++; 

		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVOutro(linhaTmp[i]);
		 }
		 i++;
		 
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVDescIncond(linhaTmp[i]);
		 }
		 i++;
		 
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			 issqnTot.setVDescCond(linhaTmp[i]);
		 }
		 i++;
		 
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) { 
			 issqnTot.setVISSRet(linhaTmp[i]);
		 }
		 i++;
		 
		 if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) { 
			 issqnTot.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(linhaTmp[i]));	 
		 }
	}

	/**
	 * Formas de pagamento 
	 * @param linhaTmp a linha que está sendo processada
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação.
	 */
	private void grupo6500(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "6500;tPag?;vPag?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");
		
		// Each 6500 line adds its own pag element, so several payment forms are listed one after
		// another. tPag and vPag stay unset when blank or missing.
		TNFe.InfNFe.Pag pag = inf.addNewPag();
		
        int i = 1;
        
        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
        	pag.setTPag(TNFe.InfNFe.Pag.TPag.Enum.forString(linhaTmp[i]));
        }
        i++;

        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
			pag.setVPag(linhaTmp[i]);
		}
        i++;
	}
	
	/**
	 * Informações do cartão de crédito/débito da última forma de pagamento informada.
	 * @param linhaTmp a linha que está sendo processada
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação.
	 */
	private void grupo6550(String[] linhaTmp) throws FalhaArquivoException {
		// The parent check runs before field validation, so a 6550 without any earlier 6500
		// reports the missing parent even when the line itself is malformed.
		if (inf.getPagArray().length == 0) {
			log.error("Erro na conversão do grupo '6550': obrigatória informação do grupo '6500'");
			throw new FalhaArquivoException("Erro na conversão do grupo '6550': obrigatória informação do grupo '6500'");
		}
		
		String grupoEstrutura = "6550;tpIntegra?;CNPJ?;tBand?;cAut?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		// The card always goes to the last pag added, so a 6550 must come after its 6500 and
		// before the next 6500.
		TNFe.InfNFe.Pag pag = inf.getPagArray(inf.getPagArray().length -1);
		TNFe.InfNFe.Pag.Card card = pag.addNewCard();
		
        int i = 1;

        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
        	card.setTpIntegra(TNFe.InfNFe.Pag.Card.TpIntegra.Enum.forString(linhaTmp[i]));
        }
        i++;
        
        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
        	card.setCNPJ(linhaTmp[i]);
        }
        i++;
        
        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
        	// tBand is left-padded with '0' to two characters before parsing. For example, "1"
        	// becomes "01", while "12" is unchanged.
        	card.setTBand(TNFe.InfNFe.Pag.Card.TBand.Enum.forString(StringUtils.leftPad(linhaTmp[i], 2, '0')));
        }
        i++;

        if ((linhaTmp.length > i) && StringUtils.isNotBlank(linhaTmp[i])) {
        	card.setCAut(linhaTmp[i]);
        }
        i++;
	}
	
	/**
	 * Informações de Exportação.
	 * @param linhaTmp a linha que está sendo processada.
	 * @throws FalhaArquivoException ocorre quando linha do arquivo não está de acordo com a especificação. 
	 */
	@Override
	protected void grupo8000(String[] linhaTmp) throws FalhaArquivoException {
		String grupoEstrutura = "8000;UFSaidaPais;xLocExporta;xLocDespacho?";
		conversorUtil.validarCamposObrigatorios(linhaTmp, grupoEstrutura, "\\;");

		int i = 1;
		// Each 8000 adds an exporta element. UFSaidaPais is parsed with TUfEmi, and xLocDespacho
		// is set only when filled.
		TNFe.InfNFe.Exporta exporta = inf.addNewExporta();
		
	    exporta.setUFSaidaPais(TUfEmi.Enum.forString(linhaTmp[i++]));
	    exporta.setXLocExporta(linhaTmp[i++]);
		if (StringUtils.isNotBlank(linhaTmp[i])) {
			exporta.setXLocDespacho(linhaTmp[i]);
		}
	 	i++;
	}
	
}
