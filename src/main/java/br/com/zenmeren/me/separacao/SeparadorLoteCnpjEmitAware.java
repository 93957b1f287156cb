package br.com.zenmeren.me.separacao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.util.UCpfCnpj;

import org.dom4j.Element;

/**
 * <h3>Características deste separador</h3>
 * Este separador enfileira as mensagens utilizando o CNPJ do emitente como discriminador do nome da fila.
 * 
 * <h3>Argumentos</h3>
 * 
 * <table border="1"> 
 *  <tr>
 *  <td>mecanismo</td>
 *  <td>mecanismo de enfileiramento a ser utilizado.</td>
 *  </tr>
 *  <tr>
 *  <td>fila</td>
 *  <td>Prefixo do nome desta fila. 
 *          Internamente esta fila será composta pela nomenclatura [prefixo]-[cnpjDoEmitente].</td>
 *  </tr>
 * </table>
 *
 */
public class SeparadorLoteCnpjEmitAware extends AbstractSeparadorLoteDFeAware<UCpfCnpj> {

    public SeparadorLoteCnpjEmitAware() {
    }

    public SeparadorLoteCnpjEmitAware(String prefixoFila, String mecanismo) {
        super(prefixoFila, mecanismo);
    }

    public SeparadorLoteCnpjEmitAware(Element xsep) {
        super(xsep);
    }

    /**
     * The CNPJ is used without its mask, giving a queue name like prefix-digits.
     */
    @Override
    protected String getAttributeIdentifier(UCpfCnpj attribute) {
        return attribute.getNoMask();
    }

    @Override
    protected UCpfCnpj getAttributeFromEnvelopeLote(EEnvelopeLote env) {
        // The key comes from the first electronic message's emitter, so the whole lot goes to that
        // emitter's queue.
        return env.getLote().getPrimeiraME().getCnpjEmit();
    }

}
