/*
 * Reads an environment variable by name for the commands (PROXY_NFE, DANFE_HMARGEM,
 * DANFE_VMARGEM), giving "" when it is not set.
 */
package zenlafen.nfe.utils;

public class getEnv {

	public String pegarVariavel(String nome)
	{
		String valor = System.getenv(nome);
		return valor == null ? "" : valor;
	}
}
