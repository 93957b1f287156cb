/*
 * Success-side reply that reads the /MSGS/AVERBADO branch of a parsed XML lazily through a shared
 * XPathReader, caching each value once a usable one is found. Besides the document identifiers it
 * exposes the protocol number, the observation and a timestamp built from separate DATA and HORA
 * elements. toString calls every getter, so it performs all pending reads.
 */
package br.com.zenmeren.ATMWebSvr_pkg;

import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.xml.XPathReader;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class RetAverbacaoSucesso implements RetAverbacao {

    private XPathReader reader;

    private String numDoc;
    private String serieDoc;
    private String cnpjEmit;
    private String linhaArq;
    private Date dataHoraAverbacao;
    private String protocoloAverbacao;
    private String observacao;

    public RetAverbacaoSucesso(final String xmlRetorno) throws Exception {
	this(new XPathReader(xmlRetorno));
    }

    public RetAverbacaoSucesso(final XPathReader reader) throws Exception {
	this.reader = reader;
    }

    @Override
    public String getNumDoc() {
	// Same caching rule as the error reply: only non-blank values are kept, so a missing node is
	// looked up again on each call.
	if (numDoc == null) {
	    String valor = reader.getValorString("/MSGS/AVERBADO/NUMDOC");
	    if (StringUtils.isNotBlank(valor)) {
		this.numDoc = valor;
	    }
	}
	return this.numDoc;
    }

    @Override
    public String getSerieDoc() {
	if (serieDoc == null) {
	    String valor = reader.getValorString("/MSGS/AVERBADO/SERIEDOC");
	    if (StringUtils.isNotBlank(valor)) {
		this.serieDoc = valor;
	    }
	}
	return this.serieDoc;
    }

    @Override
    public String getCnpjEmit() {
	if (StringUtils.isBlank(cnpjEmit)) {
	    this.cnpjEmit = reader.getValorString("/MSGS/AVERBADO/FILIALDOC");
	}
	return this.cnpjEmit;
    }

    @Override
    public String getLinhaArq() {
	if (StringUtils.isBlank(linhaArq)) {
	    this.linhaArq = reader.getValorString("/MSGS/AVERBADO/LINHAARQ");
	}
	return this.linhaArq;
    }

    public Date getDataHoraAverbacao() {
	// DATA and HORA are joined with one space and parsed as day-month-year with dashes followed by
	// hours, minutes and seconds with colons; both parts must match that pattern.
	if (dataHoraAverbacao == null) {
	    String data = reader.getValorString("/MSGS/AVERBADO/PROTOCOLO/DATA");
	    String hora = reader.getValorString("/MSGS/AVERBADO/PROTOCOLO/HORA");
	    try {
		Date date = Data.parse(data + " " + hora, "dd-MM-yyyy HH:mm:ss");
		this.dataHoraAverbacao = date;
	    } catch (ParseException e) {
		// On a parse failure the field stays null and null is returned; the next call reads both
		// nodes and tries to parse again.
		e.printStackTrace();
	    }

	}
	return this.dataHoraAverbacao;
    }

    public String getProtocoloAverbacao() {
	// Re-read while blank, so an empty PROTOCOLONUMERO is fetched again on every call.
	if (StringUtils.isBlank(this.protocoloAverbacao)) {
	    this.protocoloAverbacao = reader.getValorString("/MSGS/AVERBADO/PROTOCOLO/PROTOCOLONUMERO");
	}
	return this.protocoloAverbacao;
    }

    public String getObservacao() {
	if (StringUtils.isBlank(this.observacao)) {
	    this.observacao = reader.getValorString("/MSGS/AVERBADO/OBSERVACAO");
	}
	return this.observacao;
    }

    @Override
    public final String toString() {
	return new StringBuilder("{Número CT-e:").append(getNumDoc()).append(", Serie CT-e:").append(getSerieDoc())
		.append(", Cnpj Emitente:").append(getCnpjEmit()).append(", Linha Arquivo:").append(getLinhaArq())
		.append(", Data Hora Averbacao:").append(getDataHoraAverbacao()).append(", Protocolo Averbacao:")
		.append(getProtocoloAverbacao()).append(", Tipo Retorno:").append(getTipoRetorno())
		.append(", Observação:").append(getObservacao()).append("}").toString();
    }

    @Override
    public TIPO_RETORNO getTipoRetorno() {
	return TIPO_RETORNO.SUCESSO;
    }
}
