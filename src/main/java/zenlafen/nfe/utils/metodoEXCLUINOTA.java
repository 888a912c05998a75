/*
 * Sends one EXCLUINOTA SOAP request to the nfeebra.apw service, naming a single note for an
 * entity, and returns the raw reply text. The server URL and SOAPAction are built once from the
 * PROXY_NFE lookup when the class loads. getEXCLUINOTA normalises the three arguments, escapes
 * them into a fixed envelope, posts it over HttpURLConnection and gathers the response. A
 * failure while connecting, sending or reading throws to the caller.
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
 * Metodo para Montar a chamada ao ExcluiNota
 * 
 */

public class metodoEXCLUINOTA
{
	static getEnv  proxynfe        = new getEnv();
	static String  PROXY_NFE       = proxynfe.pegarVariavel("PROXY_NFE");
	public final static String DEFAULT_SERVER      = "http://"+PROXY_NFE+"/nfeebra.apw";
	
	// Constantes para criar um SOAPAction (Servico)
	public final static String SOAP_ACTION         = "http://"+PROXY_NFE+"/nfeebra.apw/EXCLUINOTA";

	// Escapa caracteres especiais para uso em conteudo XML
	private static String escaparXml(String valor)
	{
		// Only &, < and > are replaced, which covers element content; a null value throws
		// NullPointerException.
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getEXCLUINOTA(String USERTOKEN, String ID_ENT, String ID_NOTA)
	{	
		// Efetua a chamada webservice
		String saida = "";
		String chave = "null";
		String porta = "";
		
		// The four-letter text "null" is sent as an empty element; a real null argument fails here
		// with NullPointerException.
		if (USERTOKEN.equals(chave))
			{USERTOKEN = "";}	
		if (ID_ENT.equals(chave)) 
			{ID_ENT = "";}
		if (ID_NOTA.equals(chave))
			{ID_NOTA = "";}
			
		// String a ser usada para SOAPAction
		String server = DEFAULT_SERVER;
		
		if (PROXY_NFE.indexOf(":")>0)
		{
		 int tamanhoEnd;
		 int abrePorta;
		 
		 tamanhoEnd = PROXY_NFE.length();
		 abrePorta = PROXY_NFE.indexOf(":");
		 
		 // porta starts at the colon and runs to the end of PROXY_NFE, so it is either empty or a
		 // string like ":8080", ready to append to "localhost".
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
			// All headers must be set before getOutputStream below opens the connection, or
			// HttpURLConnection throws IllegalStateException.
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
					   + "			   <EXCLUINOTA xmlns='http://"+PROXY_NFE+"/nfeebra.apw'>\r\n"
					   + "				<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"
					   + "				<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"
					   + "				<NFEID>\r\n"
					   + "				   <ID>\r\n"
					   + "                    <STRING>"+escaparXml(ID_NOTA)+"</STRING>\r\n"
					   + "				   </ID>\r\n"
					   + "				</NFEID>\r\n"
					   + "			   </EXCLUINOTA>\r\n"
					   + "			</soapenv:Body>\r\n"
					   + "		 </soapenv:Envelope>\r\n";
			
			// The envelope nests ID_NOTA as the single STRING under NFEID/ID, so each call names
			// one note; writing it and closing the writer completes the request body.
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
					// copyValueOf takes only the c characters just read, so a short last chunk
					// never appends stale buffer contents.
					saida = saida + String.copyValueOf(buffer, 0 , c);
				}
				in.close();
        }
		catch ( Exception e )
		 { 
		  	System.out.println("0");
	      System.out.println("Aplication server nao\ufffdinicializado");
	      throw new RuntimeException(e);
	      
		 }
	        return saida;	
	}				
}
