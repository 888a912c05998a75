/*
 * Sends a batch of documents through metodoREMESSA and prints the identifiers the service returns,
 * one per line ending in "|", or "0|" and the fault text. Besides USERTOKEN and ID_ENT, arguments
 * are read as IDn/XMLn pairs into rows of the xml table. The call repeats while metd reports a
 * nonzero getENVIADOS, and that count is handed to each call.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoREMESSA;

public class funcaoREMESSA {

	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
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

		// Seta variável para caso venha null
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}

		// Two fixed arguments come first and every document adds two more, so 6 arguments give 2
		// rows built from ID1, XML1, ID2 and XML2; an odd extra argument is dropped by the integer
		// division, and a missing key leaves null in its cell.
		String xml[][] = new String[(args.length - 2) / 2][3];

		for (int x = 1; x <= (args.length - 2) / 2; x++) {
			xml[x - 1][0] = (String) hashtable.get("ID" + x);
			xml[x - 1][1] = (String) hashtable.get("XML" + x);
			xml[x - 1][2] = "encodedxml64";
		}

		ReadXML XmlReturn = new ReadXML();

		metodoREMESSA metd = new metodoREMESSA();
       
		// The loop ends only when getENVIADOS returns 0 after a call, including after a fault, so
		// progress depends on metd changing that value.
		do {

			int getEnviados = metd.getENVIADOS();
			
			String xmlRetorno = metd.getREMESSA(USERTOKEN, ID_ENT, xml, getEnviados);
			
			if (xmlRetorno.indexOf("Fault") > 0) {
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
						"SOAP-ENV:Fault", "faultstring");
				System.out.println("0" + "|");
				System.out.print(retornaErro + "|");
			} else {
				String newLine = System.getProperty("line.separator");
				String retorno = xmlRetorno;
				retorno = retorno.replaceAll("\"", "'");
				// replace rather than replaceAll, because the header holds '?' and '.', which
				// replaceAll would read as regex operators.
				retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><REMESSARESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>" , "");
				retorno = retorno.replaceAll("</REMESSARESPONSE></soap:Body></soap:Envelope>", "");				
				retorno = retorno.replaceAll("<REMESSARESULT><ID><STRING>","");
				retorno = retorno.replaceAll("</STRING></ID></REMESSARESULT>",	"");
				// A result holding strings a and b ends as "a|", a line break, then "b", and the
				// print below adds the final "|".
				retorno = retorno.replaceAll("</STRING><STRING>", "|" + newLine);
				retorno = retorno.replace("<REMESSARESULT><ID></ID></REMESSARESULT>","");
								
				// An empty result reduces to an empty string and is not printed.
				if ( retorno.length() > 2 ) {					
					System.out.print(retorno + "|" + newLine);
				}
			}
		} while (metd.getENVIADOS() != 0);
	}
}
