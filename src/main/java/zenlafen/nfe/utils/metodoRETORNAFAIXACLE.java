/*
 * Sends one RETORNAFAIXA SOAP call to the wscle.apw service on the host held in PROXY_NFE and
 * returns the raw reply XML as a string. The static fields read PROXY_NFE once when the class
 * loads and build the endpoint and SOAPAction from it, so their declaration order matters.
 * getRETORNAFAIXACLE clears arguments that say "null", builds the envelope with escapeXml applied
 * to each value, posts it and reads the whole reply.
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

public class metodoRETORNAFAIXACLE {

	static getEnv proxynfe = new getEnv();

	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/wscle.apw";

	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/wscle.apw/RETORNAFAIXA";

	public static int size = 1024;

	public static int cabRodapXml = 396;

	public String getRETORNAFAIXACLE(String USERTOKEN, String ID_ENT, String ID_INI, String ID_FIN) {
		String saida = "";
		String chave = "null";
		String porta = "";

		// Only the literal text "null" is cleared to empty. A real null argument makes equals
		// throw NullPointerException before the try, and ID_ENT is not checked at all.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		
		if (ID_INI.equals(chave)) {
			ID_INI = "";
		}
		
		if (ID_FIN.equals(chave)) {
			ID_FIN = "";
		}

		String server = DEFAULT_SERVER;

		// keeps the ":port" part of PROXY_NFE for the Host header
		if (PROXY_NFE.indexOf(":")>0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// For PROXY_NFE "srv:8080", abrePorta is 3 and porta becomes ":8080", which gives the
			// Host header "localhost:8080". With no colon, or a colon at index 0, porta stays
			// empty.
			porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
		}

		ReadFileIntoByteArray byelist = new ReadFileIntoByteArray();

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
			connection.setRequestProperty("Host", "localhost"+porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");
	
			// A null ID_ENT comes back null from escapeXml, and concatenation writes the text
			// "null" into the element.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>"
					+ "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='http://" + PROXY_NFE + "/wscle.apw'>"
					+ "<soapenv:Header/>"
					+ "<soapenv:Body>" 
					+ "<ns:RETORNAFAIXA>"
					+ "<ns:USERTOKEN>" + escapeXml(USERTOKEN) + "</ns:USERTOKEN>"
					+ "<ns:ID_ENT>" + escapeXml(ID_ENT) + "</ns:ID_ENT>" 
					+ "<ns:ID_INI>"+ escapeXml(ID_INI) +"</ns:ID_INI>" 
					+ "<ns:ID_FIN>"+ escapeXml(ID_FIN) +"</ns:ID_FIN>" 
					+ "</ns:RETORNAFAIXA>"
					+ "</soapenv:Body>" 
					+ "</soapenv:Envelope>";

			
			wout.write(xml);
			wout.flush();
			wout.close();
			
			// The reply is decoded as UTF-8 and gathered in chunks of up to 2048 chars. A read
			// error stops the loop quietly and keeps whatever text was already appended.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream(), "UTF-8");
			BufferedReader in = new BufferedReader(inStr);
			int  c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

						while ((c=in.read(buffer, 0, buffer.length)) != -1){
							saida = saida + String.copyValueOf(buffer, 0, c);
						}in.close();
										

		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
		return saida;
	}

	/**
	 * Replaces the five XML special characters with entities, so "a<b" becomes "a&lt;b". Other
	 * characters pass through unchanged, and null returns null.
	 */
	private static String escapeXml(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for (char ch : valor.toCharArray()) {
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
