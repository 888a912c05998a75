/*
 * Issues the CFGVERSAONSE SOAP call to spedcfgnfe.apw on the host named by PROXY_NFE and hands
 * back the reply as one string. The method normalizes its three inputs and derives the Host header
 * port from PROXY_NFE. It opens a POST connection, writes an envelope with values escaped by
 * textoXml, and appends the response in chunks. Because PROXY_NFE is read during class
 * initialization, a change to it needs a new JVM to take effect.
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

public class metodoCFGVERSAONSE {

	
	static getEnv proxynfe = new getEnv();
	/**
	 * Declared before DEFAULT_SERVER and SOAP_ACTION on purpose: they are built from it during the
	 * same top-to-bottom static initialization.
	 */
	static String PROXY_NFE =proxynfe.pegarVariavel("PROXY_NFE");


	
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGVERSAONSE";


	/**
	 * Returns the response body; a null argument throws
	 * NullPointerException before any network call.
	 */
	public String getCFGVERSAONSE(String USERTOKEN, String ID_ENT, String VERSAO) {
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
			// Example: "proxy:8080" has the colon at 5 and length 10, so porta is ":8080".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {
			
			URL u = new URL(server);

			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// These calls are only legal before the connection opens, which getOutputStream does.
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

					"\t\t\t   <CFGVERSAONSE xmlns='http://" + PROXY_NFE + "/spedcfgnfe.apw'>\r\n" +

					"\t\t\t\t<USERTOKEN>" + textoXml(USERTOKEN) + "</USERTOKEN>\r\n" +
					"\t\t\t\t<ID_ENT>" + textoXml(ID_ENT) + "</ID_ENT>\r\n" +
					"\t\t\t\t<VERSAO>" + textoXml(VERSAO) + "</VERSAO>\r\n" +

					"\t\t\t   </CFGVERSAONSE>\r\n" +

					"\t\t\t</soapenv:Body>\r\n" +

					"\t\t </soapenv:Envelope>\r\n";



			wout.write(xml);
			wout.flush();
			// Flushing and closing completes the body so the server can answer.
			wout.close();

			
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
			
			int tamanho = 2048;
			char[] buffer = new char[tamanho]; 
			int c;
			
			try { 
				// Up to 2048 chars per read; c is the actual count, so the buffer tail from an
				// earlier read is never appended.
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					saida += String.copyValueOf(buffer, 0, c);
				}
				in.close();
			} catch (Exception e2) {
				throw e2;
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
	 * Maps &, <, >, " and ' to entities so values such as "a>b" stay text ("a&gt;b") inside their
	 * element.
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
