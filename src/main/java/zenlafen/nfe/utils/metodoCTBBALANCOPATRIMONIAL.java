/*
 * Posts a CTBBALANCOPATRIMONIAL SOAP request to the spedctbdemonstracoescontabeis.apw service on
 * the PROXY_NFE host and returns the raw reply text. The endpoint and SOAPAction are fixed once
 * when the class loads. The method clears arguments holding the text null, derives a port for the
 * Host header, and writes a mostly fixed envelope. It then reads the response in chunks. A
 * connection, write or read failure prints a notice and throws to the caller.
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

public class metodoCTBBALANCOPATRIMONIAL {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Set at class load and used by both URL constants, which is why it is declared above them.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedctbdemonstracoescontabeis.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/spedctbdemonstracoescontabeis.apw/CTBBALANCOPATRIMONIAL";
	
	// Escape XML special characters in values placed inside the SOAP body
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		// & is replaced before the other characters, so a<b&c becomes a&lt;b&amp;c rather than
		// double-escaping the new entities.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	public String getCTBBALANCOPATRIMONIAL(String USERTOKEN,String ID_ENT) {
		
		String saida = "",chave = "null";
		String porta = "";
		
		// A real null USERTOKEN or ID_ENT throws NullPointerException here, before any connection
		// is opened.
		if ( USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if ( ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		
		String server = DEFAULT_SERVER;
		
        int tamanhoEnd ,abrePorta;
        
    	// porta includes the colon: host:8080 gives :8080 and a Host header of localhost:8080.
    	// Without a colon, or with one at index 0, the header is localhost.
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

			// USERTOKEN is the only caller value placed in the body. The DEMONSTRATIVO block holds
			// fixed text: a DEMONSTRACAO with two SPED_CTBLCTODODEMONSTRATIVO entries of five
			// fields each, followed by DTFIM, DTINI, ID_ENT, ORDEM and TEXTO. Every one of these
			// holds a type name such as STRING, INTEGER, FLOAT or DATE.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n" +
					  "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
					  "\t\t\t<soapenv:Body>\r\n"+ 
					  "\t\t\t   <CTBBALANCOPATRIMONIAL xmlns='http://"+PROXY_NFE+"/spedctbdemonstracoescontabeis.apw'>\r\n"+
					  "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
					  "\t\t\t\t<DEMONSTRATIVO>\r\n"+
					  
					  "\t\t\t\t   <DEMONSTRACAO>\r\n"+
					  "\t\t\t\t\t  <SPED_CTBLCTODODEMONSTRATIVO>\r\n"+
					  "\t\t\t\t\t\t <COD_CTA_AGL>STRING</COD_CTA_AGL>\r\n"+
					  "\t\t\t\t\t\t <DESCRICAO>STRING</DESCRICAO>\r\n"+
					  "\t\t\t\t\t\t <IND_VALOR>STRING</IND_VALOR>\r\n"+
					  "\t\t\t\t\t\t <NIVEL_CTA_AGL>INTEGER</NIVEL_CTA_AGL>\r\n"+
					  "\t\t\t\t\t\t <VALOR>FLOAT</VALOR>\r\n"+
					  "\t\t\t\t\t  </SPED_CTBLCTODODEMONSTRATIVO>\r\n"+
					  "\t\t\t\t\t  <SPED_CTBLCTODODEMONSTRATIVO>\r\n"+
					  "\t\t\t\t\t\t <COD_CTA_AGL>STRING</COD_CTA_AGL>\r\n"+
					  "\t\t\t\t\t\t <DESCRICAO>STRING</DESCRICAO>\r\n"+
					  "\t\t\t\t\t\t <IND_VALOR>STRING</IND_VALOR>\r\n"+
					  "\t\t\t\t\t\t <NIVEL_CTA_AGL>INTEGER</NIVEL_CTA_AGL>\r\n"+
					  "\t\t\t\t\t\t <VALOR>FLOAT</VALOR>\r\n"+
					  "\t\t\t\t\t  </SPED_CTBLCTODODEMONSTRATIVO>\r\n"+
					  "\t\t\t\t   </DEMONSTRACAO>\r\n"+
					  
					  "\t\t\t\t   <DTFIM>DATE</DTFIM>\r\n"+
					  "\t\t\t\t   <DTINI>DATE</DTINI>\r\n"+
					  "\t\t\t\t   <ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+
					  "\t\t\t\t   <ORDEM>INTEGER</ORDEM>\r\n"+
					  "\t\t\t\t   <TEXTO>STRING</TEXTO>\r\n"+
					  "\t\t\t\t</DEMONSTRATIVO>\r\n"+
					  "\t\t\t   </CTBBALANCOPATRIMONIAL>\r\n"+
					  "\t\t\t</soapenv:Body>\r\n"+ 
					  "\t\t </soapenv:Envelope>\r\n";
	  		// The writer encodes as UTF-8, and flush then close pushes
	  		// the body before the response is requested.
	  		wout.write(xml);
	        
			wout.flush();
			wout.close();

			// Read the Response
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());				
			BufferedReader in = new BufferedReader( inStr);

			// The response is appended in pieces of up to 2048 chars, using c so that stale buffer
			// contents past the last read are never included.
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
