/*
 * Builds the Oobj-specific boletos list from the JSON. It finds the "boletos" node under the
 * document, then for each "boleto" child appends a new Boleto and copies that child's named
 * elements into it. Each of the thirty-two fields is handed to setIfNotBlankField, paired with a
 * lambda on the new boleto, and none is set directly. The class keeps no state.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import static br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj.setIfNotBlankField;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

/**
 * Acrescenta um boleto (grupo proprio do XML Oobj, fora da NF-e SEFAZ) para cada elemento "boleto"
 * do grupo "boletos" do JSON.
 */
public class ConversorNfeJsonOobjToXmlOobjBoletos {

	private ConversorNfeJsonOobjToXmlOobjBoletos() {
	}

	/**
	 * The caller supplies the Boletos target and this method only appends to it, so calling it
	 * twice on the same target appends every boleto twice.
	 */
	public static void converterParaXmlOobj(TNFe.Boletos boletos, Element documentoNaoTratado) {
		Element boletosNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "boletos");
		// Boletos are added in the order getElementsByName returns the "boleto" elements; with
		// none, the target gets no Boleto.
		for (Element b : Dom4JUtil.getElementsByName(boletosNaoTratado, "boleto")) {
			// The new Boleto is attached to the target before any of its fields are read, so a
			// boleto element whose children are all missing still leaves an entry in the list.
			TNFe.Boletos.Boleto boleto = boletos.addNewBoleto();
			// Each line pairs one lowercase child name with its setter. To map a new field, add a
			// line with both, since nothing derives one from the other.
			setIfNotBlankField(valor -> boleto.setNomeBanco(valor), Dom4JUtil.getElementContent(b, "nomebanco"));
			setIfNotBlankField(valor -> boleto.setCodigoBanco(valor), Dom4JUtil.getElementContent(b, "codigobanco"));
			setIfNotBlankField(valor -> boleto.setCodigoBarras(valor), Dom4JUtil.getElementContent(b, "codigobarras"));
			setIfNotBlankField(valor -> boleto.setCodigoBarrasFormatado(valor), Dom4JUtil.getElementContent(b, "codigobarrasformatado"));
			setIfNotBlankField(valor -> boleto.setLocalPgto(valor), Dom4JUtil.getElementContent(b, "localpgto"));
			setIfNotBlankField(valor -> boleto.setDataVencimento(valor), Dom4JUtil.getElementContent(b, "datavencimento"));
			setIfNotBlankField(valor -> boleto.setCedente(valor), Dom4JUtil.getElementContent(b, "cedente"));
			setIfNotBlankField(valor -> boleto.setAgenciaCodigoCedente(valor), Dom4JUtil.getElementContent(b, "agenciacodigocedente"));
			setIfNotBlankField(valor -> boleto.setNumeroDocumento(valor), Dom4JUtil.getElementContent(b, "numerodocumento"));
			setIfNotBlankField(valor -> boleto.setEspecie(valor), Dom4JUtil.getElementContent(b, "especie"));
			setIfNotBlankField(valor -> boleto.setAceite(valor), Dom4JUtil.getElementContent(b, "aceite"));
			setIfNotBlankField(valor -> boleto.setDataProcessamento(valor), Dom4JUtil.getElementContent(b, "dataprocessamento"));
			setIfNotBlankField(valor -> boleto.setNossoNumero(valor), Dom4JUtil.getElementContent(b, "nossonumero"));
			setIfNotBlankField(valor -> boleto.setCip(valor), Dom4JUtil.getElementContent(b, "cip"));
			setIfNotBlankField(valor -> boleto.setCarteira(valor), Dom4JUtil.getElementContent(b, "carteira"));
			setIfNotBlankField(valor -> boleto.setMoeda(valor), Dom4JUtil.getElementContent(b, "moeda"));
			setIfNotBlankField(valor -> boleto.setValorDuplicata(valor), Dom4JUtil.getElementContent(b, "valorduplicata"));
			setIfNotBlankField(valor -> boleto.setCndRepresentante(valor), Dom4JUtil.getElementContent(b, "cndrepresentante"));
			setIfNotBlankField(valor -> boleto.setCdCliente(valor), Dom4JUtil.getElementContent(b, "cdcliente"));
			setIfNotBlankField(valor -> boleto.setNnfe(valor), Dom4JUtil.getElementContent(b, "nnfe"));
			// The instruction lines are mapped one by one, instrucao1 to instrucao8, with no loop,
			// so a child such as instrucao9 is not read.
			setIfNotBlankField(valor -> boleto.setInstrucao1(valor), Dom4JUtil.getElementContent(b, "instrucao1"));
			setIfNotBlankField(valor -> boleto.setInstrucao2(valor), Dom4JUtil.getElementContent(b, "instrucao2"));
			setIfNotBlankField(valor -> boleto.setInstrucao3(valor), Dom4JUtil.getElementContent(b, "instrucao3"));
			setIfNotBlankField(valor -> boleto.setInstrucao4(valor), Dom4JUtil.getElementContent(b, "instrucao4"));
			setIfNotBlankField(valor -> boleto.setInstrucao5(valor), Dom4JUtil.getElementContent(b, "instrucao5"));
			setIfNotBlankField(valor -> boleto.setInstrucao6(valor), Dom4JUtil.getElementContent(b, "instrucao6"));
			setIfNotBlankField(valor -> boleto.setInstrucao7(valor), Dom4JUtil.getElementContent(b, "instrucao7"));
			setIfNotBlankField(valor -> boleto.setInstrucao8(valor), Dom4JUtil.getElementContent(b, "instrucao8"));
			// sacadoidentificacao, sacadoendereco and sacadotelefone come from three separate
			// children of the same boleto, not from a nested node.
			setIfNotBlankField(valor -> boleto.setSacadoIdentificacao(valor), Dom4JUtil.getElementContent(b, "sacadoidentificacao"));
			setIfNotBlankField(valor -> boleto.setSacadoEndereco(valor), Dom4JUtil.getElementContent(b, "sacadoendereco"));
			setIfNotBlankField(valor -> boleto.setSacadoTelefone(valor), Dom4JUtil.getElementContent(b, "sacadotelefone"));
			setIfNotBlankField(valor -> boleto.setDescontoAbatimento(valor), Dom4JUtil.getElementContent(b, "descontoabatimento"));
		}
	}
}
