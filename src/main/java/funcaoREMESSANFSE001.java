/*
 * Sends a batch of documents through metodoREMESSANFSE001 and prints the returned identifiers one
 * per "|"-terminated line, or "0|" with the fault text. The call repeats while getENVIADOS is
 * nonzero. Each document takes four arguments, IDn, XMLn, CODMUNn and NFSECANCELADAn. These are
 * stored as one five-column row with "encodedxml64" in the third column.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoREMESSANFSE001;

public class funcaoREMESSANFSE001 {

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

		// Two fixed arguments plus four per document, so 10 arguments give 2 rows and up to three
		// leftover arguments are ignored by the integer division; absent keys leave null cells.
		String xml[][] = new String[(args.length - 2) / 4][5];
		for (int x = 1; x <= (args.length - 2) / 4; x++) {
			xml[x - 1][0] = (String) hashtable.get("ID" + x);
			xml[x - 1][1] = (String) hashtable.get("XML" + x);
			xml[x - 1][2] = "encodedxml64";
			xml[x - 1][3] = (String) hashtable.get("CODMUN" + x);
			xml[x - 1][4] = (String) hashtable.get("NFSECANCELADA" + x);
		}

		ReadXML XmlReturn = new ReadXML();

		metodoREMESSANFSE001 metd = new metodoREMESSANFSE001();
				
		// A fault does not stop the loop; it runs again whenever getENVIADOS is still nonzero
		// after the call.
		do {

			int getEnviados = metd.getENVIADOS();

			String xmlRetorno = metd.getREMESSANFSE001(USERTOKEN, ID_ENT, xml,getEnviados);

			if (xmlRetorno.indexOf("Fault") > 0) {
				// Caso o retorno dê erro mostra ele
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
						"SOAP-ENV:Fault", "faultstring");
				System.out.println("0" + "|");
				System.out.print(retornaErro + "|");
			} else {
				String newLine = System.getProperty("line.separator");

				String retorno = xmlRetorno;

				retorno = retorno.replaceAll("\"", "'");

				// This header names a different namespace from the other senders, and it must
				// match this service's reply exactly or the envelope text stays in the output.
				retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><REMESSANFSE001RESPONSE xmlns='http://webservices.totvs.com.br/nfse001.apw'>","");
				retorno = retorno.replaceAll("</REMESSANFSE001RESPONSE></soap:Body></soap:Envelope>", "");				
				retorno = retorno.replaceAll("<REMESSANFSE001RESULT><ID><STRING>","");
				retorno = retorno.replaceAll("</STRING></ID></REMESSANFSE001RESULT>","");
				// Each boundary between two strings becomes "|" and a line break, giving one
				// identifier per line.
				retorno = retorno.replaceAll("</STRING><STRING>", "|" + newLine);
				retorno = retorno.replace("<REMESSANFSE001RESULT><ID></ID></REMESSANFSE001RESULT>", "");
								
				// Output is skipped when only an empty result came back, since that reduces to an
				// empty string.
				if ( retorno.length() > 2 ) {					
					System.out.print(retorno + "|" + newLine);
				}
			}
		
		} while (metd.getENVIADOS() != 0);		
	}
}
