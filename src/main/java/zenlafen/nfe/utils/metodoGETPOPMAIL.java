/*
 * Posts a GETPOPMAIL SOAP request to spedcfgnfe.apw on the PROXY_NFE host and returns the reply as
 * raw, unparsed text. The endpoint is fixed when the class loads. getGETPOPMAIL then cleans up its
 * arguments, derives a Host port, escapes each value with escaparXml, writes the envelope and
 * reads the whole response.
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

    public class metodoGETPOPMAIL 
    {
        static getEnv proxynfe=new getEnv();
                static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
		public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/spedcfgnfe.apw";
		public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedcfgnfe.apw/GETPOPMAIL";
    public String getGETPOPMAIL(String USERTOKEN,String ID_ENT)
    {
     	String saida="";
        String chave="null";
        String porta="";
        // Arguments must be non-null, because equals runs outside any try. The literal text "null"
        // is sent as an empty element.
        if (USERTOKEN.equals(chave))USERTOKEN="";
        if (ID_ENT.equals(chave))ID_ENT="";
           
      	
		String server = DEFAULT_SERVER;
                
                // A colon after index 0 marks a port. For example, PROXY_NFE "srv:8080" gives
                // porta ":8080" with the colon kept, so Host reads "localhost:8080". Otherwise
                // porta stays empty.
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
                "\t\t\t   <GETPOPMAIL xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n" +
                "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
		"\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t   </GETPOPMAIL>\r\n" +
                "\t\t\t</soapenv:Body>\r\n" +
                "\t\t </soapenv:Envelope>\r\n";  
      		wout.write(xml);
        	wout.flush();
        	wout.close();
        	// Asking for the input stream is what sends the request, so the envelope must already
        	// be written and closed. An error status makes HttpURLConnection throw IOException,
        	// which lands in the outer catch.
        	InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
        	BufferedReader in =
            	new BufferedReader(inStr);
        	int c;
        	int tamanho=2048;
        	char buffer[]=new char[tamanho];
        	// Each read fills up to 2048 chars and returns the count c, so only that slice is
        	// appended. The loop ends when read returns -1.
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
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // twice. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
  }
