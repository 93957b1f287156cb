/*
 * Runs the whole reception chain against the message broker and the database. It creates a PKCS12
 * key with keytool, registers the company, its A1 parameters, a municipality and a branch, and
 * starts RecepcaoMain from config-motor.xml. It then puts a lot on the reception queue and polls
 * until the NF-e can be found by its access key. The stored lot is built once per JVM and shared
 * by both tests. The second test marks that lot as authorized, starts RetornoMain with a temporary
 * output folder and waits for the regenerated response file.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobjTest;
import br.com.zenmeren.me.retorno.RespostaLoteTest;
import br.com.zenmeren.me.retorno.RetornoMain;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.me.util.RegeraRetorno;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EMunicipio;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Element;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * RecepcaoMain iniciado pela secao recepcao do config-motor.xml, com o broker e o banco: um lote no leiaute proprio
 * posto na fila de recepcao e convertido, assinado com o certificado A1 da empresa e gravado.
 */
public class RecepcaoMainTest {

	/**
	 * Runs the JDK keytool to write a self-signed RSA key pair into pasta/cnpj.pfx, and fails
	 * unless keytool exits with 0. It then saves the company, its parameters, a São Paulo
	 * municipality and the branch, in that order, so each entity is stored before anything refers
	 * to it.
	 */
	private static void cadastrarEmpresaComCertificadoA1(String cnpj, File pasta) throws Exception {
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", new File(pasta, cnpj + ".pfx").getPath(), "-storetype", "PKCS12", "-storepass", "senha123",
				"-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=EMITENTE TESTE:" + cnpj)
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());

		// An anonymous subclass, so EFilial stays in the generic signature of the object's class;
		// its DAO stores all four entities.
		ObjetoNegocio<EFilial> negocio = new ObjetoNegocio<EFilial>() {
		};
		EEmpresa empresa = new EEmpresa();
		// The company's CNPJ base is the first eight digits, for example 12345678 from
		// 12345678000190.
		empresa.setCnpjBase(new UCpfCnpj(cnpj.substring(0, 8)));
		empresa.setRazaoSocial("EMITENTE TESTE");
		negocio.getDaoService().incluir(empresa);
		EParametrosEmpresa parametros = new EParametrosEmpresa();
		parametros.setEmpresa(empresa);
		parametros.setTipoCertificado(TipoCertificado.A1);
		// The PIN saved is the same string as the keystore password passed to keytool above.
		parametros.setPin("senha123");
		negocio.getDaoService().incluir(parametros);
		EMunicipio municipio = new EMunicipio();
		municipio.setNomeMunicipio("Sao Paulo");
		municipio.setUf(UF.fromSigla("SP"));
		negocio.getDaoService().incluir(municipio);
		EFilial filial = new EFilial();
		filial.setCnpj(new UCpfCnpj(cnpj));
		filial.setEMunicipio(municipio);
		filial.setEEmpresa(empresa);
		negocio.incluir(filial, false);
	}

	/**
	 * Filled in by the first call of loteGravado and then returned to every later caller, so both
	 * tests use one stored lot.
	 */
	private static EMensagemEletronicaPojo gravada;

	/** O lote do RecepcaoMain gravado no banco, uma vez por JVM. */
	private static synchronized EMensagemEletronicaPojo loteGravado() throws Exception {
		if (gravada != null) {
			return gravada;
		}
		// The root folder and the queues are set up before RecepcaoMain starts, because it is
		// started later in this method and consumes from those queues.
		File raiz = Files.createTempDirectory("recepcao").toFile();
		MTPConfig.setPastaRaiz(raiz);
		InicializacaoFila.inicializarFila();
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		// Homologation emission is enabled because the stored NF-e is looked up below under
		// TIPO_AMBIENTE.HOMOLOGACAO.
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		// a pasta e lida uma vez por JVM (ServicoLoteTemplate): so se define quando ainda nao ha nenhuma
		String pastaCertificados = MEConfig.getInstance().getString(MOTOR_KEYS.CAMINHO_PASTA_CERTIFICADOS);
		if (pastaCertificados == null || pastaCertificados.trim().isEmpty()) {
			pastaCertificados = raiz.getPath();
			MEConfig._getInstance().setProperty(MOTOR_KEYS.CAMINHO_PASTA_CERTIFICADOS, pastaCertificados);
		}
		// keytool writes the .pfx into this folder, so the folder has to exist first.
		new File(pastaCertificados).mkdirs();

		// The CNPJ prefix is a time-derived eight-digit base followed by 0001, so each JVM
		// registers a new emitter.
		String cnpj = CadastroFilialTeste.cnpjValido(String.valueOf(10000000L + System.nanoTime() % 90000000L) + "0001");
		// Keeps the number below 900000000 so that it fits the nine digits padded below; for
		// example, 1700000123456 ms gives 800123456.
		int nNF = (int) (System.currentTimeMillis() % 900000000L);
		cadastrarEmpresaComCertificadoA1(cnpj, new File(pastaCertificados));

		// Started only after the branch and the certificate exist, so the lot it consumes can be
		// matched to a registered emitter.
		new RecepcaoMain().iniciar(MotorUtil.getConfigRoot("config-motor.xml", "recepcao"));

		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/lote-77.xml");
		msg.setMetaMensagem(meta);
		// Each replacement puts into the lot one of the values the access key below is built from:
		// the registered CNPJ, cNF 12345678 and the generated nNF.
		msg.setConteudo(ConversorEnvioNFeXmlOobjTest.LOTE.replace("11222333000181", cnpj)
				.replace("<cUF>35</cUF>", "<cUF>35</cUF><cNF>12345678</cNF>").replace("<nNF>123</nNF>", "<nNF>" + nNF + "</nNF>"));
		FilaFactory.getInstance().getEnfileirador("oobj_nfe_recepcao").enfileirar(MensagemCruaXmlBind.bind(msg));

		// Follows the NF-e access key layout: state 35, year and month 2612, the CNPJ, model 55,
		// series 001, nNF padded to nine digits, emission type 1 and cNF 12345678; the check digit
		// is appended on the next line.
		String chave = "352612" + cnpj + "55001" + String.format("%09d", nNF) + "112345678";
		ChaveAcesso chaveAcesso = new ChaveAcesso(chave + ChaveAcesso.calculaDigitoVerificador(chave));
		// Polls every 500 ms for up to 120 attempts, about one minute. A NaoEncontradoException
		// only means the lot is not stored yet.
		for (int i = 0; i < 120 && gravada == null; i++) {
			Thread.sleep(500);
			try {
				gravada = NLoteME.getInstance().consultarMEPorUnicidade(chaveAcesso, TIPO_AMBIENTE.HOMOLOGACAO);
			} catch (NaoEncontradoException e) {
				// ainda nao gravado
			}
		}
		assertNotNull("lote nao gravado", gravada);
		return gravada;
	}

	@Test
	public void lotePostoNaFilaDeRecepcaoEGravado() throws Exception {
		EMensagemEletronicaPojo gravada = loteGravado();
		// The 77 in the message name lote-77.xml is what ends up as the ERP lot id.
		assertEquals(Long.valueOf(77), gravada.getLoteMeVigente().getLote().getIdLoteERP());
		assertTrue(gravada.getXmlVigente().contains("<Signature"));
	}

	/**
	 * Na instalacao central (tipo.instalacao do sistema.properties), a resposta que o RegeraRetorno regera vai pela
	 * fila so com o id do lote, e o RetornoMain a le do banco e a grava na pasta de saida.
	 */
	@Test
	public void respostaRegeradaEntreguePeloRetornoMainNaCentral() throws Exception {
		EMensagemEletronicaPojo gravada = loteGravado();
		// Switches the system configuration to the central installation before RegeraRetorno runs.
		ConfigPool.getConfig("sistema").setProperty("tipo.instalacao", "central");
		// o proc tem seu proprio trabalho, aqui so a resposta
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		// no lugar da SEFAZ: lote processado e NF-e autorizada com protocolo
		ELoteMensagemEletronicaPojo lme = gravada.getLoteMeVigente();
		// Status AUT, processing code 100, a protocol number and lot code 104 are written straight
		// to the stored rows.
		lme.setStatusString("AUT");
		lme.setCodigoRetornoProcessamentoSefaz(100);
		lme.setNProtAutorizacao(135260000000077L);
		lme.getLote().setCodigoRetornoProcLote(104);
		NLoteME.getInstance().getDaoService().alterar(lme.getLote());
		NLoteME.getInstance().getDaoService().alterar(lme);

		File saida = Files.createTempDirectory("saida").toFile();
		Element retorno = MotorUtil.getConfigRoot("config-motor.xml", "retorno");
		// The output folder in the retorno section is replaced by a temporary one before
		// RetornoMain reads that element.
		retorno.selectSingleNode("servico/entregadores/entregador/pastaSaida").setText(saida.getPath());
		new RetornoMain().iniciar(retorno);
		// Called after RetornoMain has started, so that its service is already running when the
		// regenerated response is sent.
		RegeraRetorno.regerarRetorno(gravada);

		// The response keeps the entrada/ prefix of the incoming message name and numbers the file
		// with the lot id 77.
		String xml = RespostaLoteTest.esperarArquivo(new File(saida, "entrada/respLote-77.xml"));
		assertTrue(xml, xml.contains("<nProt>135260000000077</nProt>") && xml.contains("<cStat>100</cStat>"));
	}
}
