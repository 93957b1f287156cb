/*
 * Turns a raw message accepted by the motor-calculo recognizer into an EEnvelopeMotorCalculo. The
 * envelope holds the original content, direction and metadata, a hash taken from the file name,
 * and a payload object built from the content. Recognition and the entry-pattern recognizer both
 * come from the shared ReconhecedorMotorCalculo, while a separate, narrower pattern extracts the
 * hash. One converter instance is created lazily and returned by every getInstance call.
 */
package br.com.zenmeren.me.recepcao.motorcalculo;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeMotorCalculo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavelNaoEnviavel;
import br.com.zenmeren.me.recepcao.ConversorMensagemNaoEnviavel;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.motorcalculo.factory.PayloadMotorCalculoFactory;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Conversor de JSON para o MotorCalculo.
 * 
 */
public class ConversorMotorCalculo implements ConversorMensagemNaoEnviavel {

	/**
	 * Group 1 captures the text between the optional hyphen and .json; for example,
	 * motor-calculo-ab12.json gives ab12.
	 */
	public static final String PATTERN_FILENAME_MOTOR_CALCULO = "motor-calculo-?([A-z0-9]*)\\.json";
	
	private static final Logger LOG = Logger.getLogger(ConversorMotorCalculo.class);
	
	private static final ReconhecedorMotorCalculo RECONHECEDOR_MOTOR_CALCULO = ReconhecedorMotorCalculo.reconhecedor();

	private static ConversorMotorCalculo instance;
	
	private final Pattern patternFilenameMotorCalculo = Pattern.compile(PATTERN_FILENAME_MOTOR_CALCULO);
	
	protected ConversorMotorCalculo() {}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. xconv never configures
	 * anything; it is only logged when it is non-null.
	 */
	public static synchronized ConversorMotorCalculo getInstance(Element xconv) {
		if(xconv != null) {
			LOG.warn(String.format("A propriedade xcov foi informada dinamicamente, mas sera ignorada. %s", xconv));
		}
		if(instance == null) {
			instance = new ConversorMotorCalculo();
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return ReconhecedorMotorCalculo.PATTERN_MOTOR_CALCULO;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return ConversorMensagemNaoEnviavel.super.identificarOriginador(msg);
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return RECONHECEDOR_MOTOR_CALCULO.reconhece(msg);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public EMensagemProcessavelNaoEnviavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
		EEnvelopeMotorCalculo env = new EEnvelopeMotorCalculo();
		
		env.setConteudo(msg.getConteudo());
		env.setDirecao(msg.getDirecao());
    	env.setMetaMensagem(msg.getMetaMensagem());
    	// The hash comes from the metadata's file name, so getMetaMensagem() must be non-null at
    	// this point. A name that has no hash yields an empty string.
    	env.setHashPayload(extrairHash(msg.getMetaMensagem().getNome()));
    	
    	try {
			env.setPayloadMotorCalculo(PayloadMotorCalculoFactory.build(msg.getConteudo()));
		} catch (IOException e) {
			// Only an IOException from the factory is wrapped here. The envelope built above is
			// then discarded, and the rejection uses the uncatalogued-error message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), "Falha ao tentar converter payload em objeto processável.", e);
		}
		
		return env;
	}

	private String extrairHash(String nomeArquivo) {
		Matcher matcher = patternFilenameMotorCalculo.matcher(nomeArquivo);
		// find() is used instead of matches(), so a directory prefix may come before the name.
		// motor-calculo.json matches with an empty group, and a name that fails the pattern also
		// returns an empty string.
		if(matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return RECONHECEDOR_MOTOR_CALCULO.getReconhecedorEntrada();
	}

}
