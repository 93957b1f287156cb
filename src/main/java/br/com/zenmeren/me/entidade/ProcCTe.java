/*
 * Narrows ProcDFe so getDFe returns a CTe-typed message.
 */
package br.com.zenmeren.me.entidade;

public interface ProcCTe extends ProcDFe {

    @Override
    public MensagemEletronicaXmlCte getDFe();

}
