/*
 * Requests RETORNANFSERVICOS from nfesbra.apw on the PROXY_NFE host and returns the reply as one
 * string. PROXY_NFE, DEFAULT_SERVER and SOAP_ACTION are set once at class load, in declaration
 * order. getRETORNANFSERVICOS clears "null" arguments and builds a single-line envelope that wraps
 * one ID under NFEID/NOTAS/NFESID2. It sends the envelope, then passes each received chunk through
 * a byte round trip before appending it.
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

public class metodoRETORNANFSERVICOS {
	
	static getEnv proxynfe = new getEnv();
	
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";

	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfesbra.apw/RETORNANFSERVICOS";

	
	public String getRETORNANFSERVICOS(String USERTOKEN, String ID_ENT, String ID, String DIASPARAEXCLUSAO) {

		String saida = "";
		String chave = "null";
		String porta = "";
		
		// A null argument fails on equals with NullPointerException outside the try, so it does
		// not reach the catch below.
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
			Writer wout = new OutputStreamWriter(out, "ISO-8859-1");

			// The envelope is built without line breaks. Each value goes through escapeXml, and a
			// null value appears as the text null.
			String xml = "<?xml version='1.0' encoding='ISO-8859-1'?>"
			+ "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
			+ "<soapenv:Body>"
			+ "<RETORNANFSERVICOS xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>"
			+ "<USERTOKEN>"+escapeXml(USERTOKEN)+"</USERTOKEN>"
			+ "<ID_ENT>"+escapeXml(ID_ENT)+"</ID_ENT>"
			+ "<NFEID><NOTAS>" 		
			+ "<NFESID2><ID>"+escapeXml(ID)+"</ID></NFESID2>"
			+ "</NOTAS></NFEID>"
			+ "<DIASPARAEXCLUSAO>" + escapeXml(DIASPARAEXCLUSAO) + "</DIASPARAEXCLUSAO>"
			+ "</RETORNANFSERVICOS>"
			+ "</soapenv:Body>" 
			+ "</soapenv:Envelope>";

			wout.write(xml);
			wout.flush();
			wout.close();

			// The reply is decoded here with the platform default charset, which is the same
			// charset getBytes uses in the loop below.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
			int  c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
			String linha = "";

					while ((c=in.read(buffer, 0, buffer.length)) != -1){
						// Only the first c chars of the buffer are real data for this pass, since
						// read may fill fewer than 2048.
						linha = String.copyValueOf(buffer, 0, c);
						// re-decodes the chunk's default-charset bytes as UTF-8
						linha = new String(linha.getBytes(), "UTF-8");
						// Each chunk is appended to saida by concatenation; a read error goes on to the outer catch.
						saida = saida + linha;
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
	 * Builds a new string with &, <, >, " and ' replaced by entities, so "it's" becomes
	 * "it&apos;s". Null is returned as is.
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
