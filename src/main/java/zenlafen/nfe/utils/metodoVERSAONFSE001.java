/*
 * Calls the VERSAONFSE001 SOAP operation at nfse001.apw on the PROXY_NFE host with a user token
 * and CODMUN, and returns the raw SOAP reply. getVERSAONFSE001 normalises both inputs and derives
 * the Host header port. It then follows the same order as the other request classes: connect,
 * write the envelope, close the writer, read the reply. The endpoint strings are built once, at
 * class load.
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

public class metodoVERSAONFSE001 {

	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfse001.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfse001.apw/VERSAONFSE001";

	public String getVERSAONFSE001(String USERTOKEN, String CODMUN) {

		String saida = "";
		String chave = "null";
		String porta = "";

		// Only the text "null" is mapped to empty. A null reference throws NullPointerException
		// here, before the try, so the caller receives it.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (CODMUN.equals(chave)) {
			CODMUN = "";
		}

		String server = DEFAULT_SERVER;
		// port part of PROXY_NFE, colon included, used in the Host header
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// For example, PROXY_NFE "srv:8080" yields porta ":8080" and the Host header
			// "localhost:8080". Without a colon, Host is "localhost".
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
			// The request goes to nfse001.apw, and the element's default namespace names the same
			// service. Both parameters are escaped, so '&' or '<' in them cannot break the
			// envelope.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n" + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" + "\t\t\t<soapenv:Body>\r\n"
					+ "\t\t\t   <VERSAONFSE001 xmlns='http://" + PROXY_NFE + "/nfse001.apw'>\r\n" + "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n" + "\t\t\t\t<CODMUN>" + escapeXml(CODMUN) + "</CODMUN>\r\n" + "\t\t\t   </VERSAONFSE001>\r\n" + "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";

			// Writing and closing must finish before getInputStream sends the request and opens
			// the reply.
			wout.write(xml);
			wout.flush();
			wout.close();
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int tamanho = 2048;
			char[] buffer = new char[tamanho];

			int c;
				// The reply is gathered in chunks of up to 2048 chars; a read error goes on to the outer catch.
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
	 * & is replaced before the other characters, so the entities produced later keep their single
	 * &. A null input returns null.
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
