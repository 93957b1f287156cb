/*
 * Writes raw messages from a queue into files in a folder. The constructor makes sure the folder
 * exists and starts a daemon thread running a ConsumidorNotificante that calls novaMensagem for
 * each message. Each message is unbound to an EMensagemCrua and its content is saved under the
 * name from its meta data. When the message carries a ValidacaoException, an ".err" file is
 * written beside it. The return value tells the queue consumer whether the message counts as
 * handled.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ConsumidorMensagemCruaPasta implements ConsumidorListener
{
	private static Logger log = Logger.getLogger(ConsumidorMensagemCruaPasta.class);
	
	private final File pasta;
	/**
	 * Shared by all instances; it only numbers the thread names.
	 */
	private static int counter = 1;

	public ConsumidorMensagemCruaPasta(String idFila, File pasta)
		throws IOException
	{
		this.pasta = pasta;
		Arquivo.garantirExistencia(pasta, true);

		ConsumidorNotificante fila =
			new ConsumidorNotificanteBuilder(idFila, null, this).build();
		Thread t = new Thread(fila, "ConsumidorMensagemCruaPasta-" + counter++);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public boolean novaMensagem(String fila, Message msg)
	{
		String text;
		try
		{
			text = ((TextMessage) msg).getText();
		}
		catch(JMSException e)
		{
			log.error(e.getMessage(), e);

			// Returning false leaves the message unmarked, because its text could not be read.
			return false;
		}

		EMensagemCrua emsg;
		try
		{
			emsg = MensagemCruaXmlBind.unbind(text);
		}
		catch(BindingException e)
		{
			log.error("Erro no unbind da mensagem: " + text, e);
			return true; // Mensagem com problema, marca como lida.
		}

		String nome = emsg.getMetaMensagem().getNome();
		File file = new File(pasta, nome);

		try
		{
			if(!estaDentroDaPasta(file))
			{
				log.error("Nome de arquivo fora da pasta de destino: " + nome);
				return true; // Mensagem com problema, marca como lida.
			}

			// Garante que ao menos um arquivo vazio seja criado.
			String conteudo = emsg.getConteudo();
			// A null content still produces an empty file.
			if(conteudo == null)
				conteudo = "";
			Arquivo.salvarArquivo(file, conteudo, "UTF-8");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);

			ValidacaoException ex = emsg.getException();
			if(ex != null)
			{
				// The error file starts with the code and description, followed by the stack
				// trace.
				ps.write(String.format("Ocorreu o seguinte erro: %s-%s\r\n",
										ex.getMensagem().getCodigo(),
										ex.getMensagem().getDescricao())
					.getBytes());

				ex.printStackTrace(ps);
				Arquivo.salvarArquivo(getFileMsgErro(file), baos.toString(),"UTF-8");
			}

			return true;
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);

			try
			{
				// Pauses before returning false after a disk error, so the same message is not
				// retried at once.
				Thread.sleep(2000);
			}
			catch(InterruptedException e1)
			{}

			return false;
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. With pasta
	 * "/dados", the name "../x" resolves to "/x" and is rejected. Path.startsWith compares whole
	 * name elements, so "/dados2/x" does not count as inside "/dados".
	 */
	private boolean estaDentroDaPasta(File f)
		throws IOException
	{
		return f.getCanonicalFile().toPath().startsWith(pasta.getCanonicalFile().toPath());
	}

	/**
	 * Places the file beside the saved one with ".err" appended: "nota.xml" becomes
	 * "nota.xml.err".
	 */
	private File getFileMsgErro(File f)
	{
		return new File(f.getParentFile(), f.getName() + ".err");
	}
}
