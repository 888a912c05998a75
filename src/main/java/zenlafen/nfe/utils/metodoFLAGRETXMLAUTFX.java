/*
 * Posts a RETORNANFESTATUS SOAP request to the nfesbra.apw service and returns the response body
 * as one string. The URL and SOAPAction come from the PROXY_NFE value fetched once at class load.
 * The body elements use the nfs prefix, which is bound to a fixed namespace URI.
 * getFLAGRETXMLAUTFX blanks literal "null" text, escapes the values it places in the envelope and
 * writes it, then reads the reply until end of stream.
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
 * Metodo para Montar a chamada ao RETORNANFESTATUS
 * 
 */

public class metodoFLAGRETXMLAUTFX
{
	static getEnv  proxynfe        = new getEnv();
	static String  PROXY_NFE       = proxynfe.pegarVariavel("PROXY_NFE");
	public final static String DEFAULT_SERVER      = "http://"+PROXY_NFE+"/nfesbra.apw";
	
	// Constantes para criar um SOAPAction (Servico)
	public final static String SOAP_ACTION         = "http://"+PROXY_NFE+"/nfesbra.apw/RETORNANFESTATUS";

	// Escapa caracteres especiais para uso em conteudo XML
	private static String escaparXml(String valor)
	{
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * USERTOKEN, ID_ENT, IDINICIAL, IDFINAL and DIASPARAEXCLUSAO must be non-null, because equals
	 * is called on each outside any try block.
	 */
	public String getFLAGRETXMLAUTFX(String USERTOKEN, String ID_ENT, String IDINICIAL, String IDFINAL, String DIASPARAEXCLUSAO,String DATADE, String DATAATE, String CNPJDESTINICIAL, String CNPJDESTFINAL, String FLAG)
	{	
		// Efetua a chamada webservice
		String saida = "";
		String chave = "null";
		String porta = "";
		
		if (USERTOKEN.equals(chave))
			{USERTOKEN = "";}
		if (ID_ENT.equals(chave))
			{ID_ENT = "";}
		if (IDINICIAL.equals(chave))
			{IDINICIAL = "";}
		if (IDFINAL.equals(chave))
			{IDFINAL = "";}
		if (DIASPARAEXCLUSAO.equals(chave))
			{DIASPARAEXCLUSAO = "";}
		if (DATADE.equals(chave)) {DATADE = "";}
		if (DATAATE.equals(chave)) {DATAATE = "";}
		if (CNPJDESTINICIAL.equals(chave)) {CNPJDESTINICIAL = "";}
		if (CNPJDESTFINAL.equals(chave)) {CNPJDESTFINAL = "";}
		if (FLAG.equals(chave)) {FLAG = "";}
			
		// String a ser usada para SOAPAction
		String server = DEFAULT_SERVER;
		
		// indexOf must be above zero, so a leading colon is not treated as a port; with
		// "servidor:8080", abrePorta is 8 and porta becomes ":8080".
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
			// The Host header names localhost plus the port taken from PROXY_NFE, not the proxy
			// host itself.
			connection.setRequestProperty("Host", "localhost"+porta );
			connection.setRequestProperty("Pragma", "no-cache");
			
			// Everything's set up; send the XML.
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");
			
			// Montando o XML que ira para o servico
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
					   + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://webservices.totvs.com.br/nfsebra.apw\">\r\n"
					   + "<soapenv:Body>\r\n" 
					   + "   <nfs:RETORNANFESTATUS>\r\n"
					   + "	<nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n"
					   + "	<nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>\r\n"
					   + "	<nfs:IDINICIAL>"+escaparXml(IDINICIAL)+"</nfs:IDINICIAL>\r\n"
					   + "	<nfs:IDFINAL>"+escaparXml(IDFINAL)+"</nfs:IDFINAL>\r\n"
					   + "	<nfs:DIASPARAEXCLUSAO>"+escaparXml(DIASPARAEXCLUSAO)+"</nfs:DIASPARAEXCLUSAO><nfs:FLAG>"+escaparXml(FLAG)+"</nfs:FLAG>\r\n"
					   + "	<nfs:DATADE>"+escaparXml(DATADE)+"</nfs:DATADE><nfs:DATAATE>"+escaparXml(DATAATE)+"</nfs:DATAATE>\r\n"
					   + "	<nfs:CNPJDESTINICIAL>"+escaparXml(CNPJDESTINICIAL)+"</nfs:CNPJDESTINICIAL><nfs:CNPJDESTFINAL>"+escaparXml(CNPJDESTFINAL)+"</nfs:CNPJDESTFINAL>\r\n"
					   + "   </nfs:RETORNANFESTATUS>\r\n"
					   + "</soapenv:Body>\r\n"
					   + "</soapenv:Envelope>\r\n";
			
			wout.write(xml);
			wout.flush();
			// Closing the writer finishes the body; getInputStream then sends the request and
			// throws on an HTTP error status, which the outer catch handles.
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
				// A read exception goes on to the outer catch.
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
