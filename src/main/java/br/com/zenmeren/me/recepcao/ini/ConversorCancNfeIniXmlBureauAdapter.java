package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Adaptador para transformar cancelamentos na sintaxe de texto inicial
 * antiga em XML no Bureau. Para reutilizar o código existente, apenas
 * o padrão default dessa sintaxe é informado via método {@link #getPadraoEntradaDefault()}.
 */
public class ConversorCancNfeIniXmlBureauAdapter extends 
    ConversorCancNfeIniXmlAntigo implements ConversorCanc {

    /**
     * The environment is resolved per issuer CNPJ from the Bureau configuration, instead of any
     * environment the base class would read.
     */
    @Override
    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        return MTPConfig.getAmbiente(cnpj); 
    }
    
    @Override
    public String getPadraoEntradaDefault() {
        // Only the default pattern of the old syntax is reused, so the base conversion logic stays
        // unchanged.
        return ConversorCancNfeIniXmlAntigo.getPadraoEntrada();
    }
}
