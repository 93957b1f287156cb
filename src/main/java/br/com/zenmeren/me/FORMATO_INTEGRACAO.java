package br.com.zenmeren.me;

/**
 * Formatos (leiautes) de integracao que entram e saem das etapas de pre-conversao.
 */
public enum FORMATO_INTEGRACAO {

	/** XML Oobj de NF-e */
	NFE_XML_OOBJ,
	/** JSON Oobj de NF-e */
	NFE_JSON_OOBJ,
	/** Lote de NF-e no leiaute SEFAZ (enviNFe) */
	NFE_LOTE_SEFAZ,
	/** NF-e no leiaute SEFAZ (NFe) */
	NFE_NFE_SEFAZ,
	/** TXT de NF-e no leiaute SEFAZ-SP */
	NFE_TXT_SP,
	/** TXT de NF-e Senior */
	NFE_TXT_SENIOR,
	/** TXT de NF-e do Painel Fiscal */
	NFE_TXT_PAINEL_FISCAL,
	/** TXT de NF-e de tamanho fixo */
	NFE_TXTFIXO,
	/** XML de NF-e Datasul */
	NFE_DATASUL,
	/** INI de NF-e */
	NFE_INI,
	/** TXT de NF-e NDD */
	NFE_NDD,
	/** NF-e SEFAZ recebida pelo integrador HTTP */
	NFE_INTEGRADOR_HTTP_SEFAZ,
	/** XML Oobj de evento de NF-e */
	NFE_EVENTO_XML_OOBJ,
	/** JSON Oobj de evento de NF-e */
	NFE_EVENTO_JSON_OOBJ,
	/** TXT Oobj de evento de NF-e */
	NFE_EVENTO_TXT_OOBJ,
	/** Evento de NF-e no leiaute SEFAZ */
	NFE_EVENTO_SEFAZ,
	/** Lote de eventos de NF-e no leiaute SEFAZ (envEvento) */
	NFE_EVENTO_LOTE_SEFAZ,

	/** NFC-e no leiaute SEFAZ */
	NFCE_XML_SEFAZ,
	/** TXT simplificado de NFC-e */
	NFCE_TXT_SIMPLIFICADO,
	/** TXT de NFC-e Bematech */
	NFCE_TXT_BEMATECH,
	/** TXT de NFC-e Micros */
	NFCE_TXT_MICROS,
	/** JSON de NFC-e Micros */
	NFCE_JSON_MICROS,
	/** TXT de NFC-e Sovos */
	NFCE_TXT_SOVOS,
	/** JSON de NFC-e Sovos */
	NFCE_JSON_SOVOS,
	/** JSON de inutilizacao de NFC-e Sovos */
	NFCE_INUT_JSON_SOVOS,
	/** TXT de evento de NFC-e Sovos */
	NFCE_EVENTO_TXT_SOVOS,
	/** JSON de evento de NFC-e Sovos */
	NFCE_EVENTO_JSON_SOVOS,
	/** NFC-e Oobj recebida pelo integrador HTTP */
	NFCE_INTEGRADOR_HTTP_OOBJ,
	/** NFC-e SEFAZ recebida pelo integrador HTTP */
	NFCE_INTEGRADOR_HTTP_SEFAZ,
	/** Evento de NFC-e SEFAZ recebido pelo integrador HTTP */
	NFCE_EVENTO_INTEGRADOR_HTTP_SEFAZ,

	/** XML Oobj de evento de CT-e */
	CTE_EVENTO_XML_OOBJ,
	/** Evento de CT-e no leiaute SEFAZ */
	CTE_EVENTO_SEFAZ,

	/** CF-e SAT no leiaute SEFAZ */
	CFE_XML_SEFAZ,
	/** CF-e SAT recebido pelo integrador HTTP */
	CFE_INTEGRADOR_HTTP_SEFAZ;

}
