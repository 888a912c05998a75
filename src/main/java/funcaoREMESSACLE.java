/*
 * Sends one document, taken from the ID and XML arguments, through metodoREMESSACLE in a single
 * call. It prints either "0|" with the fault text or the bare content of REMESSACLERESULT followed
 * by "|". No argument count is checked, and an absent ID or XML leaves null in the single row.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoREMESSACLE;

public class funcaoREMESSACLE {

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

		String xml[][] = new String[1][3];

		xml[0][0] = (String) hashtable.get("ID");
		xml[0][1] = (String) hashtable.get("XML");
		xml[0][2] = "encodedxml64";

		ReadXML XmlReturn = new ReadXML();

		metodoREMESSACLE metd = new metodoREMESSACLE();

		String xmlRetorno = metd.getREMESSA(USERTOKEN, ID_ENT, xml);

		if (xmlRetorno.indexOf("Fault") > 0) {
			// Caso o retorno dê erro mostra ele e encerra execução
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,
					"SOAP-ENV:Fault", "faultstring");
			System.out.println("0" + "|");
			System.out.print(retornaErro + "|");
		} else {
			String newLine = System.getProperty("line.separator");

			String retorno = xmlRetorno;

			retorno = retorno.replaceAll("\"", "'");

			// Only the text up to the element name is removed here; the namespace attribute is cut
			// out separately below, whatever its value.
			retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><REMESSACLERESPONSE", "");

			// Both "xmlns='" and "<REMESSACLERESULT>" must be present, in that order, for this
			// range; for " xmlns='u'><REMESSACLERESULT>abc</REMESSACLERESULT>..." it cuts
			// "xmlns='u'>", the next two steps leave " abc", and trim gives "abc".
			String textoExcluir = retorno.substring(retorno.indexOf("xmlns='"),	retorno.indexOf("<REMESSACLERESULT>"));

			retorno = retorno.replace(textoExcluir, "");

			retorno = retorno.replace("<REMESSACLERESULT>", "");
			retorno = retorno.replaceAll("</REMESSACLERESULT></REMESSACLERESPONSE></soap:Body></soap:Envelope>","");			
			
			System.out.print(retorno.trim() + "|" + newLine);
		}
	}
}
