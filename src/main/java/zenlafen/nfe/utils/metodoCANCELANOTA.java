/*
 * Sends one NF-e cancellation to the CANCELANOTAS operation of nfesbra.apw on the PROXY_NFE host
 * and returns the raw SOAP reply. getCANCELANOTA maps "null" texts to empty strings, wraps the
 * value after each Id= in quotes, escapes every field into a fixed envelope, posts it and reads
 * the response into one string.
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

public class metodoCANCELANOTA 
{
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	/**
	 * Built once at class load from PROXY_NFE; the same host also becomes the namespace of the
	 * CANCELANOTAS element in the body.
	 */
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfesbra.apw/CANCELANOTAS";
	public String getCANCELANOTA (String USERTOKEN,String ID_ENT,String ID,String XML)
	{
		String saida = "";
	  	String chave = "null";
	  	String porta = "";
		// Compares with the text "null" only; a null argument throws NullPointerException before
		// any request is made.
		if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
		if (ID_ENT.equals(chave)) { ID_ENT = ""; }
		if (ID.equals(chave)) { ID = ""; }
		if (XML.equals(chave)) { XML = ""; }
		// Puts a quote after every Id= and one closing quote at the end: "Id=ABC" becomes
		// Id="ABC", which escapeXml then sends as Id=&quot;ABC&quot;. An empty XML ends up as a
		// lone quote.
		XML = XML.replaceAll("Id=","Id=\"");
		XML = XML + "\"";
		String server = DEFAULT_SERVER;
		// For PROXY_NFE "srv:8080" porta becomes ":8080" and the Host header "localhost:8080";
		// without a colon it is "localhost".
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length() ;
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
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
				// Every caller value goes through escapeXml, so quotes and angle brackets in XML
				// arrive as entities.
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
							 "\t\t\t\t\t\t <XML>" + escapeXml(XML) + "</XML>\r\n"+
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
					// Concatenates 2048-character chunks until end of stream; a read error goes on to the outer catch.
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
	 * Entity-escapes &, <, >, " and ' in one pass; null is returned unchanged.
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
