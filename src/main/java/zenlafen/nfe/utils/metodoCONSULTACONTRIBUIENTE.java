/*
 * Sends a CONSULTACONTRIBUINTE SOAP request to the PROXY_NFE host and returns the raw response
 * text. The request carries a token, an entity id, a state, and the CNPJ, CPF and IE identifiers.
 * The method follows the same steps as the other request classes: clear literal null arguments,
 * derive the Host port, POST the escaped envelope, then read the reply, here decoded explicitly as
 * UTF-8. Connection, write or read failures print a message and throw to the caller.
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

public class metodoCONSULTACONTRIBUIENTE {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Resolved once when the class loads and built into both URL constants below. It therefore has
	 * to be declared before them.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfesbra.apw/CONSULTACONTRIBUINTE";
	public static int size = 1024;
	public static int cabRodapXml = 396;

	// Escape XML special characters in values placed inside the SOAP body
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		// Escaping & first keeps the later entities intact; for example Tom & "Co" becomes Tom
		// &amp; &quot;Co&quot;.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	public String getCONSULTACONTRIBUIENTE(String USERTOKEN,String ID_ENT,String UF,String CNPJ, String CPF, String IE) {
		
		String saida = "",chave = "null";
		String porta = "";
		
		// USERTOKEN, CNPJ, CPF, IE and UF are cleared when they hold the text null, and ID_ENT is
		// passed on unchanged. A real null in any checked argument throws NullPointerException
		// before the request starts.
		if ( USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if ( CNPJ.equals(chave)) {
			CNPJ = "";
		}

		if ( CPF.equals(chave)) {
			CPF = "";
		}
		
		if ( IE.equals(chave)) {
			IE = "";
		}
		
		if ( UF.equals(chave)) {
			UF = "";
		}		

		String server = DEFAULT_SERVER;
		 
        int tamanhoEnd ,abrePorta;
        
    	// porta keeps the colon, so host:8080 yields :8080 for the Host header. A value without a
    	// colon leaves the header as plain localhost.
    	if ( PROXY_NFE.indexOf(":") > 0 ) {
    		tamanhoEnd = PROXY_NFE.length();
    		abrePorta = PROXY_NFE.indexOf(":");
    		porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
    	}
    	
    	new ReadFileIntoByteArray();
    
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
			
			
			// The envelope is written on one line with no indentation and includes an empty
			// soapenv:Header. A null ID_ENT is written as the text null, since escaparXml returns
			// null and string concatenation prints it that way.
			String xml ="<?xml version='1.0' encoding='UTF-8'?>" + 
						"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='http://"+PROXY_NFE+"/nfesbra.apw'>" +
						 "<soapenv:Header/>" + 
						 "<soapenv:Body>" + 
						 	"<ns:CONSULTACONTRIBUINTE>" + 
						 		"<ns:USERTOKEN>"+escaparXml(USERTOKEN)+"</ns:USERTOKEN>" + 
						 		"<ns:ID_ENT>"+escaparXml(ID_ENT)+"</ns:ID_ENT>" + 
						 		"<ns:UF>"+escaparXml(UF)+"</ns:UF>" + 
						 		"<ns:CNPJ>"+escaparXml(CNPJ)+"</ns:CNPJ>" +
						 		"<ns:CPF>"+escaparXml(CPF)+"</ns:CPF>" +
						 		"<ns:IE>"+escaparXml(IE)+"</ns:IE>" +
						 	"</ns:CONSULTACONTRIBUINTE>" + 
						  "</soapenv:Body>"+
					   "</soapenv:Envelope>";
					 
	  		wout.write(xml);
	        
			wout.flush();
			wout.close();


			// Read the Response			
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream(),"UTF-8");
			BufferedReader in = new BufferedReader( inStr);
			
			int c ,tamanho = 2048; 
			char[] buffer = new char[tamanho] ;

			// Read errors go on to the outer catch.
				
				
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
