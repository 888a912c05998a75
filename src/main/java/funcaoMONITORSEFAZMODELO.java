/*
 * Reads the STATUSCODIGO inside MONITORSTATUSSEFAZMODELO from the reply of
 * metodoMONITORSEFAZMODELO.getMONITORSEFAZMODELO. It prints normal| when the code is exactly 107,
 * otherwise contingencia| and the code. USERTOKEN and ID_ENT come from two NAME;value arguments.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORSEFAZMODELO;

/**
 * 
 * Metodo que Busca os Serviço do Sefaz no Monitor WebServices
 * 
 */

public class funcaoMONITORSEFAZMODELO {

	static Hashtable hashtable = new java.util.Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;
		if (args.length != 2) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 2 parametros " + "funcaoMONITORSEFAZ" + "|");
			System.exit(0);
		}

		String variavel[];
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

		ReadXML XmlReturn = new ReadXML();
		metodoMONITORSEFAZMODELO metd = new metodoMONITORSEFAZMODELO();
		String xmlRetorno = metd.getMONITORSEFAZMODELO(USERTOKEN, ID_ENT);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "MONITORSTATUSSEFAZMODELO", "STATUSCODIGO");

		// A fault prints only its fault string and a pipe, with no 0| status line.
		if (xmlRetorno.indexOf("Fault") > 0) {
				
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");

			System.out.println(retornaErro + "|");
		} else if(retornaXmlRetorno.equals("107")) {
			// equals needs the code to be exactly 107, so any surrounding whitespace sends it to
			// contingencia.
			System.out.println("normal" + "|");
		} else {
			System.out.println("contingencia" + "|");
			System.out.println(retornaXmlRetorno.replaceAll("\n", " ") + "|");
		}
	}

}
