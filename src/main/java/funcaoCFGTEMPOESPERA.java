/*
 * Sends a wait-time setting through metodoCFGTEMPOESPERA.getCFGTEMPOESPERA and prints the outcome
 * as pipe-terminated lines. main requires exactly three arguments, each NAME;value, and stores
 * them in the static hashtable. It reads USERTOKEN, ID_ENT and TEMPOESPERA, using a single space
 * for any missing name, calls the service, and prints "1|" with the extracted result or "0|" with
 * the fault string.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGTEMPOESPERA;

public class funcaoCFGTEMPOESPERA {

	// Variaveis Globais
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;

		// Only the count is checked, not the names, so three arguments with other names still pass
		// and the expected settings become a space.
		if (args.length != 3) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 3 parametros funcaoCFGTEMPOESPERA|");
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

		String TEMPOESPERA = (String) hashtable.get("TEMPOESPERA");
		if (TEMPOESPERA == null) {
			TEMPOESPERA = " ";
		}
		ReadXML XmlReturn = new ReadXML();
		metodoCFGTEMPOESPERA metd = new metodoCFGTEMPOESPERA();

		String xmlRetorno = metd.getCFGTEMPOESPERA(USERTOKEN, ID_ENT, TEMPOESPERA);

		// Read before the fault test, but printed only when the reply has no "Fault" past its
		// first character.
		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "CFGTEMPOESPERARESPONSE", "CFGTEMPOESPERARESULT");
		// Verifica se o XML de retorno contem "Fault"
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.println(retornaErro + "|");

		} else {
			System.out.println("1|");
			System.out.println(retornaXmlRetorno + "|");
		}

	}
}
