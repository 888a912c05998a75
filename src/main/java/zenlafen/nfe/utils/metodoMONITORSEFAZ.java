/*
 * Posts a MONITORSEFAZ SOAP request carrying a token and ID_ENT to nfesbra.apw on the PROXY_NFE
 * host, and returns the raw reply text. The endpoint constants are built once at class load.
 * getMONITORSEFAZ cleans up its arguments, derives the Host port, escapes the values with
 * escaparXml, writes and closes the envelope, then reads the response to the end.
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

    public class metodoMONITORSEFAZ 
    {
        static getEnv proxynfe=new getEnv();
        /**
         * Fetched once through getEnv when the class initialises. It feeds both URL constants and
         * the xmlns in the body.
         */
        static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
        public static final String DEFAULT_SERVER = "http://" +PROXY_NFE + "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" +PROXY_NFE + "/nfesbra.apw/MONITORSEFAZ";
       
    public String getMONITORSEFAZ(String USERTOKEN,String ID_ENT)
    {
     	String saida="";
        String chave="null";
        String porta="";
        // Arguments must be non-null, as equals is called outside the try. The literal "null" is
        // sent as an empty element.
        if (USERTOKEN.equals(chave))USERTOKEN="";
        if (ID_ENT.equals(chave))ID_ENT="";
           
      	
		String server = DEFAULT_SERVER;
                
                // From the first colon to the end becomes porta. For example, "srv:8081" gives
                // ":8081", so Host is "localhost:8081". Without a colon after index 0, porta stays
                // empty.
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
                "\t\t\t   <MONITORSEFAZ xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
                "                <USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
                "                <ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+
                "\t\t\t   </MONITORSEFAZ>\r\n" +
                "\t\t\t</soapenv:Body>\r\n" +
                "\t\t </soapenv:Envelope>\r\n";
                 

      		wout.write(xml);
        	wout.flush();
        	wout.close();
        	// This call sends the request, so the envelope has to be complete and closed first.
        	// The reader uses the platform default charset, and an error status throws
        	// IOException.
        	InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
        	BufferedReader in =
            	new BufferedReader(inStr);
        	int c;
        	int tamanho=2048;
        	char buffer[]=new char[tamanho];
        	// Appends c chars per read, at most 2048, until read signals end of stream with -1.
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
        // Handling "&" first keeps later entities from being escaped twice. For example, "<"
        // becomes "&lt;", not "&amp;lt;".
        return valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
  }
