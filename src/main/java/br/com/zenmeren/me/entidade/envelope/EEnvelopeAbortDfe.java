/*
 * Wraps an abort request (EAbortDfe) in a processable envelope that Jackson writes as an XML root
 * element named abort, hiding the listed inherited properties and the wrapped object itself. Every
 * key and emitter accessor delegates to the inner abortDfe, which setProcessavel can replace. The
 * nested builder is the checked way to create one: it needs two parseable access keys from the
 * same emitter CNPJ, takes the emitter document from the current key and names the metadata file
 * after the previous key.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EAbortDfe;
import br.com.zenmeren.me.entidade.Processavel;
import br.com.zenmeren.util.UCpfCnpj;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@JacksonXmlRootElement(localName = EEnvelopeAbortDfe.XML_ROOT_NAME)
@JsonIgnoreProperties({"identificacao", "exception", "msgErro", "processavel",
	"verProc", "conteudo"})
public class EEnvelopeAbortDfe extends EMensagemProcessavel
{
	public static final String XML_ROOT_NAME = "abort";

	public static final String XML_ROOT_TAG = "<" + XML_ROOT_NAME + ">";

	// Placeholder in NOME_ARQUIVO_TEMPLATE that setNomeArquivoMetaMensagem replaces with the
	// previous access key.
	private static final String CH_ORIGINAL = "[CH_ORIGINAL]";

	private static final String NOME_ARQUIVO_TEMPLATE = "abort-" + CH_ORIGINAL + ".xml";

	@JsonIgnore
	private EAbortDfe abortDfe;

	{
		// Created up front so the delegating getters and setters work on a new envelope before
		// setProcessavel supplies another instance.
		abortDfe = new EAbortDfe();
	}

	public EEnvelopeAbortDfe()
	{
		super();
	}

	public String getCnpjEmit()
	{
		// Null when no emitter document is set; otherwise the document without its mask.
		return Optional.ofNullable(abortDfe.getDocumentoEmitente()).map(UCpfCnpj::getNoMask)
			.orElse(null);
	}

	public UCpfCnpj getCpfCnpj()
	{
		return abortDfe.getDocumentoEmitente();
	}

	/**
	 * Tem em conta ser um cpf ou cnpj
	 * @param cnpjEmit CNPJ/CPF do contribuinte
	 */
	public void setCnpjEmit(String cnpjEmit)
	{
		setDocumentoEmitente(UCpfCnpj.parse(cnpjEmit));
	}
	/**
	 * Tem em conta ser um cpf ou cnpj
	 * @param cpfCnpj Cpf/Cnpj
	 */
	public void setDocumentoEmitente(UCpfCnpj cpfCnpj)
	{
		abortDfe.setDocumentoEmitente(cpfCnpj);
	}

	public String getChaveAcessoAnterior()
	{
		return abortDfe.getChaveAcessoAnterior();
	}

	public void setChaveAcessoAnterior(String chaveAcessoAnterior)
	{
		abortDfe.setChaveAcessoAnterior(chaveAcessoAnterior);
	}

	public String getChaveAcessoAtual()
	{
		return abortDfe.getChaveAcessoAtual();
	}

	public void setChaveAcessoAtual(String chaveAcessoAtual)
	{
		abortDfe.setChaveAcessoAtual(chaveAcessoAtual);
	}

	public void setNomeArquivoMetaMensagem()
	{
		// An existing metadata object is reused, so its name is overwritten in place; a new one is
		// made only when none is set.
		var meta = Optional.ofNullable(getMetaMensagem()).orElse(new EMetaMensagem());
		// For a previous key K the name becomes abort-K.xml; the previous key must already be set,
		// since String.replace throws NullPointerException on a null replacement.
		meta.setNome(NOME_ARQUIVO_TEMPLATE.replace(CH_ORIGINAL, getChaveAcessoAnterior()));
		setMetaMensagem(meta);
	}

	@Override
	public Processavel getProcessavel()
	{
		return getAbortDfe();
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Only an EAbortDfe is accepted; any other Processavel fails the cast with
		// ClassCastException.
		setAbortDfe((EAbortDfe) processavel);
	}

	private EAbortDfe getAbortDfe()
	{
		return abortDfe;
	}

	private void setAbortDfe(EAbortDfe abortDfe)
	{
		this.abortDfe = abortDfe;
	}

	public static final class EEnvelopeAbortDfeBuilder
	{
		private String chaveAcessoAnterior;
		private String chaveAcessoAtual;
		private EMetaMensagem metaMensagem;
		/**
		 * Direction defaults to SAIDA unless direcao is called.
		 */
		private DIRECAO direcao = DIRECAO.SAIDA;

		private EEnvelopeAbortDfeBuilder()
		{}

		public static EEnvelopeAbortDfeBuilder builder()
		{
			return new EEnvelopeAbortDfeBuilder();
		}

		public EEnvelopeAbortDfeBuilder chaveAcessoAnterior(String chaveAcessoAnterior)
		{
			this.chaveAcessoAnterior = chaveAcessoAnterior;
			return this;
		}

		public EEnvelopeAbortDfeBuilder chaveAcessoAtual(String chaveAcessoAtual)
		{
			this.chaveAcessoAtual = chaveAcessoAtual;
			return this;
		}

		public EEnvelopeAbortDfeBuilder direcao(DIRECAO direcao)
		{
			this.direcao = direcao;
			return this;
		}

		public EEnvelopeAbortDfeBuilder metaMensagem(EMetaMensagem metaMensagem)
		{
			this.metaMensagem = metaMensagem;
			return this;
		}

		public EEnvelopeAbortDfe build()
		{
			var env = new EEnvelopeAbortDfe();

			// A null metaMensagem is allowed here, because setNomeArquivoMetaMensagem creates one
			// at the end.
			env.setMetaMensagem(metaMensagem);
			env.setDirecao(direcao);

			// isAnyBlank rejects null, empty and whitespace-only values for either key.
			if(StringUtils.isAnyBlank(chaveAcessoAnterior, chaveAcessoAtual))
				throw new IllegalStateException(
					"Parâmetros obrigatórios chaveAcessoAnterior ou chaveAcessoAtual não informados.");

			// tryParse reports an unparseable key with null instead of an exception.
			var chAnterior = ChaveAcesso.tryParse(chaveAcessoAnterior);
			if(chAnterior == null)
				throw new IllegalStateException("Chave acesso anterior inválida");

			var chAtual = ChaveAcesso.tryParse(chaveAcessoAtual);
			if(chAtual == null)
				throw new IllegalStateException("Chave acesso atual inválida");

			// Both keys must carry the same emitter CNPJ, compared with equals on the parsed
			// values.
			if(!chAtual.getCnpjEmitente().equals(chAnterior.getCnpjEmitente()))
				throw new IllegalStateException(
					"Chave acesso atual e anterior devem ser do mesmo CNPJ emitente.");

			env.setChaveAcessoAnterior(chaveAcessoAnterior);
			env.setChaveAcessoAtual(chaveAcessoAtual);
			// After the check above, the current key's emitter equals the previous key's.
			env.setDocumentoEmitente(chAtual.getCnpjEmitente());
			// Runs last because the file name needs the previous key already stored.
			env.setNomeArquivoMetaMensagem();

			return env;
		}
	}
}
