/*
 * Posts a MONITORFAIXA SOAP request to nfesbra.apw on the PROXY_NFE host and returns the raw
 * reply. The request carries a token, ID_ENT and an IDINICIAL–IDFINAL pair. The endpoint constants
 * are fixed at class load. getMONITOR cleans up all four arguments, derives the Host port, escapes
 * each value with escaparXml, writes the envelope before asking for the response, and reads the
 * reply in full as UTF-8.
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

    public class metodoMONITORFAIXA 
    {
        static getEnv proxynfe=new getEnv();
        /**
         * Taken once from getEnv when the class initialises. DEFAULT_SERVER and SOAP_ACTION both
         * depend on it, as does the xmlns written into the body.
         */
        static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
        public static final String DEFAULT_SERVER = "http://" +PROXY_NFE+ "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" +PROXY_NFE+ "/nfesbra.apw/MONITORFAIXA";
    
       
    
    
    public String getMONITOR(String USERTOKEN,String ID_ENT,String IDINICIAL,String IDFINAL)
    {
     	String saida="";
        String chave="null";
        String porta="";
        // All four arguments must be non-null, since equals is called outside any try. Any
        // argument equal to the text "null" is sent as an empty element.
        if (USERTOKEN.equals(chave))USERTOKEN="";
        if (ID_ENT.equals(chave))ID_ENT="";
        if (IDFINAL.equals(chave))IDFINAL="";
        if (IDINICIAL.equals(chave))IDINICIAL="";
       
       
	String server = DEFAULT_SERVER;
      
        // PROXY_NFE "nfehost:8080" has its colon at index 7, so porta is ":8080" and Host becomes
        // "localhost:8080". A value with no colon sends plain "localhost".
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
                "\t\t\t   <MONITORFAIXA xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
                "\t\t\t\t <USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
		"\t\t\t\t <ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t\t <IDINICIAL>"+escaparXml(IDINICIAL)+"</IDINICIAL>\r\n" +
                "\t\t\t\t <IDFINAL>"+escaparXml(IDFINAL)+"</IDFINAL>\r\n" +
                "\t\t\t   </MONITORFAIXA>\r\n" +
                "\t\t\t</soapenv:Body>\r\n" +
                "\t\t </soapenv:Envelope>\r\n";  
      		wout.write(xml);
        	wout.flush();
        	wout.close();
        	// Getting the input stream transmits the request. An error status throws IOException
        	// into the outer catch. The reply is decoded as UTF-8 here rather than with the
        	// platform default.
        	InputStreamReader inStr = new InputStreamReader(connection.getInputStream(),"UTF-8");
        	BufferedReader in =
            	new BufferedReader(inStr);
        	int c;
        	int tamanho=2048;
        	char buffer[]=new char[tamanho];
        	// Appends exactly c chars from each read of up to 2048, stopping when read returns -1
        	// at end of stream.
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
        // "&" must be handled before the others, or the "&" inside "&lt;" would be escaped again
        // into "&amp;lt;".
        return valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
  }
