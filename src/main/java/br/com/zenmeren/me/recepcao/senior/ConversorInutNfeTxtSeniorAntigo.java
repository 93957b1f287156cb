/*
 * Legacy converter that turns a Senior inu-*.txt pipe-delimited file into an inutNFe XML string.
 * It requires an NFe access key in record A, renames the message, copies records C to J into
 * infInut children, then adds a default namespace to the root. The emitter lookup reads the same
 * record A key.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConversorInutNfeTxtSeniorAntigo extends ConversorInutNfeXmlOobjAntigo 
{
	public static final String PADRAO_MSG_INUT_TXT_SENIOR = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inu-[0-9]{1,15}\\.txt";
	
	/**
	 * Static, so every constructor call overwrites it: s_reconhece and all instances use the
	 * recognizer of the most recently constructed converter.
	 */
	private static ReconhecedorPadraoEntrada reconhecedorSenior = new ReconhecedorPadraoEntrada(
				PADRAO_MSG_INUT_TXT_SENIOR);

	public ConversorInutNfeTxtSeniorAntigo() {
		this(null);
	}
	
	public ConversorInutNfeTxtSeniorAntigo(Element xconv) {
		reconhecedorSenior = new ReconhecedorPadraoEntrada(this, xconv);
	}

	@Override
	protected String converterInutXml(EMensagemCrua msg) throws ConversaoException
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");

		String ch = leitor.getCampo("A", 1); // Chave de acesso
		if (StringUtils.isBlank(ch) || !ch.trim().matches("NFe[0-9]{44}"))
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"Chave de acesso nao foi informada ou eh invalida: " + ch);
		
		// The name is built from the raw, untrimmed field, so it keeps the prefix, giving inu-NFe
		// followed by the 44 digits and .txt.
		msg.getMetaMensagem().setNome("inu-" + ch + ".txt");
		
		Document doc = DocumentHelper.createDocument(); 
		DocumentFactory fac = DocumentFactory.getInstance();
		
		Element inut = fac.createElement("inutNFe");
		doc.setRootElement(inut);
		
		Element inf = fac.createElement("infInut");
		inut.add(inf);
		
		addElement(inf, "cUF", 	leitor.getCampo("C", 0)); // UF Emitente  
		addElement(inf, "ano",  leitor.getCampo("D", 0)); // Ano da inutilizacao 
		addElement(inf, "CNPJ", leitor.getCampo("E", 0)); // CNPJ Emitente
		addElement(inf, "serie",leitor.getCampo("G", 0)); // Serie
		String nini = leitor.getCampo("H", 0); // Numero inicial
		addElement(inf, "nNFIni", nini); 
		String nfim = leitor.getCampo("I", 0); // Numero final (se nao informado, utiliza o inicial)
		addElement(inf, "nNFFin", StringUtils.isNotBlank(nfim) ? nfim : nini); 
		addElement(inf, "xJust",  leitor.getCampo("J", 0)); // Justificativa

		// Serializing first and then patching the text puts the namespace on the root start tag
		// only. The children were created without a namespace, so they inherit the default one in
		// the output.
		return aplicarNamespace(doc.asXML());
	}

	private String aplicarNamespace(String xmlInut) {
		// Matches the root start tag only when it has no attributes, as for the element created
		// above. If nothing matches, the XML is returned unchanged.
		return xmlInut.replaceFirst("<inutNFe[ \r\n\t]*>", "<inutNFe xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}

	private void addElement(Element parent, String name, String value) {
		Element elto = DocumentHelper.createElement(name);
		// A null field still yields an empty element, so every infInut child is present and in a
		// fixed order.
		if (value != null)
			elto.setText(value.trim());
		parent.add(elto);
	}

	public static String getPadraoEntrada() {
		return PADRAO_MSG_INUT_TXT_SENIOR;
	}

	public boolean reconhece(EMensagemCrua msg) {
		return s_reconhece(msg);
	}

	public static boolean s_reconhece(EMensagemCrua msg) {
		return reconhecedorSenior.reconhece(msg);
	}

	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorSenior;
	}

	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg)
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		// Reads index 1 of record A and expects an "NFe"+44-digit key there; anything else yields
		// null.
		String ch = leitor.getCampo("A", 1); // Chave de acesso
		if (!StringUtils.isBlank(ch) && ch.trim().matches("NFe[0-9]{44}"))
		{
			String cnpj = ch.trim().substring(9, 9+14);
			if (!UCpfCnpj.isValidCNPJ(cnpj))
				return null;
			return cnpj;
		} 
		else
			return null;
	}
}
