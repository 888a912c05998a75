/*
 * Prints the value getEnv.pegarVariavel returns for the PROXY_NFE name.
 */
package zenlafen.nfe.utils;

public class getVar {

	public static void main(String[] args) {

		getEnv proxynfe = new getEnv();

		String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");	

		System.out.println(PROXY_NFE);

	}

}
