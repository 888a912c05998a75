/*
 * Splits a command argument of the form KEY;value at its first ';'. The value is all that follows,
 * so it may hold ';' itself, and it is empty when nothing follows the ';' or there is no ';'. The
 * result keeps the slots the commands read: [0] the value, [1] the key.
 */
package zenlafen.nfe.utils;

public class SeparaArgumento {

	public static String[] separar(String argumento)
	{
		String texto = argumento.trim();
		int separador = texto.indexOf(';');
		if (separador < 0) {
			return new String[] {"", texto};
		}
		return new String[] {texto.substring(separador + 1), texto.substring(0, separador)};
	}
}
