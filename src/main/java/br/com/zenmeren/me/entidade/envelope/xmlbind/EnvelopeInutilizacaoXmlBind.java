/*
 * Converts an EEnvelopeInutilizacao, whose EInutilizacao carries a series and an nIni to nFim
 * range, to an unzipped envInut XML string and back. bind copies the fields, the optional status
 * data and the error message into child elements, then lets MetaMensagemXmlBind append its own
 * elements to the same root. unbind parses them back into a new envelope and reads the meta
 * message from that root last.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.BindingException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EnvelopeInutilizacaoXmlBind {

	/**
	 * tpAmb, uf, ano, cnpjEmit, mod, serie, nIni, nFim, just and versao are always written, and
	 * most are dereferenced directly. A null there throws NullPointerException, which the catch
	 * turns into BindingException.
	 */
	public static String bind(EEnvelopeInutilizacao env) throws BindingException {
		try {
			DocumentFactory factory = DocumentFactory.getInstance();
			Document doc = factory.createDocument();
			final Element root = factory.createElement("envInut");
			doc.setRootElement(root);

			EInutilizacao inut = env.getEInut();

			if (inut.getId() != null) {
				Element id = factory.createElement("id");
				id.setText(inut.getId().toString());
				root.add(id);
			}
			Element amb = factory.createElement("tpAmb");
			amb.setText(inut.getTpAmb().getValueString());
			root.add(amb);

			Element uf = factory.createElement("uf");
			uf.setText(inut.getUf().getSigla());
			root.add(uf);

			Element ano = factory.createElement("ano");
			ano.setText(inut.getAno().toString());
			root.add(ano);

			Element cnpjEmit = factory.createElement("cnpjEmit");
			cnpjEmit.setText(inut.getCnpjEmit().getNoMask());
			root.add(cnpjEmit);

			Element mod = factory.createElement("mod");
			mod.setText(inut.getModString());
			root.add(mod);

			Element serie = factory.createElement("serie");
			serie.setText(inut.getSerie().toString());
			root.add(serie);

			Element nIni = factory.createElement("nIni");
			nIni.setText(inut.getNIni().toString());
			root.add(nIni);

			Element nFim = factory.createElement("nFim");
			nFim.setText(inut.getNFim().toString());
			root.add(nFim);

			Element just = factory.createElement("just");
			just.setText(inut.getJustificativa());
			root.add(just);

			Element versao = factory.createElement("versao");
			versao.setText(inut.getVersao());
			root.add(versao);

			if (inut.getNProt() != null) {
				Element nProt = factory.createElement("nProt");
				nProt.setText(inut.getNProt().toString());
				root.add(nProt);
			}

			// Only the code string is stored; unbind rebuilds the message from it through
			// MensagemBuilder.
			if (inut.getCStat() != null) {
				Element cstat = factory.createElement("cStat");
				cstat.setText(inut.getCStat().getCodigoString());
				root.add(cstat);
			}

			if (inut.getDhTentativaEnvio() != null) {
				Element dhEnvio = factory.createElement("dhEnvio");
				// unbind reads these dates back with Data.parseDataXml.
				dhEnvio.setText(Data.formatarDataXmlRetorno(inut.getDhTentativaEnvio()));
				root.add(dhEnvio);
			}

			if (inut.getDhRecebimento() != null) {
				Element dhReceb = factory.createElement("dhRecebto");
				dhReceb.setText(Data.formatarDataXmlRetorno(inut.getDhRecebimento()));
				root.add(dhReceb);
			}

			if (StringUtils.isNotBlank(inut.getVersaoAplicativoSefaz())) {
				Element verAplic = factory.createElement("verAplic");
				verAplic.setText(inut.getVersaoAplicativoSefaz());
				root.add(verAplic);
			}

			if (StringUtils.isNotBlank(env.getMsgErro())) {
				Element msgErro = factory.createElement("msgErro");
				msgErro.setText(env.getMsgErro());
				root.add(msgErro);
			}

			if (StringUtils.isNotBlank(inut.getXmlInut())) {
				Element xmlInut = factory.createElement("xmlInut");
				xmlInut.setText(inut.getXmlInut());
				root.add(xmlInut);
			}

			// Runs after all inutilização fields and inside the try, so its runtime failures are
			// also wrapped.
			MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);
			return doc.asXML();
		} catch (RuntimeException e) {
			throw new BindingException(e);
		}
	}

	/**
	 * Required elements go through parseInt or enum lookups with no null checks. A missing ano,
	 * nFim, nIni or serie therefore throws NumberFormatException and ends as BindingException.
	 */
	public static EEnvelopeInutilizacao unbind(String xml) throws BindingException {
		Element root;
		EEnvelopeInutilizacao env;
		try {
			env = new EEnvelopeInutilizacao();
			EInutilizacao inut = new EInutilizacao();
			env.setEInut(inut);
			Document doc = DocumentHelper.parseText(xml);
			root = doc.getRootElement();

			inut.setAno(Integer.parseInt(root.elementText("ano")));

			inut.setCnpjEmit(new UCpfCnpj(root.elementText("cnpjEmit")));

			inut.setJustificativa(root.elementText("just"));

			MODELO_ME modelo = MODELO_ME.fromString(root.elementText("mod"));
			inut.setModelo(modelo);

			inut.setNFim(Integer.parseInt(root.elementText("nFim")));

			inut.setNIni(Integer.parseInt(root.elementText("nIni")));

			inut.setSerie(Integer.parseInt(root.elementText("serie")));

			inut.setTpAmb(TIPO_AMBIENTE.fromValue(root.elementText("tpAmb")));

			inut.setUf(UF.fromSigla(root.elementText("uf")));

			inut.setVersao(root.elementText("versao"));

			// nProt and id are parsed without trimming, unlike cStat, so their text must be bare
			// digits for Long.parseLong.
			Element nprot = root.element("nProt");
			if (nprot != null) {
				inut.setNProt(Long.parseLong(nprot.getText()));
			}
			// msgErro is read before cStat because MensagemBuilder.mensagem takes it along with
			// the code and modelo. When the builder returns null, cStat stays unset.
			String msgerro = root.elementText("msgErro");
			if (StringUtils.isNotBlank(msgerro)) {
				env.setMsgErro(msgerro);
			}
			Element id = root.element("id");
			if (id != null) {
				inut.setId(Long.parseLong(id.getText()));
			}
			Element dhEnvio = root.element("dhEnvio");
			if (dhEnvio != null) {
				inut.setDhTentativaEnvio(Data.parseDataXml(dhEnvio.getText()));
			}
			Element dhRecebto = root.element("dhRecebto");
			if (dhRecebto != null) {
				inut.setDhRecebimento(Data.parseDataXml(dhRecebto.getText()));
			}
			Element verAplic = root.element("verAplic");
			if (verAplic != null) {
				inut.setVersaoAplicativoSefaz(verAplic.getText());
			}
			Element cstat = root.element("cStat");
			if (cstat != null) {
				Mensagem mensagem = MensagemBuilder.mensagem(cstat.getTextTrim(), msgerro, modelo);
				if (mensagem != null) {
					inut.setCStat(mensagem);
				}
			}
			String xmlInut = root.elementText("xmlInut");
			if (StringUtils.isNotBlank(xmlInut)) {
				inut.setXmlInut(xmlInut);
			}
		} catch (Exception e) {
			throw new BindingException(e);
		}
		// Runs after the try, so exceptions from MetaMensagemXmlBind.unbind reach the caller
		// without the BindingException wrapping applied above.
		env.setMetaMensagem(MetaMensagemXmlBind.unbind(root));
		return env;
	}
}
