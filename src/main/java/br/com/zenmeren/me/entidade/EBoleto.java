/*
 * Bank slip data kept as bean properties and converted to and from a <boletos> XML group by
 * reflection rather than per-field code. Both directions share the list built by propriedadesXml,
 * which keeps only properties with a getter and a setter whose type is String, Integer, int or
 * boolean, so the InputStream image properties never reach the XML. xmlBind writes one element per
 * set property. xmlUnbind finds the group, creates one instance per boleto child and converts each
 * element's text to the property type. A property added with any other type is left out of both
 * directions.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.exception.BindingException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Boleto bancario que acompanha um documento. No conteudo customizado os boletos vao no grupo
 * &lt;boletos&gt;&lt;boleto&gt;, um elemento por campo com o nome da propriedade (nomeBanco,
 * codigoBarras, dataVencimento ...); as imagens dos codigos de barras sao geradas na impressao e
 * nao vao no XML.
 */
public class EBoleto implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable while the field layout remains
	 * compatible.
	 */
	private static final long serialVersionUID = 2915032860375452317L;

	private String aceite;
	private String agenciaCodigoCedente;
	private String carteira;
	private String cdCliente;
	private String cedente;
	private String chaveAcesso;
	private String cidadeCliente;
	private String cip;
	private String cndRepresentante;
	private String cnpjCliente;
	private String cnpjEmitente;
	private String cnpjTransportador;
	private String codigoBanco;
	private String codigoBarras;
	/**
	 * Transient, so Java serialization skips the image streams; the type filter also keeps them
	 * out of the XML.
	 */
	private transient InputStream codigoBarrasChImagem;
	private String codigoBarrasComprovante;
	private transient InputStream codigoBarrasComprovanteImagem;
	private String codigoBarrasFormatado;
	private transient InputStream codigoBarrasFormatadoImagem;
	private transient InputStream codigoBarrasImagem;
	private String dataDocumento;
	private String dataProcessamento;
	private String dataVencimento;
	private String descontoAbatimento;
	private String especie;
	private String idCliente;
	private String idItinerario;
	private String idTransportadora;
	/**
	 * A primitive int, so it defaults to 0 and is always written to the XML, even when never set.
	 */
	private int indiceBoleto;
	private String instrucao1;
	private String instrucao2;
	private String instrucao3;
	private String instrucao4;
	private String instrucao5;
	private String instrucao6;
	private String instrucao7;
	private String instrucao8;
	private String localPgto;
	private String moeda;
	private String nnfe;
	private String nomeBanco;
	private String nomeCliente;
	private String nossoNumero;
	private String numeroDocumento;
	private String numeroPedido;
	private String numeroVolumes;
	private String numerosNFs;
	private String qrCodePix;
	private String sacadoEndereco;
	private String sacadoIdentificacao;
	private String sacadoTelefone;
	/**
	 * Boxed Integer: null leaves out the serie element, and on reading the text is trimmed and
	 * parsed.
	 */
	private Integer serie;
	private String valorDuplicata;
	/**
	 * A false value is never written to the XML, so an absent element on reading means false.
	 */
	private boolean somenteComprovante;

	/** O documento &lt;boletos&gt; com os boletos dados. */
	public static Document xmlBind(List<EBoleto> boletos) throws BindingException {
		// The returned document holds only the root and its boleto children, one per list entry in
		// list order. An empty list gives a bare <boletos> root.
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element raiz = factory.createElement("boletos");
		doc.setRootElement(raiz);
		for (EBoleto boleto : boletos) {
			Element xboleto = raiz.addElement("boleto");
			// Introspection runs again for every boleto, since propriedadesXml builds a new list
			// on each call.
			for (PropertyDescriptor pd : propriedadesXml()) {
				try {
					Object valor = pd.getReadMethod().invoke(boleto);
					// Null values and Boolean false are skipped. Any other value, including an int
					// 0 or an empty string, becomes an element whose text is its toString.
					if (valor != null && !Boolean.FALSE.equals(valor)) {
						xboleto.addElement(pd.getName()).setText(valor.toString());
					}
				} catch (ReflectiveOperationException e) {
					// Reflection failures are wrapped, so callers handle only BindingException.
					throw new BindingException(e);
				}
			}
		}
		return doc;
	}

	/**
	 * Os boletos do primeiro grupo &lt;boletos&gt; do XML (ex.: o conteudo customizado); sem o
	 * grupo, lista vazia.
	 */
	public static List<EBoleto> xmlUnbind(String xml) throws DocumentException, BindingException {
		SAXReader reader = new SAXReader();
		try {
			// Rejecting any DOCTYPE stops the parser from reading DTDs or external entities named
			// in the input. A parser that does not recognise the feature makes this call throw,
			// and the exception is wrapped as BindingException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (org.xml.sax.SAXException e) {
			throw new BindingException(e);
		}
		// A malformed document makes read throw DocumentException, which this method passes on.
		Element raiz = reader.read(new StringReader(xml)).getRootElement();
		// When the root is not <boletos>, the first <boletos> found depth-first among its
		// descendants is used, and any later ones are ignored.
		Element xboletos = "boletos".equals(raiz.getName()) ? raiz : buscar(raiz, "boletos");
		List<EBoleto> boletos = new ArrayList<EBoleto>();
		if (xboletos == null) {
			return boletos;
		}
		// Built once here and reused for every boleto read.
		List<PropertyDescriptor> propriedades = propriedadesXml();
		// Only direct <boleto> children of the group are read.
		for (Object o : xboletos.elements("boleto")) {
			Element xboleto = (Element) o;
			// Each boleto starts from a fresh instance with default values.
			EBoleto boleto = new EBoleto();
			for (PropertyDescriptor pd : propriedades) {
				String texto = xboleto.elementText(pd.getName());
				// A missing element leaves the property at its default: null, 0 or false.
				if (texto == null) {
					continue;
				}
				try {
					if (pd.getPropertyType() == String.class) {
						// Strings are kept exactly as read, spaces included; only the number and
						// boolean conversions trim.
						pd.getWriteMethod().invoke(boleto, texto);
					} else if (pd.getPropertyType() == boolean.class) {
						// Boolean.valueOf gives true only for "true" in any letter case, so any
						// other text yields false without error.
						pd.getWriteMethod().invoke(boleto, Boolean.valueOf(texto.trim()));
					} else {
						// Reached for both the Integer serie and the int indiceBoleto. For
						// example, " 3 " sets 3, while "" or "abc" throws NumberFormatException,
						// which is rewrapped below.
						pd.getWriteMethod().invoke(boleto, Integer.valueOf(texto.trim()));
					}
				} catch (ReflectiveOperationException | NumberFormatException e) {
					// The message carries the property name and the raw text, for example
					// "indiceBoleto=abc".
					throw new BindingException("Campo do boleto invalido: " + pd.getName() + "=" + texto, e);
				}
			}
			// A <boleto> with no recognised elements still adds an instance with all defaults.
			boletos.add(boleto);
		}
		return boletos;
	}

	/**
	 * Pre-order depth-first search: each child is checked before its own descendants, and the
	 * first match in document order wins. Returns null when there is no match.
	 */
	private static Element buscar(Element pai, String nome) {
		for (Object o : pai.elements()) {
			Element e = (Element) o;
			Element achado = nome.equals(e.getName()) ? e : buscar(e, nome);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	/** As propriedades que vao no XML: os textos, a serie, o indice e o somenteComprovante. */
	private static List<PropertyDescriptor> propriedadesXml() {
		try {
			// Stopping at Object leaves out the class property that comes from getClass.
			BeanInfo info = Introspector.getBeanInfo(EBoleto.class, Object.class);
			List<PropertyDescriptor> lista = new ArrayList<PropertyDescriptor>();
			// Descriptors are used in the order the Introspector returns them, which sets the
			// element order in the written XML.
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Class<?> tipo = pd.getPropertyType();
				// Requiring both accessors means every listed property can be written out and also
				// read back.
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null
						&& (tipo == String.class || tipo == Integer.class || tipo == int.class || tipo == boolean.class)) {
					lista.add(pd);
				}
			}
			return lista;
		} catch (IntrospectionException e) {
			// The checked exception is rethrown unchecked, so callers of xmlBind and xmlUnbind see
			// an IllegalStateException rather than a BindingException.
			throw new IllegalStateException(e);
		}
	}

	public String getAceite() {
		return aceite;
	}

	public void setAceite(String aceite) {
		this.aceite = aceite;
	}

	public String getAgenciaCodigoCedente() {
		return agenciaCodigoCedente;
	}

	public void setAgenciaCodigoCedente(String agenciaCodigoCedente) {
		this.agenciaCodigoCedente = agenciaCodigoCedente;
	}

	public String getCarteira() {
		return carteira;
	}

	public void setCarteira(String carteira) {
		this.carteira = carteira;
	}

	public String getCdCliente() {
		return cdCliente;
	}

	public void setCdCliente(String cdCliente) {
		this.cdCliente = cdCliente;
	}

	public String getCedente() {
		return cedente;
	}

	public void setCedente(String cedente) {
		this.cedente = cedente;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getCidadeCliente() {
		return cidadeCliente;
	}

	public void setCidadeCliente(String cidadeCliente) {
		this.cidadeCliente = cidadeCliente;
	}

	public String getCip() {
		return cip;
	}

	public void setCip(String cip) {
		this.cip = cip;
	}

	public String getCndRepresentante() {
		return cndRepresentante;
	}

	public void setCndRepresentante(String cndRepresentante) {
		this.cndRepresentante = cndRepresentante;
	}

	public String getCnpjCliente() {
		return cnpjCliente;
	}

	public void setCnpjCliente(String cnpjCliente) {
		this.cnpjCliente = cnpjCliente;
	}

	public String getCnpjEmitente() {
		return cnpjEmitente;
	}

	public void setCnpjEmitente(String cnpjEmitente) {
		this.cnpjEmitente = cnpjEmitente;
	}

	public String getCnpjTransportador() {
		return cnpjTransportador;
	}

	public void setCnpjTransportador(String cnpjTransportador) {
		this.cnpjTransportador = cnpjTransportador;
	}

	public String getCodigoBanco() {
		return codigoBanco;
	}

	public void setCodigoBanco(String codigoBanco) {
		this.codigoBanco = codigoBanco;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public InputStream getCodigoBarrasChImagem() {
		return codigoBarrasChImagem;
	}

	public void setCodigoBarrasChImagem(InputStream codigoBarrasChImagem) {
		this.codigoBarrasChImagem = codigoBarrasChImagem;
	}

	public String getCodigoBarrasComprovante() {
		return codigoBarrasComprovante;
	}

	public void setCodigoBarrasComprovante(String codigoBarrasComprovante) {
		this.codigoBarrasComprovante = codigoBarrasComprovante;
	}

	public InputStream getCodigoBarrasComprovanteImagem() {
		return codigoBarrasComprovanteImagem;
	}

	public void setCodigoBarrasComprovanteImagem(InputStream codigoBarrasComprovanteImagem) {
		this.codigoBarrasComprovanteImagem = codigoBarrasComprovanteImagem;
	}

	public String getCodigoBarrasFormatado() {
		return codigoBarrasFormatado;
	}

	public void setCodigoBarrasFormatado(String codigoBarrasFormatado) {
		this.codigoBarrasFormatado = codigoBarrasFormatado;
	}

	public InputStream getCodigoBarrasFormatadoImagem() {
		return codigoBarrasFormatadoImagem;
	}

	public void setCodigoBarrasFormatadoImagem(InputStream codigoBarrasFormatadoImagem) {
		this.codigoBarrasFormatadoImagem = codigoBarrasFormatadoImagem;
	}

	public InputStream getCodigoBarrasImagem() {
		return codigoBarrasImagem;
	}

	/**
	 * The stream is stored as given and is neither read nor closed here.
	 */
	public void setCodigoBarrasImagem(InputStream codigoBarrasImagem) {
		this.codigoBarrasImagem = codigoBarrasImagem;
	}

	public String getDataDocumento() {
		return dataDocumento;
	}

	public void setDataDocumento(String dataDocumento) {
		this.dataDocumento = dataDocumento;
	}

	public String getDataProcessamento() {
		return dataProcessamento;
	}

	public void setDataProcessamento(String dataProcessamento) {
		this.dataProcessamento = dataProcessamento;
	}

	public String getDataVencimento() {
		return dataVencimento;
	}

	public void setDataVencimento(String dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public String getDescontoAbatimento() {
		return descontoAbatimento;
	}

	public void setDescontoAbatimento(String descontoAbatimento) {
		this.descontoAbatimento = descontoAbatimento;
	}

	public String getEspecie() {
		return especie;
	}

	public void setEspecie(String especie) {
		this.especie = especie;
	}

	public String getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(String idCliente) {
		this.idCliente = idCliente;
	}

	public String getIdItinerario() {
		return idItinerario;
	}

	public void setIdItinerario(String idItinerario) {
		this.idItinerario = idItinerario;
	}

	public String getIdTransportadora() {
		return idTransportadora;
	}

	public void setIdTransportadora(String idTransportadora) {
		this.idTransportadora = idTransportadora;
	}

	public int getIndiceBoleto() {
		return indiceBoleto;
	}

	/**
	 * Any int is accepted, and the value goes to the XML as decimal text.
	 */
	public void setIndiceBoleto(int indiceBoleto) {
		this.indiceBoleto = indiceBoleto;
	}

	public String getInstrucao1() {
		return instrucao1;
	}

	public void setInstrucao1(String instrucao1) {
		this.instrucao1 = instrucao1;
	}

	public String getInstrucao2() {
		return instrucao2;
	}

	public void setInstrucao2(String instrucao2) {
		this.instrucao2 = instrucao2;
	}

	public String getInstrucao3() {
		return instrucao3;
	}

	public void setInstrucao3(String instrucao3) {
		this.instrucao3 = instrucao3;
	}

	public String getInstrucao4() {
		return instrucao4;
	}

	public void setInstrucao4(String instrucao4) {
		this.instrucao4 = instrucao4;
	}

	public String getInstrucao5() {
		return instrucao5;
	}

	public void setInstrucao5(String instrucao5) {
		this.instrucao5 = instrucao5;
	}

	public String getInstrucao6() {
		return instrucao6;
	}

	public void setInstrucao6(String instrucao6) {
		this.instrucao6 = instrucao6;
	}

	public String getInstrucao7() {
		return instrucao7;
	}

	public void setInstrucao7(String instrucao7) {
		this.instrucao7 = instrucao7;
	}

	public String getInstrucao8() {
		return instrucao8;
	}

	public void setInstrucao8(String instrucao8) {
		this.instrucao8 = instrucao8;
	}

	public String getLocalPgto() {
		return localPgto;
	}

	public void setLocalPgto(String localPgto) {
		this.localPgto = localPgto;
	}

	public String getMoeda() {
		return moeda;
	}

	public void setMoeda(String moeda) {
		this.moeda = moeda;
	}

	public String getNnfe() {
		return nnfe;
	}

	public void setNnfe(String nnfe) {
		this.nnfe = nnfe;
	}

	public String getNomeBanco() {
		return nomeBanco;
	}

	public void setNomeBanco(String nomeBanco) {
		this.nomeBanco = nomeBanco;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public String getNossoNumero() {
		return nossoNumero;
	}

	public void setNossoNumero(String nossoNumero) {
		this.nossoNumero = nossoNumero;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(String numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(String numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	public String getNumeroVolumes() {
		return numeroVolumes;
	}

	public void setNumeroVolumes(String numeroVolumes) {
		this.numeroVolumes = numeroVolumes;
	}

	public String getNumerosNFs() {
		return numerosNFs;
	}

	public void setNumerosNFs(String numerosNFs) {
		this.numerosNFs = numerosNFs;
	}

	public String getQrCodePix() {
		return qrCodePix;
	}

	public void setQrCodePix(String qrCodePix) {
		this.qrCodePix = qrCodePix;
	}

	public String getSacadoEndereco() {
		return sacadoEndereco;
	}

	public void setSacadoEndereco(String sacadoEndereco) {
		this.sacadoEndereco = sacadoEndereco;
	}

	public String getSacadoIdentificacao() {
		return sacadoIdentificacao;
	}

	public void setSacadoIdentificacao(String sacadoIdentificacao) {
		this.sacadoIdentificacao = sacadoIdentificacao;
	}

	public String getSacadoTelefone() {
		return sacadoTelefone;
	}

	public void setSacadoTelefone(String sacadoTelefone) {
		this.sacadoTelefone = sacadoTelefone;
	}

	public Integer getSerie() {
		return serie;
	}

	/**
	 * Setting null removes the serie element from the next xmlBind output.
	 */
	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public String getValorDuplicata() {
		return valorDuplicata;
	}

	public void setValorDuplicata(String valorDuplicata) {
		this.valorDuplicata = valorDuplicata;
	}

	/** So o comprovante de entrega (canhoto), sem boleto a gerar. */
	public boolean isSomenteComprovante() {
		// Read by xmlBind through this is-style accessor, which the Introspector accepts for a
		// boolean property.
		return somenteComprovante;
	}

	/**
	 * Only true is written to the XML; false has the same effect as leaving the element out.
	 */
	public void setSomenteComprovante(boolean somenteComprovante) {
		this.somenteComprovante = somenteComprovante;
	}
}
