// Stand-in for the maker's central service (not had here): the calculation-engine payloads that the
// central would send to the peripherals (queue oobj_motor_calculo_outbound, consumed by
// ConsumidorMotorCalculo). A user hands it a payload JSON (the layout of motor-calculo-<hash>.json) by
// dropping it into a folder (see ServidorCentral's start); the branch is the payload's cnpjEmissor and
// the hash the MD5 of the file. The message is the raw-message envelope with the gzipped payload in
// Base64 and the properties the peripheral selects and reads (unidade, idPeriferico of the
// installation whose config folder the central was given, hashNovoPayload). Handed files move to
// "enviados", unreadable ones to "rejeitados".
package br.com.zenmeren.central;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DistribuidorMotorCalculo extends DistribuidorRecebimento
{
	private static final Logger LOG = Logger.getLogger(DistribuidorMotorCalculo.class);

	static final String FILA = "oobj_motor_calculo_outbound";

	public DistribuidorMotorCalculo(FilasCentral filas, File pasta)
	{
		super(filas, pasta);
	}

	@Override
	protected String getDescricao()
	{
		return "Payloads do motor de calculo (JSON)";
	}

	@Override
	protected String getExtensao()
	{
		return ".json";
	}

	@Override
	protected void enfileirar(String json) throws IOException
	{
		String cnpj = new ObjectMapper().readTree(json).path("cnpjEmissor").asText();
		if (cnpj.isEmpty())
		{
			throw new IOException("payload sem cnpjEmissor");
		}
		String hash = DigestUtils.md5Hex(json.getBytes(StandardCharsets.UTF_8));
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("motor-calculo-" + hash + ".json");
		meta.setDataCriacao(new Date());
		meta.setUnidade(new UCpfCnpj(cnpj));
		EMensagemCrua crua = new EMensagemCrua();
		crua.setMetaMensagem(meta);
		crua.setConteudo(Base64.getEncoder().encodeToString(ArquivoCompress.zipWithGzip(json)));

		Map<String, Object> propriedades = new HashMap<String, Object>();
		propriedades.put("unidade", cnpj);
		propriedades.put("idPeriferico", MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		propriedades.put("hashNovoPayload", hash);
		propriedades.put("data_mensagem", System.currentTimeMillis());
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		try
		{
			mensagem.put("conteudo", MensagemCruaXmlBind.bind(crua));
		}
		catch (BindingException e)
		{
			throw new IOException(e);
		}
		mensagem.put("propriedades", propriedades);
		getFilas().enfileirar(FILA, mensagem);
		LOG.info("Payload " + hash + " do motor de calculo para " + cnpj + " na fila " + FILA);
	}
}
