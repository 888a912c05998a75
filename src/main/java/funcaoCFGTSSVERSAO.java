/*
 * Asks metodoCFGTSSVERSAO.getCFGTSSVERSAO for a version using only USERTOKEN and prints the result
 * in the same pipe-terminated format. main needs exactly one NAME;value argument and reads
 * USERTOKEN from the static hashtable, using a single space if it is absent. It then calls the
 * service and prints "1|" with the extracted result, or "0|" with the fault string.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGTSSVERSAO;

public class funcaoCFGTSSVERSAO {

	// Variaveis Globais
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;

		if (args.length != 1) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets
					+ " ) de 1 parametros funcaoCFGVERSAO");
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

		ReadXML XmlReturn = new ReadXML();
		metodoCFGTSSVERSAO metd = new metodoCFGTSSVERSAO();

		String xmlRetorno = metd.getCFGTSSVERSAO(USERTOKEN);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,
				"CFGTSSVERSAORESPONSE", "CFGTSSVERSAORESULT");
		// Verifica se o XML de retorno contem "Fault"
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
					"SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			// print, not println, so the message line ends with "|" and no line break; the success
			// branch below does the same.
			System.out.print(retornaErro + "|");

		} else {
			System.out.println("1|");
			System.out.print(retornaXmlRetorno + "|");
		}

	}
}
