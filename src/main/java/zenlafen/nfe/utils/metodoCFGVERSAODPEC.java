/*
 * Calls the CFGVERSAODPEC operation of spedcfgnfe.apw through a hand-built SOAP envelope sent by
 * HTTP POST and returns whatever text the server sends back. The target host, the SOAPAction and
 * the element namespace all come from PROXY_NFE, read once when the class loads. getCFGVERSAODPEC
 * prepares the three values, sets headers, writes the body, then drains the response; textoXml
 * escapes each value first.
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

public class metodoCFGVERSAODPEC {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Static initializers run in source order, so this must precede the two URL constants that
	 * concatenate it.
	 */
	static String PROXY_NFE =proxynfe.pegarVariavel("PROXY_NFE");
	
	
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGVERSAODPEC";

	

	/**
	 * Equals is called on every argument before the try, so none may be null.
	 */
	public String getCFGVERSAODPEC(String USERTOKEN, String ID_ENT, String VERSAO) {
		String saida = "";
		String chave = "null";
		String porta = "";
		
		// the literal text "null" is sent as an empty value
		if (USERTOKEN.equals(chave)) {
			// The literal "null" becomes an empty element, e.g. <VERSAO></VERSAO>, not the four
			// letters.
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
			// Everything from the first colon to the end is kept, e.g. "proxy:8080" gives ":8080"
			// for the Host header.
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// Output must be enabled and headers set before getOutputStream connects; later
			// changes throw IllegalStateException.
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

			"\t\t\t   <CFGVERSAODPEC xmlns='http://" + PROXY_NFE + "/spedcfgnfe.apw'>\r\n" +

			"\t\t\t\t<USERTOKEN>" + textoXml(USERTOKEN) + "</USERTOKEN>\r\n" +
			"\t\t\t\t<ID_ENT>" + textoXml(ID_ENT) + "</ID_ENT>\r\n" +
			"\t\t\t\t<VERSAO>" + textoXml(VERSAO) + "</VERSAO>\r\n" +

			"\t\t\t   </CFGVERSAODPEC>\r\n" +

			"\t\t\t</soapenv:Body>\r\n" +

			"\t\t </soapenv:Envelope>\r\n";



			wout.write(xml);
			wout.flush();
			// The body must be closed before getInputStream, which sends the request and waits for
			// the status.
			wout.close();

			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
	
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
			
			int c;
			
			// Stops at -1; a read error goes on to the outer catch.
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
	 * Entity-escapes XML specials; e.g. "'x'" becomes "&apos;x&apos;".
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
