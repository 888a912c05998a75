/*
 * Sends one NF-e cancellation to CANCELANOTAS on nfesbra.apw at the PROXY_NFE host and returns the
 * raw SOAP reply. getCANCELANOTAS decides from the XML argument what to send: text without "=" is
 * read as a file path and its bytes are base64-encoded; otherwise the text itself, with Id values
 * quoted and an optional justification appended, is base64-encoded. The single-line base64 result
 * fills the XML tag of a fixed envelope.
 */
package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;


public class metodoCANCELANOTAS 
{
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfesbra.apw/CANCELANOTAS";
	/**
	 * XJUST is not mapped from "null" like the other arguments, and a null XJUST throws
	 * NullPointerException when the "=" branch checks its length.
	 */
	public String getCANCELANOTAS (String USERTOKEN,String ID_ENT,String ID,String XML,String XJUST)
	{
		String saida = "";
	  	String chave = "null";
	  	String porta = "";
		if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
		if (ID_ENT.equals(chave)) { ID_ENT = ""; }
		if (ID.equals(chave)) { ID = ""; }
		if (XML.equals(chave)) { XML = ""; }
		String server = DEFAULT_SERVER;
		// Turns "srv:8080" into porta ":8080", giving the Host header "localhost:8080"; no colon
		// leaves "localhost".
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length() ;
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}
		String XML_FILE = "";
		
			// verifica XML
		    int exiId = XML.indexOf("=");	
			// The presence of any "=" selects the branch: "C:/notas/a.xml" is read as a file,
			// while "Id=ABC" is treated as inline content.
			if (exiId < 0) {
				// sem "=": XML e o caminho do arquivo a ler
				ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
				byte[] certificateArray = null;
				try {
					// On IOException the trace is printed and an empty file is encoded.
					certificateArray = readfileintoinputarray.getBytesFromFile(new File(XML));
				} catch (IOException e) {
					e.printStackTrace();
					certificateArray = new byte[0];
				}
				XML_FILE = new BASE64Encoder().encode(certificateArray).replaceAll("\r\n", "");
				XML_FILE = XML_FILE.replaceAll("\r", "");
				XML_FILE = XML_FILE.replaceAll("\n", "");
			} 
			else {
				// The Id value is quoted whether or not an XJUST follows.
				XML = XML.replaceAll("Id=", "Id=\"") + "\"";
				// inclui xJust
				if (XJUST.length() > 0) {
					// With XML "Id=ABC", the text becomes Id="ABC" followed by the suffix holding
					// the escaped justification.
					XML = XML + " <xJust> xJust=\"" + escapeXml(XJUST) + "\"</xJust>";
				}
				
				// The text is encoded as UTF-8; encodeBuffer ends with a line break, removed with
				// the others below.
				XML = new String ((new BASE64Encoder()).encodeBuffer(XML.getBytes(StandardCharsets.UTF_8)));
				
				XML = XML.replaceAll("\r", "");
				XML = XML.replaceAll("\n", "");
				XML_FILE = XML;
			}
		
		    try 
		    {
		        URL u = new URL(server);
		        URLConnection uc = u.openConnection();
		        HttpURLConnection connection = (HttpURLConnection) uc;
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        connection.setRequestMethod("POST");
		        connection.setRequestProperty("SOAPAction",SOAP_ACTION); 
		        connection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
				connection.setRequestProperty("Accept","application/soap+xml, application/dime, multipart/related, text/*");
				connection.setRequestProperty("User-Agent","Axis/1.4");
				connection.setRequestProperty("Host","localhost"+porta);
				connection.setRequestProperty("Pragma", "no-cache");
				OutputStream out = connection.getOutputStream();
				Writer wout = new OutputStreamWriter(out, "UTF-8");

				// XML_FILE is inserted without escaping; base64 text contains no XML special
				// characters.
				String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
							 "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
							 "\t\t\t<soapenv:Body>\r\n"+
							 "\t\t\t   <CANCELANOTAS xmlns=" + "'" + "http://" + PROXY_NFE + "/nfesbra.apw" + "'" + ">\r\n"+
							 "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n"+
							 "\t\t\t\t<ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"+
							 "\t\t\t\t<NFE>\r\n"+
							 "\t\t\t\t   <NOTAS>\r\n"+
							 "\t\t\t\t\t  <NFES>\r\n"+
							 "\t\t\t\t\t\t <ID>" + escapeXml(ID) + "</ID>\r\n"+
							 "\t\t\t\t\t\t <XML>" + XML_FILE + "</XML>\r\n"+
							 "\t\t\t\t\t  </NFES>\r\n"+
							 "\t\t\t\t   </NOTAS>\r\n"+
							 "\t\t\t\t</NFE>\r\n"+
							 "\t\t\t   </CANCELANOTAS>\r\n"+
							 "\t\t\t</soapenv:Body>\r\n"+
							 "\t\t </soapenv:Envelope>\r\n";
				wout.write(xml); 
		        wout.flush();
		        wout.close();
				InputStreamReader inStr = null;
				inStr = new InputStreamReader(connection.getInputStream());
				BufferedReader in = new BufferedReader(inStr);
				
				int c;
				int tamanho = 2048;
				char[] buffer = new char[tamanho];
				// Appends the reply in 2048-character chunks; a read error goes on to the outer catch.
					while((c = in.read( buffer, 0, tamanho )) != -1) {
						saida = saida + String.copyValueOf(buffer, 0, c);
					}
					in.close();
		      }
		      catch (Exception e) {
		        // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
		        System.out.println("0");
		        System.out.println("Aplication server nao\ufffdinicializado");
		        throw new RuntimeException(e);
		      }
		  	return (saida);
		  }

	/**
	 * Escapes &, <, >, " and ' as entities in a single pass; null is returned as null.
	 */
	private static String escapeXml(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for (int i = 0; i < valor.length(); i++) {
			char ch = valor.charAt(i);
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
