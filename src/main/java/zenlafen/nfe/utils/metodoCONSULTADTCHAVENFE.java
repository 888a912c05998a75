/*
 * Sends a CONSULTADTCHAVENFE SOAP request with a token, an entity id and a key to the PROXY_NFE
 * host, and returns the raw reply. The class-level constants fix the endpoint and action when the
 * class loads. The method normalizes the arguments, writes an escaped envelope, then gathers the
 * whole response. If opening, writing or reading the connection fails, it prints a notice and
 * throws to the caller.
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

public class metodoCONSULTADTCHAVENFE {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Shared by every call and set once. The constants below read it during class initialization,
	 * so its position above them matters.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfesbra.apw/CONSULTADTCHAVENFE";

	// Escape XML special characters in values placed inside the SOAP body
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		// Ampersands go first; otherwise the & inside &lt; would itself become &amp;lt;.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	public String getCONSULTADTCHAVENFE(String USERTOKEN,String ID_ENT,String NFECONSULTAPROTOCOLOID) {
		
		String saida = "",chave = "null";
		String porta = "";
		
		// Arguments equal to the string null become empty. Passing an actual null throws
		// NullPointerException outside the try.
		if ( USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if ( ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		if ( NFECONSULTAPROTOCOLOID.equals(chave)) {
			NFECONSULTAPROTOCOLOID = "";
		}
		
		String server = DEFAULT_SERVER;
		
        int tamanhoEnd ,abrePorta;
        
    	// For host:8080, substring from the colon gives :8080, so Host is localhost:8080. With no
    	// colon the header is just localhost.
    	if ( PROXY_NFE.indexOf(":") > 0 ) {
    		tamanhoEnd = PROXY_NFE.length();
    		abrePorta = PROXY_NFE.indexOf(":");
    		porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
    	}
		
    	try {
  
			// Prepare a URL connection to the server
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction",SOAP_ACTION);
			connection.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
			connection.setRequestProperty( "Accept", "application/soap+xml, application/dime, multipart/related, text/*" );
			connection.setRequestProperty( "User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host","localhost"+porta);
			connection.setRequestProperty( "Pragma", "no-cache");
			
			// Send SOAP Message to SOAP Server
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			// NFECONSULTAPROTOCOLOID is sent inside the CHVNFE element.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n" +
					  "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
					  "\t\t\t<soapenv:Body>\r\n"+ 
					  "\t\t\t   <CONSULTADTCHAVENFE xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n"+
					  "\t\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
					  "\t\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+
					 
					  "\t\t\t\t\t<CHVNFE>"+escaparXml(NFECONSULTAPROTOCOLOID)+"</CHVNFE>\r\n"+
					  "\t\t\t   </CONSULTADTCHAVENFE>\r\n"+
					  "\t\t\t</soapenv:Body>\r\n"+ 
					  "\t\t </soapenv:Envelope>\r\n";
	  		wout.write(xml);
	        
			wout.flush();
			wout.close();

			// Read the Response
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());				
			BufferedReader in = new BufferedReader( inStr);

			// Each read fills at most 2048 chars, and only the first c are appended, until read
			// returns -1 at end of stream.
			int c ,tamanho = 2048; 
			char[] buffer = new char[tamanho] ;
			
			// An exception mid-read goes on to the outer catch.
				while  ( ( c = in.read( buffer,0,tamanho)) != -1) {
					saida = saida + String.copyValueOf(buffer,0,c) ;
				}
				in.close() ;
			
			
			return saida ;

		} catch(Exception e) {
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			throw new RuntimeException(e);			
		}

   	}
	
}
