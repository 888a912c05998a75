/*
 * Posts the MONITORSEFAZMODELO SOAP operation, with a user token and entity id, to the address in
 * PROXY_NFE and hands back the unparsed reply. The endpoint and SOAPAction are fixed when the
 * class loads. Each call then builds the envelope by string concatenation, writes it, and collects
 * the response into a string.
 */
package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class metodoMONITORSEFAZMODELO {

	/**
	 * PROXY_NFE is read once per class load, so a change to the variable afterwards is not seen by
	 * later calls.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe
			.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE
			+ "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE
			+ "/nfesbra.apw/MONITORSEFAZMODELO";
                                             

	public String getMONITORSEFAZMODELO(String USERTOKEN, String ID_ENT) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// A null argument throws NullPointerException on equals; the string "null" is turned into
		// an empty value instead.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		String server = DEFAULT_SERVER; // URL para o servidor

		// porta (com os dois pontos) usada no cabecalho Host
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// The substring runs from the colon to the end, e.g. "srv:8080" yields ":8080" and the
			// Host header "localhost:8080".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		// Protocolo de Comunicacao

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// conecta ao proxy (apontado pela url)

			connection.setDoOutput(true);
			// Output must be enabled before getOutputStream is called, or that call throws
			// ProtocolException.
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			connection.setRequestProperty("Accept",
					"application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost" + porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
					+ "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
					+ "\t\t\t<soapenv:Body>\r\n"
					+ "\t\t\t   <MONITORSEFAZMODELO xmlns='http://" + PROXY_NFE
					+ "/nfesbra.apw'>\r\n"
					+ "                <USERTOKEN>"
					+ escaparXml(USERTOKEN)
					+ "</USERTOKEN>\r\n"
					+ "                <ID_ENT>"
					+ escaparXml(ID_ENT)
					+ "</ID_ENT>\r\n"
					+ "\t\t\t   </MONITORSEFAZMODELO>\r\n"
					+ "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";
			wout.write(xml);
			wout.flush();
			// Close before getInputStream: reading the reply is what sends the request, and an
			// error status there throws to the outer catch.
			wout.close();
			InputStreamReader inStr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					// Each pass adds at most 2048 characters; a read error goes on to the outer catch.
					saida = saida + String.copyValueOf(buffer, 0, c);
				}
				in.close();

		} catch (Exception e) {
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			throw new RuntimeException(e);
		}
		return saida;
	}

	private static String escaparXml(String valor) {
		// The order of replacements matters: ampersand is escaped before the others, so "<" ends
		// as "&lt;" and not "&amp;lt;".
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
