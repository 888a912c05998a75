/*
 * Sends one SOAP request for the MONITORSEFAZEX operation to the host and port held in PROXY_NFE
 * and returns the raw reply text. The static fields build the endpoint URL and SOAPAction once, at
 * class load. getMonitorSefazEx then normalises its two arguments, escapes them into a hand-built
 * envelope, posts it and reads the whole response back as one string.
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

public class metodoMONITORSEFAZEX {

	/**
	 * Static initializers run in declaration order, so proxynfe must precede PROXY_NFE, and
	 * PROXY_NFE must precede the two URLs built from it.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe
			.pegarVariavel("PROXY_NFE"); 
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE
			+ "/nfesbra.apw"; 
	public static final String SOAP_ACTION = "http://" + PROXY_NFE
			+ "/nfesbra.apw/MONITORSEFAZEX"; 
                                             

	public String getMonitorSefazEx(String USERTOKEN, String ID_ENT) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// Only the literal text "null" becomes an empty element; a real null argument throws
		// NullPointerException here, before any connection is opened.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		String server = DEFAULT_SERVER;

		// porta (com os dois pontos) usada no cabecalho Host
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// Keeps everything from the first colon on, so "srv:8080" gives ":8080" and a Host of
			// "localhost:8080"; with no colon, or a colon at index 0, porta stays empty.
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// conecta ao proxy (apontado pela url)

			connection.setDoOutput(true);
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
					+ "\t\t\t   <MONITORSEFAZEX xmlns='http://" + PROXY_NFE
					+ "/nfesbra.apw'>\r\n"
					+ "\t\t\t\t <USERTOKEN>"
					+ escaparXml(USERTOKEN)
					+ "</USERTOKEN>\r\n"
					+ "\t\t\t\t <ID_ENT>"
					+ escaparXml(ID_ENT)
					+ "</ID_ENT>\r\n"
					+ "\t\t\t   </MONITORSEFAZEX>\r\n"
					+ "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";
			wout.write(xml);
			wout.flush();
			// Closing the writer ends the request body; only after that does getInputStream send
			// the request and wait, and an HTTP error status makes it throw into the outer catch.
			wout.close();
			InputStreamReader inStr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					// Appends just the c characters read this pass, so stale buffer contents never
					// leak in; -1 marks end of stream.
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
		// Ampersand goes first so the entities added later are not escaped twice: "a<b&c" becomes
		// "a&lt;b&amp;c".
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
