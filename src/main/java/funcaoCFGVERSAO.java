/*
 * Sends a version setting through metodoCFGVERSAO.getCFGVERSAO and reports the outcome as
 * pipe-terminated lines. main requires exactly three NAME;value arguments and reads USERTOKEN,
 * ID_ENT and VERSAO from the static hashtable, using a single space for any missing one. It calls
 * the service and prints either "0|" with the SOAP fault string or "1|" with the result. When the
 * result is empty, it prints the VERSAO it sent instead.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGVERSAO;

public class funcaoCFGVERSAO {

	// Variaveis Globais
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;

		if (args.length != 3) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets
					+ " ) de 3 parametros funcaoCFGVERSAO");
			System.exit(0);
		}

		String[] variavel;
		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}

		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}
		String VERSAO = (String) hashtable.get("VERSAO");
		if (VERSAO == null) {
			VERSAO = " ";
		}

		ReadXML XmlReturn = new ReadXML();
		metodoCFGVERSAO metd = new metodoCFGVERSAO();

		String xmlRetorno = metd.getCFGVERSAO(USERTOKEN, ID_ENT, VERSAO);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,
				"CFGVERSAORESPONSE", "CFGVERSAORESULT");
		// Verifica se o XML de retorno contem "Fault"
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
					"SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.println(retornaErro + "|");

		} 
		else {
			// Status and value share one println, separated by "\n", so they still come out as two
			// lines.
			if (!retornaXmlRetorno.equals("")) {
				System.out.println("1|\n" + retornaXmlRetorno + "|");
			}
			else if (retornaXmlRetorno.equals("")) {
				// An empty result echoes the requested VERSAO, so VERSAO;4.00 prints "1|" then
				// "4.00|".
				System.out.println("1|\n" + VERSAO + "|");				
			}
		}
	}
}
