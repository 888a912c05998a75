/*
 * Sends the CLE environment and version settings through metodoCONFIGCLE.getCONFIGCLE and turns
 * the raw SOAP reply into pipe-terminated lines by string replacement rather than XML parsing.
 * main requires exactly four NAME;value arguments and reads USERTOKEN, ID_ENT, NAMBIENTECLE and
 * CVERSAOCLE, using a single space for any missing one, then calls the service. A reply with
 * "Fault" past its first character prints "0|" and the fault string. Otherwise the envelope is
 * stripped, and the status comes from what is left of the body.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCONFIGCLE;

public class funcaoCONFIGCLE {

	// Variaveis Globais
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;

		// Only the count is checked, so four arguments with unexpected names still pass and the
		// expected settings become a space.
		if (args.length != 4) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 4 parametros funcaoCONFIGCLE|");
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
		String NAMBIENTECLE = (String) hashtable.get("NAMBIENTECLE");
		if (NAMBIENTECLE == null) {
			NAMBIENTECLE = " ";
		}
		String CVERSAOCLE = (String) hashtable.get("CVERSAOCLE");
		if (CVERSAOCLE == null) {
			CVERSAOCLE = " ";
		}

		ReadXML XmlReturn = new ReadXML();
		metodoCONFIGCLE metd = new metodoCONFIGCLE();

		String xmlRetorno = metd.getCONFIGCLE(USERTOKEN, ID_ENT, NAMBIENTECLE, CVERSAOCLE);

		// Verifica se o XML de retorno contem "Fault"
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.print(retornaErro + "|");

		} else {

			String retorno = xmlRetorno;
			// Double quotes become single quotes so the reply can match the single-quoted envelope
			// prefix that is removed next.
			retorno = retorno.replaceAll("\"", "'");

			// Elimina todo a parte incial do XML e a marcao correspondente
			retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><CONFIGCLERESPONSE", "");

			// Elimina todo a marcao correspondente e texto de cabeamento
			String TextoExcluir = retorno.substring(retorno.indexOf("xmlns='"), retorno.indexOf("<CONFIGCLERESULT>"));
			// Removes the rest of the opening response tag up to the result tag; the reply must
			// contain both xmlns=' and <CONFIGCLERESULT>, or substring gets -1 and throws.
			retorno = retorno.replace(TextoExcluir, "");

			// Elimina a Marcao TAG
			retorno = retorno.replace("<CONFIGCLERESULT>", "");

			// With AMBIENTE present, "<AMBIENTE>2</AMBIENTE><VERSAO>1.00</VERSAO>" becomes
			// "2\r\n1.00\r\n" and then "2|\n1.00|\n" on any platform.
			if (retorno.indexOf("<AMBIENTE>") != -1) {
				retorno = retorno.replace("<AMBIENTE>", "");
				retorno = retorno.replace("</AMBIENTE><VERSAO>", "\r\n");
				retorno = retorno.replace("</VERSAO>", "\r\n");
				retorno = retorno.replaceAll("</CONFIGCLERESULT></CONFIGCLERESPONSE></soap:Body></soap:Envelope>", "");
				retorno = retorno.replaceAll("\r", "|");
				// Every single space is removed, including any inside the values.
				retorno = retorno.replace(" ", "");
				System.out.println("1|");
				System.out.println("CONFIGURA\ufffd\ufffdO EFETUADA COM SUCESSO|");
				System.out.print(retorno);
			} 
			else {
				// Without AMBIENTE, only double spaces are removed, so the message text keeps its
				// single spaces.
				retorno = retorno.replaceAll("</CONFIGCLERESULT></CONFIGCLERESPONSE></soap:Body></soap:Envelope>", "");
				retorno = retorno.replaceAll("\r", "|");
				retorno = retorno.replace("  ", "");
				// Status is 1 only when the body contains the success message; any other text is
				// printed under status 0.
				if (retorno.indexOf("CONFIGURA\ufffd\ufffdO EFETUADA COM SUCESSO!") != -1) {
					System.out.println("1|");
				} 
				else {
					System.out.println("0|");
				}
				System.out.print(retorno);
			}
		}

	}
}
