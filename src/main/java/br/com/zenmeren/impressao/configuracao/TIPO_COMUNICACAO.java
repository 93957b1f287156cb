package br.com.zenmeren.impressao.configuracao;

/**
 * Forma de comunicacao com a impressora personalizada; o endereco da impressora tem o sentido de cada uma.
 */
public enum TIPO_COMUNICACAO {
	/** Impressora instalada no sistema (endereco = nome da impressora no javax.print). */
	USB,
	/** Porta serial ou arquivo de dispositivo (endereco = caminho da porta ou do arquivo). */
	SERIAL,
	/** Impressora em rede (endereco = host:porta, porta 9100 se omitida). */
	REDE
}
