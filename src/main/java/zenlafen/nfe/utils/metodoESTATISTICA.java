/*
 * Posts one ESTATISTICAS SOAP request for a token, an entity and a date range, and returns the
 * server's raw reply as text. The host comes from the PROXY_NFE lookup, which runs once when the
 * class loads and fixes both URL constants. getESTATISTICA blanks literal "null" arguments,
 * escapes each value with escaparXml and writes the envelope. It then joins the reply from
 * 2048-character chunks. A failure to connect, send or read the reply prints "0" and throws to the caller.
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
 * Metodo para Montar a chamada ao ESTATISTICAS
 * 
 */

public class metodoESTATISTICA
{
	static getEnv  proxynfe        = new getEnv();
	/**
	 * Evaluated once during class initialisation, so DEFAULT_SERVER and SOAP_ACTION keep this
	 * value even if its source changes later.
	 */
	static String  PROXY_NFE       = proxynfe.pegarVariavel("PROXY_NFE");
	public final static String DEFAULT_SERVER      = "http://"+PROXY_NFE+"/nfesbra.apw";
	
	// Constantes para criar um SOAPAction (Servico)
	public final static String SOAP_ACTION         = "http://"+PROXY_NFE+"/nfesbra.apw/ESTATISTICAS";

	// Escapa caracteres especiais para uso em conteudo XML
	private static String escaparXml(String valor)
	{
		// Ampersand goes first so the & in the entities made for < and > is not escaped twice:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Every argument must be non-null: equals is called on each outside the try, so a null reaches
	 * the caller as NullPointerException.
	 */
	public String getESTATISTICA(String USERTOKEN, String ID_ENT, String DATAINICIAL, String DATAFINAL)
	{	
		// Efetua a chamada webservice
		String saida = "";
		String chave = "null";
		String porta = "";
		
		if (USERTOKEN.equals(chave)) 
			{USERTOKEN = "";}
		if (ID_ENT.equals(chave)) 
			{ID_ENT = "";}
		if (DATAINICIAL.equals(chave)) 
			{DATAINICIAL = "";}
		if (DATAFINAL.equals(chave)) 
			{DATAFINAL = "";}
		
		// String a ser usada para SOAPAction
		String server = DEFAULT_SERVER;
		
		// A colon after the first character marks a port, and the substring keeps the colon, so
		// "servidor:8080" yields ":8080" and a Host header of "localhost:8080".
		if (PROXY_NFE.indexOf(":")>0)
		{
		 int tamanhoEnd;
		 int abrePorta;
		 
		 tamanhoEnd = PROXY_NFE.length();
		 abrePorta = PROXY_NFE.indexOf(":");
		 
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
					   + "			   <ESTATISTICAS xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n"
					   + "				<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"
					   + "				<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"
					   + "				<DATAINICIAL>"+escaparXml(DATAINICIAL)+"</DATAINICIAL>\r\n"
					   + "				<DATAFINAL>"+escaparXml(DATAFINAL)+"</DATAFINAL>\r\n"
					   + "			   </ESTATISTICAS>\r\n"
					   + "			</soapenv:Body>\r\n"
					   + "		 </soapenv:Envelope>\r\n";
			
			wout.write(xml);
			wout.flush();
			wout.close();
	
			// Read the XML Reply.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
	
			int tamanho = 2048;
			char buffer[] = new char[tamanho];
			int c;
				while(((c = in.read(buffer, 0, tamanho)) != -1))
				{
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
