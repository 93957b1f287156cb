/*
 * Checks that a remessaNFe batch file holding one NF-e 4.00 note is converted into an enviNFe
 * batch, that a generated response is filtered to that note's protocol, and that a schema-invalid
 * note is refused. A converter stores an empty response skeleton in an EConteudoCustomizado or in
 * the message, and DatasulUtil reads it back. ConversorLoteXmlDatasulV4_00 then fills that
 * skeleton from a receipt. The NFC-e test writes to the shared MEConfig singleton, so those
 * settings stay in place for later tests in the same JVM.
 */
package br.com.zenmeren.me.recepcao.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV4_00;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TProtNFe;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

/**
 * Lote Datasul (arquivo loteds-N.xml, NF-e 4.00): pre-conversao para o lote SEFAZ com o retorno vazio guardado no
 * conteudo customizado, o retorno ao Datasul com o protocolo da nota, e a rejeicao do lote fora do schema.
 */
public class RecepcaoDatasulTest {

	/**
	 * Wraps a bare note in the remessaNFe root under a cabecalho whose sistema is EMS; the tests
	 * later look for that tag to prove the header survived into the empty response.
	 */
	private static String arquivoDatasul(String nfe) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><remessaNFe><cabecalho><sistema>EMS</sistema></cabecalho>"
				+ nfe + "</remessaNFe>";
	}

	private static String nfe() throws Exception {
		return recurso("/dame/nfe-4.00.xml");
	}

	/**
	 * The XML declaration is stripped so the resource can be embedded in the middle of another
	 * document; a declaration there would make the wrapped XML malformed.
	 */
	private static String recurso(String nome) throws Exception {
		try (InputStream in = RecepcaoDatasulTest.class.getResourceAsStream(nome)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "").trim();
		}
	}

	/**
	 * The name follows the loteds-N.xml pattern, and the first test expects batch id 77, the
	 * number in this name.
	 */
	private static EMensagemCrua mensagem(String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/loteds-77.xml");
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	@Test
	public void loteDatasulViraLoteSefazERetornoLevaOProtocolo() throws Exception {
		EConteudoCustomizado ecustom = new EConteudoCustomizado();
		// preConverter returns the converted message and also fills ecustom, which is read later
		// to get the empty response.
		EMensagemCrua msg = new PreConversorEnvioNfeDatasulToXmlSefazV4_00(false, VERSAO_ME.NFE_4_00)
				.preConverter(mensagem(arquivoDatasul(nfe())), ecustom);

		// Parsing with the document type makes XmlBeans read the converted content as an enviNFe
		// document.
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(msg.getConteudo(),
				new XmlOptions().setDocumentType(EnviNFeDocument.type));
		assertEquals("77", envi.getEnviNFe().getIdLote());
		assertEquals("4.00", envi.getEnviNFe().getVersao());
		// The Id is "NFe" plus the 44-digit access key, so substring(46) is the key's last digit,
		// the check digit cDV.
		String id = envi.getEnviNFe().getNFeArray(0).getInfNFe().getId();
		assertEquals("ESALES-OOBJ-NFE-EE", envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde().getVerProc());
		assertEquals(id.substring(46), envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde().getCDV());

		// o retorno vazio e o cabecalho Datasul, sem a nota
		String retornoVazio = DatasulUtil.getRetornoVazio(ecustom.getXmlConteudoCustomizado());
		assertTrue(retornoVazio, retornoVazio.contains("<sistema>EMS</sistema>"));
		assertFalse(retornoVazio.contains("infNFe"));

		// The receipt carries two protocols, one for this note's key and one for an unrelated key,
		// so the test can show that the response keeps only the requested note.
		RetConsReciNFeDocument ret = RetConsReciNFeDocument.Factory.newInstance();
		ret.addNewRetConsReciNFe().setCStat("104");
		// substring(3) drops the "NFe" prefix and leaves the bare 44-digit key.
		for (String chave : new String[] {id.substring(3), "35261211222333000181550010000009991000009990"}) {
			TProtNFe.InfProt prot = ret.getRetConsReciNFe().addNewProtNFe().addNewInfProt();
			prot.setChNFe(chave);
			prot.setCStat("100");
		}
		String retorno = new ConversorLoteXmlDatasulV4_00().gerarRetorno(ret, retornoVazio, id.substring(3));
		assertTrue(retorno, retorno.startsWith("<remessaNFe>") && retorno.contains("<sistema>EMS</sistema>"));
		assertTrue(retorno, retorno.contains(id.substring(3)));
		assertFalse(retorno, retorno.contains("35261211222333000181550010000009991000009990"));
	}

	/** O lote Datasul de NFC-e (lotenfceds-N.xml) passa pela pre-conversao Datasul da NFC-e e leva o retorno vazio na ME. */
	@Test
	public void loteDatasulNFCeLevaORetornoVazio() throws Exception {
		// The QR-code token is dated with today's date, so the test does not depend on when it
		// runs.
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		MEConfig._getInstance().setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE, "[SP;1;CSC1;" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ";2]");
		ConversorEnvioNFCeDatasul conv = ConversorEnvioNFCeDatasul.getInstance(null);
		EMensagemCrua msg = mensagem(arquivoDatasul(recurso("/cte-mdfe-nfce/nfce-4.00.xml")));
		// The name is switched to the lotenfceds-N.xml pattern used for NFC-e batches.
		msg.getMetaMensagem().setNome("entrada/lotenfceds-78.xml");
		// como o ControleMotorPeriferico, que da a mensagem o modelo do conversor
		msg.getMetaMensagem().setModelo(conv.getModelo());
		// For this input, converter is expected to return a batch envelope, so the cast fails the
		// test if another envelope type comes back.
		EEnvelopeLote env = (EEnvelopeLote) conv.converter(msg);
		EMensagemEletronicaPojo eme = env.getLote().getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		String retornoVazio = DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado());
		assertTrue(retornoVazio, retornoVazio.contains("<sistema>EMS</sistema>"));
	}

	@Test
	public void loteDatasulForaDoSchemaERejeitado() throws Exception {
		// Removing natOp makes the note invalid, and the test then requires the rejection reason
		// to name that element.
		String semNatOp = nfe().replaceFirst("<natOp>[^<]*</natOp>", "");
		try {
			new PreConversorEnvioNfeDatasulToXmlSefazV4_00(false, VERSAO_ME.NFE_4_00)
					.preConverter(mensagem(arquivoDatasul(semNatOp)), new EConteudoCustomizado());
			// fail throws an AssertionError, which is not a ConversaoException, so it escapes the
			// catch and fails the test.
			fail("lote fora do schema aceito");
		} catch (ConversaoException e) {
			assertTrue(e.getMotivo(), e.getMotivo().contains("natOp"));
		}
	}
}
