/*
 * Posts one note to the VALIDANFE SOAP operation of nfeebra.apw on the PROXY_NFE host and returns
 * the reply as raw text. getVALIDANFE normalises its four inputs and derives the Host header port.
 * It then writes an envelope carrying the token, entity, note ID and XML, and reads the response
 * to its end. Unlike the SCHEMAX request, the note XML travels as escaped text, not Base64. The
 * endpoint strings are fixed when the class loads.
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

public class metodoVALIDANFE {

	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfeebra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfeebra.apw/VALIDANFE";

	public String getVALIDANFE(String USERTOKEN
			, String ID_ENT
			, String ID
			, String XML) {

		String saida = "";
		String chave = "null";
		String porta = "";

		// Any argument equal to the text "null" is sent as empty. A null reference fails here with
		// NullPointerException outside the try, so it reaches the caller.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (ID.equals(chave)) {
			ID = "";
		}
		if (XML.equals(chave)) {
			XML = "";
		}

		String server = DEFAULT_SERVER;
		// port part of PROXY_NFE, colon included, used in the Host header
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// For example, PROXY_NFE "srv:8080" gives porta ":8080" and the Host header
			// "localhost:8080".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {
			URL u = new URL(server);
			URLConnection uc;
			uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost" + porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");
			// The VALIDANFE element's namespace is built from PROXY_NFE, so it follows the
			// configured host. XML is escaped, so markup in the note arrives as character data; a
			// '<', for example, is sent as "&lt;".
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n" + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" + "\t\t\t<soapenv:Body>\r\n"
					+ "\t\t\t   <VALIDANFE xmlns='http://" + PROXY_NFE + "/nfeebra.apw'>\r\n" + "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n" + "\t\t\t\t<ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"
					+ "\t\t\t\t   <NFE>\r\n" + "\t\t\t\t      <NOTAS>\r\n" + "\t\t\t\t\t     <NFES>\r\n" + "               \t\t    <ID>" + escapeXml(ID) + "</ID>\r\n"
					+ "                     \t\t<XML>" + escapeXml(XML) + "</XML>\r\n" + "\t\t\t\t\t\t </NFES>\r\n" + "\t\t\t\t\t  </NOTAS>\r\n" + "\t\t\t\t   </NFE>\r\n"
					+ "\t\t\t   </VALIDANFE>\r\n" + "\t\t\t</soapenv:Body>\r\n" + "\t\t </soapenv:Envelope>\r\n";
			// The writer must be closed before getInputStream, which is the call that sends the
			// request and waits for the reply.
			wout.write(xml);
			wout.flush();
			wout.close();
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int tamanho = 2048;
			char[] buffer = new char[tamanho];

			int c;
				// A read failure goes on to the outer catch.
				while ((c = in.read(buffer, 0, tamanho)) != -1) {

					saida = saida + String.copyValueOf(buffer, 0, c);
				}
				in.close();
				return saida;
		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
	}

	/**
	 * & goes first so the entities added by the later replacements are not escaped twice. A null
	 * input returns null.
	 */
	private static String escapeXml(String valor) {
		if (valor == null) {
			return null;
		}
		return valor.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
