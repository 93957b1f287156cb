package br.com.zenmeren.me.recepcao;

/**
 * Conversor para EMails, que devem ser convertidos para EnviNfeDocument.
 */
public interface ConversorEmail extends ConversorBureau {

}
