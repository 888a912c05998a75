/*
 * Posts a RETORNANFESTATUS SOAP request to nfesbra.apw on the PROXY_NFE host and returns the
 * service's reply text unparsed. PROXY_NFE is read once when the class loads, and DEFAULT_SERVER
 * and SOAP_ACTION are derived from it, so they stay fixed for the life of the JVM.
 * getRETORNANFESTATUS blanks "null" arguments, builds a CRLF-formatted envelope with escaped
 * values, writes it and collects the response.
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

public class metodoRETORNANFESTATUS {
	static getEnv proxynfe = new getEnv();
	
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";

	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfesbra.apw/RETORNANFESTATUS";

	
	public String getRETORNANFESTATUS(String USERTOKEN, String ID_ENT, String IDINICIAL, String IDFINAL) {

		String saida = "";
		String chave = "null";
		String porta = "";
		
		// All four arguments must be non-null because equals is called on each. The literal string
		// "null" is turned into an empty element value.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (IDINICIAL.equals(chave)) {
			IDINICIAL = "";
		}
		if (IDFINAL.equals(chave)) {
			IDFINAL = "";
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
			// The writer encodes the body as UTF-8.
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			// Values pass through escapeXml so that characters such as & or < in a token cannot
			// break the envelope's markup.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://"+PROXY_NFE+"/nfesbra.apw\">\r\n"
			+ "<soapenv:Body>\r\n"
			+ "   <nfs:RETORNANFESTATUS>\r\n"
			+ "\t<nfs:USERTOKEN>"+escapeXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n"
			+ "\t<nfs:ID_ENT>"+escapeXml(ID_ENT)+"</nfs:ID_ENT>\r\n"
			+ "\t<nfs:IDINICIAL>"+escapeXml(IDINICIAL)+"</nfs:IDINICIAL>\r\n"
			+ "\t<nfs:IDFINAL>"+escapeXml(IDFINAL)+"</nfs:IDFINAL>\r\n"
			+ "   </nfs:RETORNANFESTATUS>\r\n"
			+ "</soapenv:Body>\r\n" + "</soapenv:Envelope>\r\n";
			
			wout.write(xml);
			wout.flush();
			wout.close();

			InputStreamReader inStr = new InputStreamReader(connection.getInputStream(), "UTF-8");
			BufferedReader in = new BufferedReader(inStr);
			int  c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

				// Chunks of up to 2048 chars are appended until read returns -1; a read error goes on to the outer catch.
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
	 * Uses the same entity mapping as the other request classes: &, <, >, double quote and single
	 * quote each become their XML entity, and null stays null.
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
