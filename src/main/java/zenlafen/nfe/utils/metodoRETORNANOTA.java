/*
 * Calls RETORNANOTA on nfeebra.apw at the PROXY_NFE host with only a user token and an entity ID,
 * and returns the unparsed reply. The URL and SOAPAction are computed from PROXY_NFE once at class
 * load. getRETORNANOTA follows the same steps as the other request classes: clear "null"
 * arguments, derive the Host port, post an escaped envelope and read the reply in chunks.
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

public class metodoRETORNANOTA {

	static getEnv proxynfe = new getEnv();

	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfeebra.apw";

	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfeebra.apw/RETORNANOTA";


	public String getRETORNANOTA(String USERTOKEN, String ID_ENT) {

		String saida = "";
		String chave = "null";
		String porta = "";

		// Because equals is called on each argument, null input throws NullPointerException. Only
		// the string "null" becomes empty.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		String server = DEFAULT_SERVER;

		// keeps the ":port" part of PROXY_NFE for the Host header
		if (PROXY_NFE.indexOf(":")>0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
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
			connection.setRequestProperty("Host", "localhost"+porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			// The tabs and CRLFs only indent the body. The request carries just USERTOKEN and
			// ID_ENT, both escaped.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
					+ "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
					+ "\t\t\t<soapenv:Body>\r\n"
					+ "\t\t\t   <RETORNANOTA xmlns='http://"+PROXY_NFE+"/nfeebra.apw'>\r\n"
					+ "\t\t\t\t<USERTOKEN>"+escapeXml(USERTOKEN)+"</USERTOKEN>\r\n"
					+ "\t\t\t\t<ID_ENT>"+escapeXml(ID_ENT)+"</ID_ENT>\r\n"
					+ "\t\t\t   </RETORNANOTA>\r\n" 
					+ "\t\t\t</soapenv:Body>\r\n"
					+ "\t\t </soapenv:Envelope>\r\n";


			wout.write(xml);
			wout.flush();
			wout.close();

			// Without a charset argument, the reply is decoded with the platform default charset.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
			int  c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

				// Appends each chunk of up to 2048 chars; a read error goes on to the outer catch.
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
	 * Replaces the five XML special characters with entities, so "a&b" becomes "a&amp;b". Null is
	 * returned unchanged.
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
