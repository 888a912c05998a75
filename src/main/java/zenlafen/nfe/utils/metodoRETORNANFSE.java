/*
 * Sends RETORNANFSE to nfse001.apw on the PROXY_NFE host and returns the raw SOAP reply. The
 * endpoint and action are fixed at class load from PROXY_NFE. getRETORNANOTASNX turns "null"
 * arguments into empty strings, wraps the single ID inside NFSEID/NOTAS/NFSESID1 in the body,
 * posts the request and concatenates the response text.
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

public class metodoRETORNANFSE {
	static getEnv proxynfe = new getEnv();

	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfse001.apw";

	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfse001.apw/RETORNANFSE";

	public String getRETORNANOTASNX(String USERTOKEN, String ID_ENT, String ID, String DIASPARAEXCLUSAO) {

		String saida = "";
		String chave = "null";
		String porta = "";
		
		// Each argument is tested with equals, so passing a real null throws NullPointerException
		// before any request is made.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (ID.equals(chave)) {
			ID = "";
		}
		if (DIASPARAEXCLUSAO.equals(chave)) {
			DIASPARAEXCLUSAO = "";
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

			// The envelope carries only one note ID, nested as NFSEID, NOTAS, NFSESID1, ID.
			// DIASPARAEXCLUSAO is sent as the given text after escaping.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
			+ "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
			+ "<soapenv:Body>\r\n"
			+ "   <RETORNANFSE xmlns='http://"+PROXY_NFE+"/nfse001.apw'>\r\n"
			+ "\t<USERTOKEN>"+escapeXml(USERTOKEN)+"</USERTOKEN>\r\n"
			+ "\t<ID_ENT>"+escapeXml(ID_ENT)+"</ID_ENT>\r\n"
			+ "   <NFSEID><NOTAS>\r\n" 
			+ "\t   <NFSESID1><ID>"+escapeXml(ID)+"</ID></NFSESID1>\r\n"
			+ "   </NOTAS></NFSEID>\r\n"
			+ "\t<DIASPARAEXCLUSAO>"+escapeXml(DIASPARAEXCLUSAO)+"</DIASPARAEXCLUSAO>\r\n"
					+ "  </RETORNANFSE>\r\n" 
					+ "</soapenv:Body>\r\n"
					+ "</soapenv:Envelope>\r\n";
			
			
			wout.write(xml);
			wout.flush();
			wout.close();

			// No charset is passed, so the reply is decoded with the platform default charset
			// rather than UTF-8.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
			int  c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

					// read fills at most 2048 chars per call and c is the count actually read, so
					// copyValueOf takes only the filled part of the buffer.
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
	 * Escapes &, <, >, " and ' one character at a time, so a value such as "x>1" is sent as
	 * "x&gt;1".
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
