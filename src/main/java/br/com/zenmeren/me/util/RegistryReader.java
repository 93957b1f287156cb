/*
 * Reads a string value from the Windows registry by reflectively calling private helpers of the
 * Preferences root class: open the key for reading, query the value, then close the handle in a
 * finally block. HKEY_LOCAL_MACHINE selects the system root, and any other hkey selects the user
 * root.
 */
package br.com.zenmeren.me.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

/**
 * Le valores texto do registro do Windows pelos metodos internos das preferencias do Java (so
 * funciona no Windows, e no Java 9+ com --add-opens java.prefs/java.util.prefs=ALL-UNNAMED).
 */
public final class RegistryReader
{
	public static final int HKEY_CURRENT_USER = 0x80000001;

	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	private static final int KEY_READ = 0x20019;

	private static final int ERROR_SUCCESS = 0;

	private RegistryReader()
	{
	}

	/**
	 * O valor da chave, ou null quando a chave ou o valor nao existem.
	 */
	public static String readString(int hkey, String chave, String nome) throws IllegalAccessException, InvocationTargetException
	{
		Preferences raiz = hkey == HKEY_LOCAL_MACHINE ? Preferences.systemRoot() : Preferences.userRoot();
		Class<?> classe = raiz.getClass();
		Method abrir;
		Method ler;
		Method fechar;
		try
		{
			abrir = classe.getDeclaredMethod("WindowsRegOpenKey", long.class, byte[].class, int.class);
			ler = classe.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
			fechar = classe.getDeclaredMethod("WindowsRegCloseKey", long.class);
			abrir.setAccessible(true);
			ler.setAccessible(true);
			fechar.setAccessible(true);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("Registro do Windows indisponivel: " + classe.getName(), e);
		}
		catch (RuntimeException e)
		{
			// Failures of setAccessible, such as InaccessibleObjectException when the module is
			// not opened, become IllegalAccessException, and only the message is kept.
			throw new IllegalAccessException("Registro do Windows inacessivel: " + e.getMessage());
		}
		// Index 0 holds the handle and index 1 the status. A nonzero status returns null, with no
		// handle to close.
		long[] handle = (long[]) abrir.invoke(raiz, (long) hkey, texto(chave), KEY_READ);
		if (handle[1] != ERROR_SUCCESS)
		{
			return null;
		}
		try
		{
			byte[] valor = (byte[]) ler.invoke(raiz, handle[0], texto(nome));
			// Decoded with the native.encoding charset, then NUL characters are removed and
			// whitespace is trimmed.
			return valor == null ? null : new String(valor, Charset.forName(System.getProperty("native.encoding"))).replace("\0", "").trim();
		}
		finally
		{
			fechar.invoke(raiz, handle[0]);
		}
	}

	/**
	 * Returns the UTF-8 bytes plus one trailing zero byte, because Java zero-fills the longer
	 * array; "ab" becomes 3 bytes ending in 0.
	 */
	private static byte[] texto(String valor)
	{
		byte[] bytes = valor.getBytes(StandardCharsets.UTF_8);
		byte[] comFim = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, comFim, 0, bytes.length);
		return comFim;
	}
}
