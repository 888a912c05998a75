/*
 * Sends a batch of documents through metodoREMESSATOTVSCOLAB and prints the returned identifiers
 * one per "|"-terminated line, or "0|" with the fault text. The call repeats while getENVIADOS is
 * nonzero. The xml rows come from IDn/XMLn argument pairs after USERTOKEN and ID_ENT, and each
 * call receives the current getENVIADOS value along with the whole table.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoREMESSATOTVSCOLAB;

public class funcaoREMESSADOCSCOLAB {
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		int argumets = args.length;

		// Fewer than seven arguments prints the error pair and exits with status 0; more are
		// accepted.
		if (args.length < 7) {
			System.out.println("0" + "|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 7 parametros funcaoREMESSADOCSCOLAB" + "|");
			System.exit(0);
		}

		String variavel[];

		// Cada argumento vem no formato CHAVE;valor
		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}

		// Seta variável para caso venha null
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}

		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}
		String ID = (String) hashtable.get("ID");
		if (ID == null) {
			ID = " ";
		}

		// Rows are counted as the argument count minus 2, halved with integer division, so 7
		// arguments give 2 rows read from ID1/XML1 and ID2/XML2.
		String xml[][] = new String[(args.length - 2) / 2][3];
		for (int x = 1; x <= (args.length - 2) / 2; x++) {
			xml[x - 1][0] = (String) hashtable.get("ID" + x);
			xml[x - 1][1] = (String) hashtable.get("XML" + x);
			xml[x - 1][2] = "encodedxml64";
		}

		ReadXML XmlReturn = new ReadXML();

		metodoREMESSATOTVSCOLAB metd = new metodoREMESSATOTVSCOLAB();
		do {

			// Read again at the top of every pass, so each call gets the value left by the
			// previous one.
			int getEnviados = metd.getENVIADOS();

			String xmlRetorno = metd.getREMESSATOTVSCOLAB(USERTOKEN, ID_ENT, xml,getEnviados);

			if (xmlRetorno.indexOf("Fault") > 0) {
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
						"SOAP-ENV:Fault", "faultstring");
				System.out.println("0" + "|");
				System.out.print(retornaErro + "|");
			} else {
				String newLine = System.getProperty("line.separator");

				String retorno = xmlRetorno;

				retorno = retorno.replaceAll("\"", "'");

				// Literal replace here because the header contains '?' and '.'; the later
				// replaceAll patterns contain no regex operators.
				retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><REMESSATOTVSCOLABRESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>", "");
				retorno = retorno.replaceAll("</REMESSATOTVSCOLABRESPONSE></soap:Body></soap:Envelope>", "");			
				retorno = retorno.replaceAll("<REMESSATOTVSCOLABRESULT><ID><STRING>","");
				retorno = retorno.replaceAll("</STRING></ID></REMESSATOTVSCOLABRESULT>","");
				retorno = retorno.replaceAll("</STRING><STRING>", "|" + newLine);
				// An empty ID list is removed here so the length test below suppresses output for
				// it.
				retorno = retorno.replace("<REMESSATOTVSCOLABRESULT><ID></ID></REMESSATOTVSCOLABRESULT>", "");
			
				if (retorno.length() > 2) {					
					System.out.print(retorno + "|" + newLine);
				}

			}
		} while (metd.getENVIADOS() != 0);
	}
}
