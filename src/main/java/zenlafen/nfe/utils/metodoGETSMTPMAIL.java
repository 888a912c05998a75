/*
 * Sends a GETSMTPMAIL SOAP call to spedcfgnfe.apw at the PROXY_NFE host and hands back the
 * response body as a string. The URL constants are built once from PROXY_NFE. getGETSMTPMAIL
 * cleans up its two arguments, derives the Host port, builds an escaped envelope, posts it and
 * reads the reply to the end.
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

    public class metodoGETSMTPMAIL 
    {
        static getEnv proxynfe=new getEnv();
        /**
         * Read once during class initialisation through getEnv under the key PROXY_NFE. Both URL
         * constants below are built from this value.
         */
        static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
		public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
		public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/GETSMTPMAIL";
    public String getGETSMTPMAIL(String USERTOKEN,String ID_ENT)
    {
     	String saida="";
        String chave="null";
        String porta="";
        // A null argument throws NullPointerException here, before any request is made. The string
        // "null" is sent as an empty value.
        if (USERTOKEN.equals(chave))USERTOKEN="";
        if (ID_ENT.equals(chave))ID_ENT="";
           
      	
		String server = DEFAULT_SERVER;
                
                // The port is taken from the first colon to the end, colon included. For example,
                // "srv:9090" gives Host "localhost:9090". A colon at index 0, or none, leaves
                // porta empty.
                if (PROXY_NFE.indexOf(":")>0)
                    {
       int tamanhoEnd=PROXY_NFE.length();
       int abrePorta=PROXY_NFE.indexOf(":");
       
       porta=PROXY_NFE.substring(abrePorta,tamanhoEnd);
                    }
	
		try
        	{
        	URL u = new URL(server);
        	URLConnection uc = u.openConnection();
        	HttpURLConnection connection = (HttpURLConnection) uc;

        	connection.setDoOutput(true);
        	connection.setDoInput(true);
        	connection.setRequestMethod("POST");

        	// Set the appropriate HTTP parameters.
        	connection.setRequestProperty("SOAPAction", SOAP_ACTION);
        	connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        	connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
        	connection.setRequestProperty("User-Agent", "Axis/1.4");
        	connection.setRequestProperty("Host", "localhost" + porta);
        	connection.setRequestProperty("Pragma", "no-cache");

        	OutputStream out =
         	connection.getOutputStream();
       		Writer wout = new OutputStreamWriter(out, "UTF-8");
       		String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n\t\t " +
        	"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
                "\t\t\t<soapenv:Body>\r\n" +
                "\t\t\t   <GETSMTPMAIL xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n" +
                "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
		"\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t   </GETSMTPMAIL>\r\n" +
                "\t\t\t</soapenv:Body>\r\n" +
                "\t\t </soapenv:Envelope>\r\n";
                  
      		wout.write(xml);
        	wout.flush();
        	wout.close();
        	// Opening the input stream sends the closed envelope and waits for the reply. With no
        	// charset given, this reader decodes with the platform default.
        	InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
        	BufferedReader in =
            	new BufferedReader(inStr);
        	int c;
        	int tamanho=2048;
        	char buffer[]=new char[tamanho];
        	while ((c = in.read(buffer, 0, tamanho)) != -1)
            	saida+= String.copyValueOf(buffer,0,c);
        	in.close();
                return saida;
        	}
        	catch (Exception e) {
                      // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
                      System.out.println("0");
                      System.out.println("Aplication server nao\ufffdinicializado");
                      throw new RuntimeException(e);
        	
        }
      
    } 

    // Escapes characters that are special in XML text content
    private static String escaparXml(String valor)
    {
        // Escaping "&" first keeps later entities intact. For example, "x>y" yields "x&gt;y".
        return valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
  }
