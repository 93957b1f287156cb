/*
 * Base receiver that turns a raw message into a processable one through a set of converters, then
 * hands the result to the subclass's abstract processar. Converters come either from a ready
 * collection or from "conversor" XML elements built by reflection; both constructors then fetch
 * the lock manager. The public processar locks on the message identification, picks the first
 * converter that recognizes the message, renames it, sets its model, converts it and releases the
 * lock even on failure.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.lock.LockManager;
import br.com.zenmeren.lock.LockManagerFactory;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe.exception.RequiredPropertyFromDatabaseConfigurationException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Classe abstrata que serve como base para seguir um padrao de comportamento.
 *
 */
public abstract class ServicoTemplate implements ServicoCallback {

	private static final Logger LOG = Logger.getLogger(ServicoTemplate.class);

	/**
	 * A HashSet, so if two converters recognize the same message, which one getConversor picks is
	 * not fixed.
	 */
	private Set<Conversor> conversores = new HashSet<>();

	private LockManager lockManager;

	public ServicoTemplate(Collection<Conversor> convs) {
		if (convs != null) {
			this.conversores.addAll(convs);
		}
		initLockManager();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public ServicoTemplate(Element xReceptor) {
		List clist = xReceptor.elements("conversor");
		for (Element xconv : (List<Element>) clist) {
			try {
				// A missing "classe" attribute or unknown class throws here and is caught below,
				// so only this converter is skipped.
				Class c = Class.forName(xconv.attribute("classe").getText());

				Conversor conv;
				try {
					// The class's own static getInstance(Element) is preferred (an inherited one
					// would return the parent's converter); else its Element constructor is used.
					Method method = c.getDeclaredMethod("getInstance", Element.class);
					// Invoked with a null target, so getInstance must be static.
					conv = (Conversor) method.invoke(null, xconv);
				} catch (NoSuchMethodException e) {
					// Metodo getInstance NAO declarado. Tentar pelo construtor
					Constructor construtor = c.getDeclaredConstructor(Element.class);
					// Lets a private Element constructor be used too.
					construtor.setAccessible(true);
					conv = (Conversor) construtor.newInstance(xconv);
				}

				this.conversores.add(conv);
				LOG.debug("Conversor adicionado: " + c.getName());
			} catch (Exception e) {
				// Errors are logged and the loop goes on, so the receiver may end up with fewer
				// converters than configured.
				LOG.error("Erro ao instanciar conversor (continuarei): " + xconv.asXML(), e);
			}
		}
		initLockManager();
	}

	private void initLockManager() {
		lockManager = LockManagerFactory.getDefaultFactory().getLockManager();
	}

	@Metric
	@Override
	public final void processar(EMensagemCrua msg, UCpfCnpj[] filiaisAcesso)
			throws RecepcaoException, ValidacaoException, DescartarException,
			FalhaComunicacaoException {
		boolean convertido = false;
		Conversor conv = null;

		String identificacao = msg.getIdentificacao();

		// The lock covers conversion and the subclass processing; the outer finally releases it on
		// every exit path.
		lockManager.lock(identificacao);

		try {
			// Faz a conversao do xml da m.e. para um objeto java
			EMensagemProcessavel emp;
			try {
				conv = this.getConversor(msg);
				LOG.debug("Conversor escolhido: " + conv.getClass().getName());

				// Rebatizar a mensagem se necessário
				String novoNome = conv.getReconhecedor().renomear(msg.getMetaMensagem().getNome());
				// The name is rewritten before converter runs, so the converter sees the renamed
				// message.
				msg.getMetaMensagem().setNome(novoNome);

				// Definir o modelo da mensagem conforme o conversor
				msg.getMetaMensagem().setModelo(conv.getModelo());

				emp = conv.converter(msg); // Aqui pode sair runtime exception
				convertido = true;

			} catch (RequiredPropertyFromDatabaseConfigurationException e) {
				// Rethrown unchanged so it is not wrapped as a conversion failure.
				throw e;
			} catch (RuntimeException e) {
				LOG.warn(String.format("Falha na conversao da mensagem crua %s: %s", identificacao,
						e.getMessage()), e);
				// Also covers getConversor finding no converter; then conv stays null and the
				// originator is not looked up.
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
						e.getMessage(), e);
			} finally {
				// Runs only when a converter was chosen but conversion failed; the unit is set
				// just when the originator is a valid CNPJ or CPF.
				if (!convertido && conv != null) {
					// Identificar o originador da mensagem nao convertida
					String autorEvento = conv.identificarOriginador(msg);
					if (UCpfCnpj.isValidCNPJ(autorEvento) || UCpfCnpj.isValidCpf(autorEvento)) {
						msg.getMetaMensagem().setUnidade(new UCpfCnpj(autorEvento));
					}
				}
			}

			// Colocar para processar
			processar(emp);
		} finally {
			lockManager.unlock(identificacao);
		}
	}

	public abstract void processar(EMensagemProcessavel mensagem)
			throws RecepcaoException, ValidacaoException, DescartarException;

	protected Conversor getConversor(EMensagemCrua emsg) {
		for (Conversor conv : this.conversores) {
			if (conv.reconhece(emsg)) {
				return conv;
			}
		}
		throw new RuntimeException("Nao localizei conversor para a msg: " + emsg.getIdentificacao());
	}

	@Override
	public boolean reconhece(EMensagemCrua emsg) {
		for (Conversor conv : this.conversores) {
			if (conv.reconhece(emsg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<ReconhecedorMensagemCrua> getReconhecedores() {
		// The converters themselves serve as recognizers; a new set is returned so callers can't
		// alter this one, though its elements are shared.
		return new HashSet<ReconhecedorMensagemCrua>(this.conversores);
	}

}
