/*
 * Sends the CFGAMBIENTE SOAP call to spedcfgnfe.apw on the PROXY_NFE host with a user token, an
 * entity id and an environment value, and returns the raw reply text. getCFGAMBIENTE maps "null"
 * texts to empty strings, escapes all three values into the envelope, posts it and reads the whole
 * response.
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

public class metodoCFGAMBIENTE 
{
	
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	/**
	 * Resolved at class load from PROXY_NFE; the same host also names the namespace of the
	 * CFGAMBIENTE element.
	 */
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGAMBIENTE";
	public String getCFGAMBIENTE (String USERTOKEN,String ID_ENT,String AMBIENTE)
	{
		String saida = "";
	  	String chave = "null";
	  	String porta = "";
		// Only the text "null" is blanked; a null reference throws NullPointerException before the
		// request.
		if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
		if (ID_ENT.equals(chave)) { ID_ENT = ""; }
		if (AMBIENTE.equals(chave)) { AMBIENTE = ""; }
		String server = DEFAULT_SERVER;
		// PROXY_NFE "srv:8080" yields porta ":8080", so the Host header is "localhost:8080";
		// without a colon it is plain "localhost".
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
				// AMBIENTE is sent as escaped text with no check of its value, so any string
				// reaches the server.
				String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
							 "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
							 "\t\t\t<soapenv:Body>\r\n"+
							 "\t\t\t   <CFGAMBIENTE xmlns=" + "'" + "http://" + PROXY_NFE + "/spedcfgnfe.apw" + "'" + ">\r\n"+
							 "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n"+
							 "\t\t\t\t<ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"+
							 "\t\t\t\t<AMBIENTE>" + escapeXml(AMBIENTE) + "</AMBIENTE>\r\n"+
							 "\t\t\t   </CFGAMBIENTE>\r\n"+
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
					// Accumulates 2048-character chunks until end of stream; a read error goes on to the outer catch.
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
	 * Rewrites &, <, >, " and ' as entities; "a<b" becomes "a&lt;b" and null is returned
	 * unchanged.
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
