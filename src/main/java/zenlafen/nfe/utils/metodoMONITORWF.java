/*
 * Posts the MONITORWF SOAP operation to the nfeebra.apw endpoint at the address in PROXY_NFE and
 * returns the reply as raw text. The endpoint and SOAPAction are built from PROXY_NFE once when
 * the class loads. getMONITORWF clears "null" arguments, escapes them into the envelope, sends it,
 * and reads the whole response before returning.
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

public class metodoMONITORWF {


	/**
	 * These initializers run top to bottom; PROXY_NFE must be set before the two URLs that
	 * concatenate it.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe
			.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE
			+ "/nfeebra.apw"; 
	public static final String SOAP_ACTION = "http://" + PROXY_NFE
			+ "/nfeebra.apw/MONITORWF";

	
	public String getMONITORWF(String USERTOKEN, String ID_ENT) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// equals on a null argument throws NullPointerException; only the string "null" is
		// replaced by an empty value.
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
			// From the first colon to the end: "srv:8080" gives ":8080", making the Host header
			// "localhost:8080".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		// Protocolo de Comunicacao

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// conecta ao proxy (apontado pela url)

			connection.setDoOutput(true);
			// Output was enabled above, which getOutputStream requires; input enables reading the
			// reply.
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
					+ "\t\t\t   <MONITORWF xmlns='http://" + PROXY_NFE
					+ "/nfeebra.apw'>\r\n"
					+ "\t\t\t\t<USERTOKEN>"
					+ escaparXml(USERTOKEN)
					+ "</USERTOKEN>\r\n"
					+ "\t\t\t\t<ID_ENT>"
					+ escaparXml(ID_ENT)
					+ "</ID_ENT>\r\n"
					+ "\t\t\t   </MONITORWF>\r\n"
					+ "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";
			wout.write(xml);
			wout.flush();
			// The request goes out only after the body is closed and getInputStream is called; an
			// HTTP error status throws there.
			wout.close();
			InputStreamReader inStr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					// Appends only the c characters actually read; a read error goes on to the outer catch.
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
		// "&" is escaped first so the entities added by the later replacements are not escaped
		// again.
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
