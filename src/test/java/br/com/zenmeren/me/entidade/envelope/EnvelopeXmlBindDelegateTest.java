/*
 * Round-trips envelopes through the XML binding and back through EnvelopeXmlBindDelegate.unbind.
 * Each test builds an entity envelope and binds it to a string: the lote with
 * EnvelopeLoteXmlBind.bind, events with EnvelopeXmlBindDelegate.bind. It hands that string to
 * unbind and casts the generic result back to the expected envelope type. The CT-e event tests
 * share envelopeEventoCTe, which fills the header fields; each test then adds its own event
 * detail. The last test shows that unbind throws BindingException for XML it cannot route to any
 * envelope.
 */
package br.com.zenmeren.me.entidade.envelope;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCteInsucessoEntrega;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.BindingException;

import java.time.OffsetDateTime;
import java.util.Collections;

import org.junit.Test;

/**
 * Formatos dos envelopes: o envelope de lote com o lote embutido volta do XML pelo roteador de envelopes com o
 * mesmo lote; os eventos de CT-e voltam com os seus dados; um XML sem marcador conhecido e recusado.
 */
public class EnvelopeXmlBindDelegateTest {

	@Test
	public void envelopeDeLoteVoltaDoXml() throws Exception {
		// The lote gets exactly one NF-e item so that getPrimeiraME on the result has a message to
		// return. Emitter, series, number and emission type are set on the message before it is
		// wrapped in the item.
		ELoteNFe lote = new ELoteNFe(MODELO_ME.NFE);
		ENFe nfe = lote.newMensagemEletronica();
		nfe.setCnpjEmit(new UCpfCnpj("12345678000195"));
		nfe.setSerie(2);
		nfe.setNumrDocumentoFiscal(77);
		nfe.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
		ENFeLoteNFePojo item = lote.newLoteMensagemEletronica();
		item.setMensagemEletronica(nfe);
		lote.setListLoteMensagemEletronica(Collections.singletonList(item));
		lote.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		lote.setUfReceptora(UF.fromSigla("SP"));
		lote.setId(5L);
		EEnvelopeLote env = new EEnvelopeLote();
		env.setLote(lote);
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lote-77.txt");
		env.setMetaMensagem(meta);
		// The content mixes pipe separators with a newline; the round trip must give it back
		// character for character, as the getConteudo assertion checks.
		env.setConteudo("NOTAFISCAL|1|\nA|4.00|");

		// Binding goes through EnvelopeLoteXmlBind, but reading back goes through the generic
		// delegate, so the string must carry enough for unbind to choose EEnvelopeLote.
		EEnvelopeLote volta = (EEnvelopeLote) EnvelopeXmlBindDelegate.unbind(EnvelopeLoteXmlBind.bind(env, true));

		assertEquals(Long.valueOf(5L), volta.getLote().getId());
		assertEquals("NOTAFISCAL|1|\nA|4.00|", volta.getConteudo());
		assertEquals(Integer.valueOf(77), volta.getLote().getPrimeiraME().getNumrDocumentoFiscal());
		// The CNPJ was set without a mask, so getNoMask must return the same digits after the
		// trip.
		assertEquals("12345678000195", volta.getLote().getPrimeiraME().getCnpjEmit().getNoMask());
		assertEquals(UF.fromSigla("SP"), volta.getLote().getUfReceptora());
		assertEquals("lote-77.txt", volta.getMetaMensagem().getNome());
	}

	/**
	 * Builds the CT-e event envelope shared by the event tests. The description comes from
	 * tipo.getDescricao(), so type and description agree for any tipo passed in.
	 */
	private static EEnvelopeEventoDFe envelopeEventoCTe(TIPO_EVENTO_DFE tipo) {
		String chave = "3526121122233300018157001000000123112345678";
		EEventoCTe evento = new EEventoCTe();
		// The check digit from ChaveAcesso.calculaDigitoVerificador is appended to the base key,
		// so the ChaveAcesso is built from a complete key.
		evento.setChaveAcesso(new ChaveAcesso(chave + ChaveAcesso.calculaDigitoVerificador(chave)));
		evento.setIdLote(9L);
		evento.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		evento.setCodOrgao(UF.fromSigla("SP"));
		evento.setCnpjAutor(new UCpfCnpj("11222333000181"));
		evento.setTipoEvento(tipo);
		evento.setVersaoEvento(VERSAO_ME.CTE_4_00);
		evento.setDescricaoEvento(tipo.getDescricao());
		EEnvelopeEventoDFe env = new EEnvelopeEventoDFe();
		env.setEvento(evento);
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("evento-9.xml");
		env.setMetaMensagem(meta);
		return env;
	}

	@Test
	public void insucessoDeEntregaCTeSemProtocoloVoltaComATentativa() throws Exception {
		EEnvelopeEventoDFe env = envelopeEventoCTe(TIPO_EVENTO_DFE.INSUCESSO_ENTREGA_CTE);
		// The delivery-failure detail is attached after the helper returns; without it the event
		// would carry no attempt count to compare.
		EEventoCteInsucessoEntrega insucesso = new EEventoCteInsucessoEntrega();
		insucesso.setDhTentativaEntrega(OffsetDateTime.parse("2026-12-10T10:00:00-03:00"));
		insucesso.setnTentativa(2L);
		insucesso.setTpMotivo(1);
		((EEventoCTe) env.getEvento()).setEvInsucessoEntrega(insucesso);

		EEnvelopeEventoDFe volta = (EEnvelopeEventoDFe) EnvelopeXmlBindDelegate.unbind(EnvelopeXmlBindDelegate.bind(env));

		// Only the attempt count is checked: the 2 set before bind must come back as Long 2.
		assertEquals(Long.valueOf(2L), ((EEventoCTe) volta.getEvento()).getEvInsucessoEntrega().getnTentativa());
	}

	@Test
	public void cartaDeCorrecaoCTeSoComOXmlDoEventoLevaAsCorrecoes() throws Exception {
		EEnvelopeEventoDFe env = envelopeEventoCTe(TIPO_EVENTO_DFE.CARTA_CORRECAO);
		// No correction object is set here; the corrections exist only inside the event XML. The
		// assertions show that the round trip fills getEvCC from that XML, with exactly one
		// infCorrecao whose valorAlterado is Frete.
		env.getEvento().setXmlEvento("<procEventoCTe><eventoCTe><infEvento><detEvento><evCCeCTe>"
				+ "<descEvento>Carta de Correcao</descEvento><infCorrecao><grupoAlterado>ide</grupoAlterado>"
				+ "<campoAlterado>natOp</campoAlterado><valorAlterado>Frete</valorAlterado></infCorrecao>"
				+ "<xCondUso>condicao</xCondUso></evCCeCTe></detEvento></infEvento></eventoCTe></procEventoCTe>");

		EEnvelopeEventoDFe volta = (EEnvelopeEventoDFe) EnvelopeXmlBindDelegate.unbind(EnvelopeXmlBindDelegate.bind(env));

		EEventoCTe evento = (EEventoCTe) volta.getEvento();
		assertEquals(1, evento.getEvCC().getInfCorrecaoCCEventos().size());
		assertEquals("Frete", evento.getEvCC().getInfCorrecaoCCEventos().get(0).getValorAlterado());
	}

	@Test(expected = BindingException.class)
	public void recusaXmlSemMarcador() throws Exception {
		// An element with no recognized marker must be refused instead of being routed to some
		// envelope type.
		EnvelopeXmlBindDelegate.unbind("<outro/>");
	}
}
