/*
 * Queries GETADMEMPRESASID on the spedadm.apw service with a token plus CNPJ, CPF, IE and UF, and
 * returns the XML reply unparsed. Both URL constants are assembled from PROXY_NFE when the class
 * initialises, and the request element's namespace is built from the same value. getGETADMEMPRESAS
 * blanks any argument equal to the text "null" and escapes all five into the envelope. It then
 * sends the envelope as a POST and reads the answer to end of stream.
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
 * Classe que monta a chamada ao GetAdmEmpresasId
 * 
 */

public class metodoGETADMEMPRESAS
{
	
	static getEnv  proxynfe        = new getEnv();
	static String  PROXY_NFE       = proxynfe.pegarVariavel("PROXY_NFE");
	
	/**
	 * Fixed at class load, so later changes to the PROXY_NFE source do not reach these constants.
	 */
	public final static String DEFAULT_SERVER      = "http://"+PROXY_NFE+"/spedadm.apw";
	// Constantes para criar um SOAPAction (Servico)
	public final static String SOAP_ACTION         = "http://"+PROXY_NFE+"/spedadm.apw/GETADMEMPRESASID";
	 
	// Escapa caracteres especiais para uso em conteudo XML
	private static String escaparXml(String valor)
	{
		// Order matters: escaping & after < or > would turn "&lt;" into "&amp;lt;".
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
							
	public String getGETADMEMPRESAS(String USERTOKEN, String CNPJ, String CPF, String IE, String UF)
	{	
		// Efetua a chamada webservice
		String saida = "";
	    String chave = "null";
		String porta = "";
		
		// All five arguments must be non-null; one holding the text "null" becomes an empty
		// element, e.g. CPF "null" sends <CPF></CPF>.
		if (USERTOKEN.equals(chave)) 
			{USERTOKEN = "";}
		if (CNPJ.equals(chave)) 
			{CNPJ = "";}
		if (CPF.equals(chave)) 
			{CPF = "";}
		if (IE.equals(chave)) 
			{IE = "";}
		if (UF.equals(chave)) 
			{UF = "";}
			
		// String a ser usada para SOAPAction
		String server = DEFAULT_SERVER;
		
		// porta stays empty when PROXY_NFE has no colon or starts with one, and the Host header is
		// then plain localhost.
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
			// SOAPAction repeats the constant built at load time; all request properties must be
			// set before getOutputStream.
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
					   + "			   <GETADMEMPRESASID xmlns='http://"+PROXY_NFE+"/spedadm.apw'>\r\n"
					   + "				<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"
					   + "				  <CNPJ>"+escaparXml(CNPJ)+"</CNPJ>\r\n"
					   + "				  <CPF>"+escaparXml(CPF)+"</CPF>\r\n"
					   + "				  <IE>"+escaparXml(IE)+"</IE>\r\n"
					   + "				  <UF>"+escaparXml(UF)+"</UF>\r\n"
					   + "			   </GETADMEMPRESASID>\r\n"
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
				// Each read returns at most 2048 characters, or -1 at end of stream; appending
				// only c characters keeps partial chunks exact.
				while(((c = in.read(buffer, 0, tamanho)) != -1))
				{
					saida = saida + String.copyValueOf(buffer, 0 , c);
				}
				in.close();
        }
		catch ( Exception e )
		 { 
		  	System.out.println("0");
	      System.out.println("Aplication server nao\ufffdinicializado");
	      // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
	      throw new RuntimeException(e);
	      
		 }
	        return saida;
	}
	
}
