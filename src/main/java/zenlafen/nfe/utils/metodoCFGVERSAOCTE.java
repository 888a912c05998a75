/*
 * Posts a CFGVERSAOCTE SOAP request to spedcfgnfe.apw at the host in PROXY_NFE and returns the
 * reply body as text. Unlike the envelopes built from PROXY_NFE, this one has no XML declaration
 * and binds the sped prefix to a fixed namespace URI, with an empty Header element. Inputs are
 * normalized, escaped by textoXml, written, and then the whole response is read.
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

public class metodoCFGVERSAOCTE {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Read once at class load; DEFAULT_SERVER and SOAP_ACTION below depend on it being set first.
	 */
	static String PROXY_NFE =proxynfe.pegarVariavel("PROXY_NFE");

	
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGVERSAOCTE";

	
	/**
	 * A null argument fails with NullPointerException at the first equals, outside the try.
	 */
	public String getCFGVERSAOCTE(String USERTOKEN, String ID_ENT, String VERSAO) {
		String saida = "";
		String chave = "null";
		String porta = "";
		
		// the literal text "null" is sent as an empty value
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (VERSAO.equals(chave)) {
			VERSAO = "";
		}
		String server = DEFAULT_SERVER;
		
		// keeps the ":port" part of the proxy address for the Host header
		if (PROXY_NFE.indexOf(":") > 0) {
			
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// substring keeps the colon, so "proxy:443" yields ":443"; a colon at index 0 is
			// ignored by the > 0 test.
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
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

			// Only the SOAPAction header and URL come from PROXY_NFE here; the element namespace
			// is the fixed sped URI.
			String xml = "" +

			" <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://webservices.totvs.com.br/spedcfgnfe.apw\">\r\n" +
			" <soapenv:Header/>\r\n" +
			" <soapenv:Body>\r\n" +
			"  <sped:CFGVERSAOCTE>\r\n" +
			"     <sped:USERTOKEN>" + textoXml(USERTOKEN) + "</sped:USERTOKEN>\r\n" +
			"     <sped:ID_ENT>" + textoXml(ID_ENT) + "</sped:ID_ENT>\r\n" +
			"     <sped:VERSAO>" + textoXml(VERSAO) + "</sped:VERSAO>\r\n" +
			"  </sped:CFGVERSAOCTE>\r\n" +
			" </soapenv:Body>\r\n" +
			" </soapenv:Envelope>";



			wout.write(xml);
			wout.flush();
			// Closing the writer finishes the request body; the reply is only read after that.
			wout.close();

			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			int tamanho = 2048;
			char[] buffer = new char[tamanho];
			int c;
			try {
				// Each read fills at most 2048 chars and returns the count, or -1 at end of
				// stream; only the filled part is appended.
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					saida += String.copyValueOf(buffer, 0, c);
				}
				in.close();
			} catch (Exception exception2) {
				throw exception2;
			}	    
		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
			return saida;
	}

	/**
	 * Replaces &, <, >, " and ' by entities, so "R&D" becomes "R&amp;D"; other characters pass
	 * through unchanged.
	 */
	private static String textoXml(String valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		for (char ch : texto.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
