/*
 * Sends one CFGVERSAO SOAP request by HTTP POST to the spedcfgnfe.apw service at the host in
 * PROXY_NFE and returns the raw reply text. getCFGVERSAO turns the text "null" into empty values
 * and takes the port from PROXY_NFE for the Host header. It then writes an envelope whose fields
 * pass through textoXml and reads the whole response. The static fields are set once, in textual
 * order, when the class loads, so every URL below is fixed from then on.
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

public class metodoCFGVERSAO {

	static getEnv proxynfe = new getEnv();
	/**
	 * Must stay above DEFAULT_SERVER and SOAP_ACTION: static fields initialize top to bottom, and
	 * those concatenations read this value.
	 */
	static String PROXY_NFE =proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGVERSAO";

	/**
	 * Arguments must not be null: equals runs before the try, so a null throws
	 * NullPointerException to the caller.
	 */
	public String getCFGVERSAO(String USERTOKEN, String ID_ENT, String VERSAO) {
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
			// For PROXY_NFE "proxy:8080", abrePorta is 5 and porta becomes ":8080", giving Host
			// "localhost:8080"; with no colon after position 0, porta stays empty and Host is
			// plain "localhost".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {

			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// Every request setting has to come before getOutputStream, which opens the
			// connection; changing headers after that throws IllegalStateException.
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

			String xml = "" +

			"<?xml version='1.0' encoding='UTF-8'?>\r\n" +

			"\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +

			"\t\t\t<soapenv:Body>\r\n" +

			"\t\t\t   <CFGVERSAO xmlns='http://" + PROXY_NFE + "/spedcfgnfe.apw'>\r\n" +

			"\t\t\t\t<USERTOKEN>" + textoXml(USERTOKEN) + "</USERTOKEN>\r\n" +
			"\t\t\t\t<ID_ENT>" + textoXml(ID_ENT) + "</ID_ENT>\r\n" +
			"\t\t\t\t<VERSAO>" + textoXml(VERSAO) + "</VERSAO>\r\n" +

			"\t\t\t   </CFGVERSAO>\r\n" +

			"\t\t\t</soapenv:Body>\r\n" +

			"\t\t </soapenv:Envelope>\r\n";
			
			wout.write(xml);

			wout.flush();
			wout.close();

			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			
			BufferedReader in = new BufferedReader(inStr);
			
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
			
			int c;
			
			// A read error goes on to the outer catch.
			try { 
				while ((c = in.read(buffer, 0, tamanho))  != -1){
							saida += String.copyValueOf(buffer, 0, c);
						}
					
					in.close();
				} catch (Exception exception2) { throw exception2; } 
		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
		return saida;
	}

	/**
	 * Escapes the five XML special characters so a value cannot break the envelope, e.g. "a<b"
	 * becomes "a&lt;b"; a null becomes the text "null" through String.valueOf.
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
