/*
 * Checked exception for invalid boleto data. When processarImpressao in the local-cache consumer
 * catches it, the print job counts as handled and its cached file is deleted instead of being
 * retried.
 */
package br.com.zenmeren.me.impressao;

/**
 * Excecao para a avaliacao de boletos invalidos para impressao
 */
public class BoletoComDadosInvalidosException extends Exception {

    private static final long serialVersionUID = 1L;

    public BoletoComDadosInvalidosException() {
	super();
    }

    public BoletoComDadosInvalidosException(String message) {
	super(message);
    }

    public BoletoComDadosInvalidosException(Throwable cause) {
	super(cause);
    }

    public BoletoComDadosInvalidosException(String message, Throwable cause) {
	super(message, cause);
    }

    public BoletoComDadosInvalidosException(String message, Throwable cause,
	    boolean enableSuppression, boolean writableStackTrace) {
	super(message, cause, enableSuppression, writableStackTrace);
    }


}
