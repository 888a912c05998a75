/*
 * Asks the spedcfgnfe.apw service for GETPARAMNSE for one token and entity, and returns the reply
 * text as received. The endpoint and SOAPAction are derived once from PROXY_NFE when the class
 * loads. getGETPARAMNSE replaces literal "null" arguments with empty text, escapes both into the
 * envelope and posts it, then joins the response in chunks. A failure before reading ends the
 * process.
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

/**
 * Classe que monta a chamada ao GETPARAMNSE
 * 
 */

public class metodoGETPARAMNSE
{
	
	static getEnv  proxynfe        = new getEnv();
	static String  PROXY_NFE       = proxynfe.pegarVariavel("PROXY_NFE");
	
	public final static String DEFAULT_SERVER      = "http://"+PROXY_NFE+"/spedcfgnfe.apw";
	// Constantes para criar um SOAPAction (Servico)
	public final static String SOAP_ACTION         = "http://"+PROXY_NFE+"/spedcfgnfe.apw/GETPARAMNSE";
	 
	// Escapa caracteres especiais para uso em conteudo XML
	private static String escaparXml(String valor)
	{
		// Replacing & first avoids double escaping: "x&y<z" becomes "x&amp;y&lt;z". Quotes pass
		// through unchanged.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
							
	/**
	 * Both arguments must be non-null; equals is called on them before the try, so a null
	 * propagates as NullPointerException.
	 */
	public String getGETPARAMNSE(String USERTOKEN, String ID_ENT)
	{	
		// Efetua a chamada webservice
		String saida = "";
		String chave = "null";
		String porta = "";
		
		if (USERTOKEN.equals(chave)) 
			{USERTOKEN = "";}
		if (ID_ENT.equals(chave)) 
			{ID_ENT = "";}
		
		// String a ser usada para SOAPAction
		String server = DEFAULT_SERVER;
		
		if (PROXY_NFE.indexOf(":")>0)
			{
			 int tamanhoEnd;
			 int abrePorta;
			 
			 tamanhoEnd = PROXY_NFE.length();
			 abrePorta = PROXY_NFE.indexOf(":");
			 
			 // Keeps the colon with the port, e.g. ":9090" from "servidor:9090", so
			 // "localhost"+porta is a complete host:port value.
			 porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
				
				
			}
			
		try{
			// Create the connection where we're going to send the XML.		
			URL url = new URL(server);
			URLConnection urlConnection = url.openConnection();
			HttpURLConnection connection = null;
			connection = (HttpURLConnection)urlConnection;
	
			// Set the appropriate HTTP parameters.
			connection.setDoOutput(true);
		    connection.setDoInput(true);
			// setDoOutput must be true before getOutputStream below, and POST carries the envelope
			// as the request body.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost"+porta );
			connection.setRequestProperty("Pragma", "no-cache");
			
			// Everything's set up; send the XML.
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");
			
			// Montando o XML que ira para o servico
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
					   + "		 <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
					   + "			<soapenv:Body>\r\n" 
					   + "			   <GETPARAMNSE xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n"
					   + "				<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"
					   + "				<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"
					   + "			   </GETPARAMNSE>\r\n"
					   + "			</soapenv:Body>\r\n"
					   + "		 </soapenv:Envelope>\r\n";
			
			wout.write(xml);
			wout.flush();
			// Flushing and closing the writer completes the request before getInputStream asks for
			// the reply.
			wout.close();
	
			// Read the XML Reply.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
	
			int tamanho = 2048;
			char buffer[] = new char[tamanho];
			int c;
				while(((c = in.read(buffer, 0, tamanho)) != -1))
				{
					// Each pass appends exactly c characters; -1 ends the loop, and an empty reply
					// returns an empty string.
					saida = saida + String.copyValueOf(buffer, 0 , c);
				}
				in.close();
        }
		catch ( Exception e )
		 { 
		  	// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
		  	System.out.println("0");
	      System.out.println("Aplication server nao\ufffdinicializado");
	      throw new RuntimeException(e);
	      
		 }
	        return saida;
	}
	
}
