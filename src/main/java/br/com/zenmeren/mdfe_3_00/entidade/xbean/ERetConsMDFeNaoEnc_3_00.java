/*
 * Parses a RetConsMDFeNaoEnc reply and exposes its header and its infMDFe entries. Each header
 * getter reads its value on the first call and caches it in a field. Because those fields are
 * public, a value assigned from outside is returned instead of being read. The entry list is built
 * only for status code 111, with each entry wrapped by the inner class, which caches its key and
 * protocol in the same lazy way.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.RetConsMDFeNaoEnc;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.RetConsMDFeNaoEncDocument;
import br.inf.portalfiscal.mdfe3_00.TRetConsMDFeNaoEnc;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class ERetConsMDFeNaoEnc_3_00 implements RetConsMDFeNaoEnc {

	private RetConsMDFeNaoEncDocument retConsMDFeNaoEncDocument;

	public VERSAO_ME versao;
	public TIPO_AMBIENTE ambiente;
	public UF uf;
	public Mensagem mensagem;
	private List<RetConsMDFeNaoEnc.RetInfMDFeNaoEnc> naoEncs;


	public ERetConsMDFeNaoEnc_3_00(String xml) throws XbeanParseException {
		try {
			// Parsing is bound to RetConsMDFeNaoEncDocument.type, and an XmlException is rethrown
			// as XbeanParseException.
			this.retConsMDFeNaoEncDocument = RetConsMDFeNaoEncDocument.Factory.parse(xml, (new XmlOptions()).setDocumentType(RetConsMDFeNaoEncDocument.type));
		} catch (XmlException e) {
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", ERetConsMDFeNaoEnc_3_00.class.getName()), e);
		}
	}

	@Override
	public VERSAO_ME getVersao() {
		if (this.versao == null) {
			this.versao = VERSAO_ME.from(this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getVersao(), MODELO_ME.MDFE);
		}
		return this.versao;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		if (this.ambiente == null) {
			// The tpAmb enum is converted through its string form.
			this.ambiente = TIPO_AMBIENTE.fromValue(this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getTpAmb().toString());
		}
		return this.ambiente;
	}

	@Override
	public UF getUf() {
		if (this.uf == null) {
			this.uf = UF.fromCodigo(this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getCUF().toString());
		}
		return this.uf;
	}

	@Override
	public Mensagem getMensagem() {
		if (this.mensagem == null) {
			String cStat = this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getCStat();
			String xMotivo = this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getXMotivo();

			// The cStat code and the xMotivo text are combined into one MDFe message.
			this.mensagem = MensagemBuilder.mensagem(cStat, xMotivo, MODELO_ME.MDFE);
		}
		return this.mensagem;
	}

	@Override
	public List<RetConsMDFeNaoEnc.RetInfMDFeNaoEnc> getNaoEncs() {
		// The list is built only when the code is 111. With any other code, null is returned
		// rather than an empty list. After the list is built, later calls return that same list.
		if (this.naoEncs == null && getMensagem().getCodigo().intValue() == 111) {
			this.naoEncs = new ArrayList<>();

			TRetConsMDFeNaoEnc.InfMDFe[] array = this.retConsMDFeNaoEncDocument.getRetConsMDFeNaoEnc().getInfMDFeArray();
			// An empty array gives an empty list.
			if (array != null) {
				for (TRetConsMDFeNaoEnc.InfMDFe infMDFe : array) {
					this.naoEncs.add(new ERetInfMDFeNaoEnc_3_00(infMDFe));
				}
			}
		}
		return this.naoEncs;
	}

	@Override
	public String toString() {
		return this.retConsMDFeNaoEncDocument.xmlText();
	}


	/**
	 * This is an inner class, not a static one, so each entry holds its enclosing reply. Entries
	 * are created by getNaoEncs.
	 */
	public class ERetInfMDFeNaoEnc_3_00 implements RetConsMDFeNaoEnc.RetInfMDFeNaoEnc {

		private TRetConsMDFeNaoEnc.InfMDFe infMDFe;
		public ChaveAcesso chaveAcesso;
		public String nProt;

		ERetInfMDFeNaoEnc_3_00(TRetConsMDFeNaoEnc.InfMDFe infMDFe) {
			this.infMDFe = infMDFe;
		}

		@Override
		public ChaveAcesso getChaveAcesso() {
			if (chaveAcesso == null) {
				// The key is built from chMDFe on the first call and cached after that.
				this.chaveAcesso = new ChaveAcesso(infMDFe.getChMDFe());
			}
			return this.chaveAcesso;
		}

		@Override
		public String getNProt() {
			if (nProt == null) {
				// The nProt text is read on the first call and then kept. If it is null it is read
				// again on the next call.
				this.nProt = infMDFe.getNProt();
			}
			return nProt;
		}
	}
}
