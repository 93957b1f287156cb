package br.com.zenmeren.me.impressao.servicos;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.impressao.configuracao.MARCA_IMPRESSORA;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressora;
import br.com.zenmeren.me.processamento.sat.SatDLLMock;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DANFC-e de uma NFC-e 4.00 impressa em texto pela impressora Epson, gravada na porta (aqui um arquivo).
 */
public class ServicoImpressaoPersonalizadoTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private static final String VENDA_SAT = "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ>"
			+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
			+ "<emit><CNPJ>08723218000186</CNPJ><IE>111111111111</IE></emit><dest><CPF>67268687150</CPF></dest>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><xProd>CAFE</xProd><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom>"
			+ "<vUnCom>10.00</vUnCom><indRegra>A</indRegra></prod></det><total/>"
			+ "<pgto><MP><cMP>01</cMP><vMP>10.00</vMP></MP></pgto></infCFe></CFe>";

	private File porta;

	private ServicoImpressaoPersonalizado servicoComEpsonNaPorta() throws Exception {
		porta = pasta.newFile();
		ConfigImpressora impressora = new ConfigImpressora();
		impressora.setMarca(MARCA_IMPRESSORA.EPSON);
		impressora.setTipoComunicacao(TIPO_COMUNICACAO.SERIAL);
		impressora.setEnderecoComunicacao(porta.getAbsolutePath());
		ConfigImpressao config = new ConfigImpressao();
		config.setImpressoraNormal(impressora);
		return new ServicoImpressaoPersonalizado(config, false, false);
	}

	private String impresso() throws Exception {
		return new String(Files.readAllBytes(porta.toPath()), Charset.forName("Cp850"));
	}

	@Test
	public void imprimeDanfceEmTextoNaImpressoraEpson() throws Exception {
		ServicoImpressaoPersonalizado servico = servicoComEpsonNaPorta();

		EEnvelopeImpressao env = new EEnvelopeImpressao();
		try (InputStream xml = getClass().getResourceAsStream("/impressao/nfce-4.00.xml")) {
			env.setXmlMensagemEletronica(IOUtils.toString(xml, StandardCharsets.UTF_8));
		}
		env.setVersao(VERSAO_ME.NFCE_4_00);
		env.setChaveAcesso(new ChaveAcesso("35201212345678000195650010000012341000012341"));
		env.setTpEmis(TIPO_EMISSAO.SEFAZ_NORMAL);
		env.setNProt(135200000012345L);
		env.setDataProt(new Date());

		servico.processar(env);

		String impresso = impresso();
		assertTrue(impresso.startsWith("\u001B@"));
		assertTrue(impresso.contains("PADARIA EXEMPLO"));
		// descricao longa: continua na linha seguinte e os valores descem uma linha
		assertTrue(impresso.contains("002     CAFE COM LEITE GRANDE SEM ACUCAR E COM \n        CANELA"));
		assertTrue(impresso.contains("Protocolo de autorização: 135200000012345"));
		assertTrue(impresso.contains("14,00"));
		// QR Code da NFC-e (GS ( k, guardar dados) com o conteudo do infNFeSupl
		assertTrue(impresso.contains("\u001D(k") && impresso.contains("qrcode?p=35201212345678000195650010000012341000012341"));
		// corte do papel ao final
		assertTrue(impresso.endsWith("\u001DVB\u0000"));
	}

	/** Extrato do CF-e do SAT e, depois, o do cancelamento, com as chaves da venda e do cancelamento. */
	@Test
	public void imprimeExtratoDoCFeEDoCancelamento() throws Exception {
		SatDLLMock sat = new SatDLLMock();
		EEnvelopeRetornoSAT venda = new EEnvelopeRetornoSAT(sat.enviarDadosVenda(60, SatDLLMock.COD_ATIVACAO, VENDA_SAT.getBytes(StandardCharsets.UTF_8)));
		String chaveVenda = venda.getChaveConsulta().substring(3);
		EEnvelopeImpressao env = new EEnvelopeImpressao();
		env.setXmlMensagemEletronica(venda.getConteudoSAT());
		env.setVersao(VERSAO_ME.CFE_0_07);
		env.setChaveAcesso(new ChaveAcesso(chaveVenda));
		env.setTpEmis(TIPO_EMISSAO.SAT_CFE);

		servicoComEpsonNaPorta().processar(env);

		String extrato = impresso();
		assertTrue(extrato.contains("CUPOM FISCAL ELETRÔNICO - SAT"));
		assertTrue(extrato.contains("CPF/CNPJ: 67268687150"));
		assertTrue(extrato.contains("R$10,00"));
		// QR Code montado do CF-e (chave|data|valor|CPF|assinatura)
		assertTrue(extrato.contains(chaveVenda + "|"));

		String xmlCancelamento = "<CFeCanc><infCFe chCanc=\"" + venda.getChaveConsulta() + "\"><ide><CNPJ>16716114000172</CNPJ>"
				+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit/><dest><CPF>67268687150</CPF></dest><total><vCFe>10.00</vCFe></total></infCFe></CFeCanc>";
		EEnvelopeRetornoSAT cancelamento = new EEnvelopeRetornoSAT(sat.cancelarUltimaVenda(61, SatDLLMock.COD_ATIVACAO,
				venda.getChaveConsulta(), xmlCancelamento.getBytes(StandardCharsets.UTF_8)));
		env.setXmlMensagemEletronica(cancelamento.getConteudoSAT());

		servicoComEpsonNaPorta().processar(env);

		String extratoCancelamento = impresso();
		assertTrue(extratoCancelamento.contains("DADOS DO CUPOM FISCAL ELETRÔNICO DE CANCELAMENTO"));
		assertTrue(extratoCancelamento.contains(cancelamento.getChaveConsulta().substring(3)));
	}
}
