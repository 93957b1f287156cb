/*
 * Prints a nohup shell command that starts a JVM with fixed memory and locale options. The
 * classpath and program arguments come from the classpath and app parameter lines of a fixed
 * config file, and output goes to a log under $MOTOR_HOME.
 */
package br.com.zenmeren.me.launch;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MontaShUtilMain {
	static String motor_path = "$MOTOR_HOME";
	
	public static void main(String[] args) throws IOException {
		File wrapper = new File("J:\\checkouts\\oobj-nfe-versionado\\branch_6.0.x\\oobj-nfe-motor-periferico-jnlp\\run\\conf\\wrapper.conf");
		String jvmopts = "-Xmx128m -Duser.language=pt -Duser.region=BR ";
		String logfile = motor_path + "/logs/periferico.log";
		String[] linhas = Arquivo.readLines(wrapper);
		
		List<String> ljars = new ArrayList<String>(512);
		List<String> lparams = new ArrayList<String>(512);
		for (String linha : linhas) {
			if (linha.startsWith("wrapper.java.classpath"))
				ljars.add(getValue(linha));
			if (linha.startsWith("wrapper.app.parameter"))
				lparams.add(getValue(linha));
		}
		StringBuilder sb = new StringBuilder();
		String sep = "";
		// Entries are joined with ':' and get no leading separator.
		for (String jar : ljars) {
			sb.append(sep).append(jar);
			sep = ":";
		}
		String jars = sb.toString();
		
		sb.setLength(0);
		for (String param : lparams) {
			sb.append(" ").append(param);
		}
		String params = sb.toString();
		System.out.println(String.format("nohup $JAVA_HOME/bin/java %s -classpath %s %s > %s &", jvmopts, jars, params, logfile));
	}
	
	private static String getValue(String linha) {
		// Keeps the text after the first '=' and swaps each ../ or ..\ for $MOTOR_HOME/. The $ is
		// escaped because replaceAll reads it as a group reference. Example:
		// wrapper.java.classpath.1=../lib/a.jar gives $MOTOR_HOME/lib/a.jar.
		return linha.split("=")[1].replaceAll("\\.\\.[\\/\\\\]",  motor_path.replaceAll("\\$", "\\\\\\$")+"/");
	}
}
