/*
 * Calls the MONITORTEMPO SOAP operation at the address in PROXY_NFE, passing a user token, entity
 * id and INTERVALO, and returns the response body as text. The URL and SOAPAction come from static
 * fields built once at class load. getMONITORTEMPO maps the text "null" to empty strings, escapes
 * all three values into the envelope, posts it, and reads the reply in fixed-size chunks.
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

public class metodoMONITORTEMPO {

	/**
	 * Declaration order here is required: the two URL constants concatenate PROXY_NFE, which must
	 * already be set.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe
			.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE
			+ "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE
			+ "/nfesbra.apw/MONITORTEMPO";
                                             

	public String getMONITORTEMPO(String USERTOKEN, String ID_ENT,
			String INTERVALO) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// Every argument must be non-null, since equals is called on it; only the literal "null"
		// is cleared.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (INTERVALO.equals(chave)) {
			// INTERVALO is sent as given, with no check that it holds a number or any particular
			// format.
			INTERVALO = "";
		}

		String server = DEFAULT_SERVER; // URL para o servidor

		// porta (com os dois pontos) usada no cabecalho Host
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// A PROXY_NFE such as "srv:9090" gives porta ":9090"; without a colon the Host header
			// is plain "localhost".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		// Protocolo de Comunicacao

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// conecta ao proxy (apontado pela url)

			connection.setDoOutput(true);
			// setDoOutput(true) above must precede getOutputStream; setDoInput(true) enables
			// reading the reply.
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
					+ "\t\t\t   <MONITORTEMPO xmlns='http://" + PROXY_NFE
					+ "/nfesbra.apw'>\r\n" + "\t\t\t\t<USERTOKEN>"
					+ escaparXml(USERTOKEN) + "</USERTOKEN>\r\n"
					+ "\t\t\t\t<ID_ENT>" + escaparXml(ID_ENT) + "</ID_ENT>\r\n"
					+ "\t\t\t\t<INTERVALO>" + escaparXml(INTERVALO) + "</INTERVALO>\r\n"
					+ "\t\t\t   </MONITORTEMPO>\r\n"
					+ "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";
			wout.write(xml);
			wout.flush();
			// The body is complete only once the writer closes; getInputStream afterwards sends it
			// and blocks for the answer, throwing on an HTTP error status.
			wout.close();
			InputStreamReader inStr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					// copyValueOf takes only the first c characters, the count this read actually
					// filled.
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
		// Escaping "&" first keeps the later entities intact: "x&y<z" becomes "x&amp;y&lt;z".
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
