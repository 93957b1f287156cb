/*
 * Checks that an NF-e 4.00 lote in the own XML layout, named lote-N.xml, is recognised and ends up
 * in a lote envelope. The 4.00 pre-converter chain is first run by hand on a clone so the SEFAZ
 * XML can be inspected. converter then runs on the untouched original. The envelope's ERP lote id
 * comes from the file name, and its note key must equal the Id computed during pre-conversion.
 */
package br.com.zenmeren.me.recepcao.oobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;

import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.nfe.MEConfig;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TEnviNFe;
import br.inf.portalfiscal.nfe4_00.TNFe;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

/**
 * Lote no leiaute proprio (lote-N.xml, NF-e 4.00): reconhecido pelo nome, pre-convertido para o leiaute SEFAZ e
 * normalizado, chega ao envelope de lote com o id do arquivo.
 */
public class ConversorEnvioNFeXmlOobjTest {

	/**
	 * tpAmb and tpEmis sit at lote level, and the note's ide has neither them nor cNF or cDV.
	 * infNFe also has no Id; the test expects pre-conversion to fill all of these in.
	 */
	public static final String LOTE = "<enviNFe xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"4.00\">"
			+ "<idLote>1</idLote><tpAmb>2</tpAmb><tpEmis>1</tpEmis>"
			+ "<NFe><infNFe versao=\"4.00\"><ide><cUF>35</cUF><natOp>VENDA</natOp><mod>55</mod>"
			+ "<serie>1</serie><nNF>123</nNF><dhEmi>2026-12-12T10:00:00-03:00</dhEmi><tpNF>1</tpNF><idDest>1</idDest>"
			+ "<cMunFG>3550308</cMunFG><tpImp>1</tpImp><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres>"
			+ "<procEmi>0</procEmi><verProc>1.0</verProc></ide>"
			+ "<emit><CNPJ>11222333000181</CNPJ><xNome>EMITENTE TESTE</xNome><enderEmit><xLgr>RUA A</xLgr><nro>10</nro>"
			+ "<xBairro>CENTRO</xBairro><cMun>3550308</cMun><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit>"
			+ "<IE>111111111111</IE><CRT>1</CRT></emit>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><cEAN>SEM GTIN</cEAN><xProd>PRODUTO</xProd><NCM>21069090</NCM>"
			+ "<CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>10.00</vUnCom><vProd>10.00</vProd>"
			+ "<cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>1.0000</qTrib><vUnTrib>10.00</vUnTrib><indTot>1</indTot></prod>"
			+ "<imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>"
			+ "<PIS><PISNT><CST>07</CST></PISNT></PIS><COFINS><COFINSNT><CST>07</CST></COFINSNT></COFINS></imposto></det>"
			+ "<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST>"
			+ "<vST>0.00</vST><vProd>10.00</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII>"
			+ "<vIPI>0.00</vIPI><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro><vNF>10.00</vNF></ICMSTot></total>"
			+ "<transp><modFrete>9</modFrete></transp>"
			+ "<pag><tPag>01</tPag><vPag>10.00</vPag></pag></infNFe></NFe></enviNFe>";

	static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	@Test
	public void loteProprioViraLoteSefazNoEnvelope() throws Exception {
		// Homologation emission is switched on before converting, because the envelope's note is
		// expected to carry the HOMOLOGACAO environment.
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		ConversorEnvioNFeXmlOobj conv = ConversorEnvioNFeXmlOobj.getInstance(null);
		EMensagemCrua msg = mensagem("entrada/lote-42.xml", LOTE);
		assertTrue(conv.reconhece(msg));
		// The same content under a .txt name is rejected, so recognition here hinges on the name's
		// extension.
		assertFalse(conv.reconhece(mensagem("entrada/lote-42.txt", LOTE)));

		// a cadeia 4.00: leiaute proprio -> leiaute oficial -> normalizado
		EMensagemCrua aux = msg.clone();
		EConteudoCustomizado ecustom = new EConteudoCustomizado();
		// Each pre-converter receives the previous one's output. Working on a clone leaves msg
		// unchanged for the converter call further down.
		for (PreConversor pre : conv.getPreConversores(VERSAO_ME.NFE_4_00)) {
			aux = pre.preConverter(aux, ecustom);
		}
		TEnviNFe envi = EnviNFeDocument.Factory.parse(aux.getConteudo(), new XmlOptions().setDocumentType(EnviNFeDocument.type))
				.getEnviNFe();
		TNFe.InfNFe inf = envi.getNFeArray(0).getInfNFe();
		assertEquals(TAmb.X_2, inf.getIde().getTpAmb());
		assertEquals("1", inf.getIde().getTpEmis().toString());
		// The Id is NFe followed by the 44-digit key. Its first 37 characters cover state 35,
		// issue year and month, CNPJ, model 55, series 001 and number 123 padded to nine digits.
		// Emission type, numeric code and check digit are left out because pre-conversion
		// generates them.
		assertEquals("NFe3526121122233300018155001000000123", inf.getId().substring(0, 37));
		// The Id has 47 characters, so substring(46) is its last digit, which must equal cDV.
		assertEquals(inf.getId().substring(46), inf.getIde().getCDV());

		EEnvelopeLote env = (EEnvelopeLote) conv.converter(msg);
		ELotePojo lote = (ELotePojo) env.getProcessavel();
		// 42 is read from the name lote-42.xml, whereas the content's idLote is 1.
		assertEquals(Long.valueOf(42), lote.getIdLoteERP());
		EMensagemEletronicaPojo nfe = lote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		// substring(3) drops the NFe prefix, leaving the 44-digit key that the envelope's note
		// must carry.
		assertEquals(inf.getId().substring(3), nfe.getChaveAcessoString());
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, nfe.getAmbiente());
	}
}
