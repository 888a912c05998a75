/*
 * Sends a CONSULTACHAVENFE SOAP request to the host named by PROXY_NFE and returns the raw
 * response text. The static fields fix the endpoint and SOAPAction once, when the class loads.
 * getCONSULTACHAVENFE clears arguments that hold the text null, escapes them into a hand-built
 * envelope, POSTs it and reads the whole reply. A connection, write or read failure throws to
 * the caller.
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

public class metodoCONSULTACHAVENFE {  
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Read once at class load and shared by every call. It must stay above the two URL constants
	 * below, because static fields initialize in declaration order.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfesbra.apw/CONSULTACHAVENFE";
	
	// Escape XML special characters in values placed inside the SOAP body
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		// & is replaced first so that the & in the entities added afterwards is not escaped again;
		// for example a<b&c becomes a&lt;b&amp;c.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	public String getCONSULTACHAVENFE(String USERTOKEN,String ID_ENT,String NFECONSULTAPROTOCOLOID) {
		
		String saida = "",chave = "null";
		String porta = "";
		
		
		// Only the four-letter text null is cleared. A real null argument throws
		// NullPointerException here, before the try block is entered.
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
        
    	// With PROXY_NFE set to host:8080 the colon is at index 4, so porta is :8080 and the Host
    	// header becomes localhost:8080. Without a colon, or with one at index 0, porta stays
    	// empty.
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

			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n" +
					  "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
					  "\t\t\t<soapenv:Body>\r\n"+ 
					  "\t\t\t   <CONSULTACHAVENFE xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n"+
					  "\t\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
					  "\t\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+
					 
					  "\t\t\t\t\t<CHVNFE>"+escaparXml(NFECONSULTAPROTOCOLOID)+"</CHVNFE>\r\n"+
					  "\t\t\t   </CONSULTACHAVENFE>\r\n"+
					  "\t\t\t</soapenv:Body>\r\n"+ 
					  "\t\t </soapenv:Envelope>\r\n";
	  		wout.write(xml);
	        
			wout.flush();
			wout.close();

			// Read the Response
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());				
			BufferedReader in = new BufferedReader( inStr);

			// The reply is collected in chunks of up to 2048 chars. c is the count actually read,
			// so only that part of the buffer is appended.
			int c ,tamanho = 2048; 
			char[] buffer = new char[tamanho] ;
			
			// A failure while reading goes on to the outer catch.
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
