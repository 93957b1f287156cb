/*
 * Static helpers for the motor: locating and parsing its XML configuration file, reading queue
 * definitions and named arg values from the parsed elements, binding the JNDI datasource, clearing
 * stored XML of old documents in the database, and building a machine identification string.
 * getConfigRoot produces the Element that getFilas, getFilasSelectorMecanismo and getArg then
 * read.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.Arquivo;

import gov.sefaz.persistencia.Transacao;
import gov.sefaz.util.JNDIUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class MotorUtil {

	private static Logger log = Logger.getLogger(MotorUtil.class);

	
	public static boolean isCentral() {
		return DFeUtil.isCentral();
	}
	
	
	/**
	 * Procura pelo arquivo e faz o parse do xml utilizando a tag atual.<br/>
	 * @throws RuntimeException Arquivo de configuracao nao encontrado
	 */
	public static Element getConfigRoot(String filename, String tag) throws FileNotFoundException, DocumentException {
		
		//Arquivo: Procura pelo arquivo
		File f = new File(filename);
		// The name is first tried as a filesystem path and only then resolved against the
		// classpath; the error message shows the classpath candidate.
		if(!f.isFile()){
			f = Arquivo.getArquivoRelativoClasspath(filename);
			if(!f.isFile()){
				throw new RuntimeException("Arquivo de configuracao nao encontrado: "+f.getAbsolutePath());
			}
		}
		
		//XML: Conteudo
		Document conf = DocumentHelper.parseText(Arquivo.getConteudos(f, "UTF-8"));
		Element root = conf.getRootElement();
		
		//XML: Conteudo: Tag
		if(tag.equals(root.getName())){
			return root;
		}else{
			return root.element(tag);
		}
	}
	
	
	/**
	 * Returns the nome attribute of each direct fila child in document order; a fila without nome
	 * yields a null entry.
	 */
	public static String[] getFilas(Element xFilas){
		List<Element> filas = xFilas.elements("fila");
		String[] arrfilas = new String[filas.size()];
		for (int i = 0; i < arrfilas.length; i++) {
			Element xfila = filas.get(i);
			arrfilas[i] = xfila.attributeValue("nome");
		}
		return arrfilas;
	}

	
	public static FilaInfo[] getFilasSelectorMecanismo(Element xFilas){
		List<Element> filas = xFilas.elements("fila");
		FilaInfo[] arrfilas = new FilaInfo[filas.size()];
		for (int i = 0; i < arrfilas.length; i++) {
			Element xfila = filas.get(i);
			arrfilas[i] = new FilaInfo();
			arrfilas[i].nome = xfila.attributeValue("nome");
			arrfilas[i].selector = xfila.attributeValue("selector");
			arrfilas[i].mecanismo = xfila.attributeValue("mecanismo");
			// Blank selectors are turned into null, so callers only need a null check to know
			// whether a queue has a selector.
			if(StringUtils.isBlank(arrfilas[i].selector)){
				arrfilas[i].selector = null;
			}
		}
		return arrfilas;
	}
	
	
	public static void bindDatasourceJndi(String systemId) {
		JNDIUtil.bindDatasourceJndi(systemId);
	}

	public static int limparXmlDFEEmissaoAntiga(int idadeMaximaDias) throws SQLException{
		Transacao t = new Transacao();
		try{
			Connection conn = t.getConnection();
			PreparedStatement ps = conn.prepareStatement(
					"UPDATE eng_mensagem_eletronica SET xml_normal = NULL, xml_contingencia = NULL, xml_boleto = NULL " +
					"WHERE data_emissao < ?");
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// The cutoff is today minus idadeMaximaDias days, so 60 clears the XML columns of
			// every row emitted more than 60 days ago; the return value is the number of rows
			// updated.
			cal.add(Calendar.DAY_OF_MONTH, idadeMaximaDias * -1);
			ps.setDate(1, new java.sql.Date(cal.getTime().getTime()));
			return ps.executeUpdate();
		}finally{
			// The transaction is closed even when the update throws.
			t.closeQuietly();
		}
	}

	/**
	 * Creates the entity manager factory before the purge, then clears XML older than 60 days.
	 */
	public static void main(String[] args) throws SQLException {
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		limparXmlDFEEmissaoAntiga(60);
	}
	


	public static String getIdCliente() {
		StringBuilder sb = new StringBuilder(255);
		
		String ip = "";
		String host = "";
		// If the local host cannot be resolved, ip and host stay empty and the rest of the string
		// is still built.
		try{
			InetAddress addr = InetAddress.getLocalHost();
			ip = addr.toString();
			host = addr.getHostName();
		}catch(UnknownHostException e){
			
		}
		
		// Produces semicolon-separated KEY=value pairs beginning with a semicolon; an unset
		// environment variable appears as the text null.
		sb.append(";LOGONSERVER=").append(System.getenv("LOGONSERVER"))
		.append(";COMPUTERNAME=").append(System.getenv("COMPUTERNAME"))
		.append(";USERNAME=").append(System.getenv("USERNAME"))
		.append(";USERDOMAIN=").append(System.getenv("USERDOMAIN"))
		.append(";IP=").append(ip).append(";HOSTNAME=").append(host);
		
		return sb.toString();
	}
	
	public static String getArg(Element xelement, String nome, String defaultValue) {
		String value = defaultValue;
		
		// A null nome is rejected even when the element is null, before the default could be
		// returned.
		if (nome == null) {
			throw new IllegalArgumentException("'nome' nao pode ser null");
		}
		
		if (xelement == null) return value;
			
		List<Element> args = xelement.elements("arg");
		if (args != null) {
			// The first arg whose nome matches wins; its valor is returned as-is, so a matching
			// arg without valor gives null instead of the default.
			for (Element xarg : args) {
				boolean temNome = xarg.attribute("nome") != null;
				if (temNome && nome.equals(xarg.attributeValue("nome"))) {
					value = xarg.attributeValue("valor");
					break;
				}
			}
		}
		
		return value;
	}

	/**
	 * Plain holder for one queue's nome, selector and mecanismo; after getFilasSelectorMecanismo,
	 * selector is either non-blank or null.
	 */
	public static class FilaInfo{
		public String nome;
		public String selector;
		public String mecanismo;
		
		public FilaInfo(){
			super();
		}
		public FilaInfo(String nome, String selector, String mecanismo){
			super();
			this.nome = nome;
			this.selector = selector;
			this.mecanismo = mecanismo;
		}
	}
	
}
