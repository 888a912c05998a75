/*
 * Sends a MONITORFXNSE SOAP request to nfesbra.apw at the PROXY_NFE host and returns the response
 * text unparsed. Unlike the other envelopes, this one has no XML declaration, includes an empty
 * Header, and qualifies every element with the nfs prefix. getMONITOR cleans up four arguments,
 * derives the Host port, escapes each value, writes and closes the body, then reads the whole
 * reply as UTF-8.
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

    public class metodoMONITORFXNSE 
    {
        static getEnv proxynfe=new getEnv();
        /**
         * Read once at class initialisation via getEnv. Both constants below embed it, so the
         * endpoint cannot change for the life of the class.
         */
        static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
        public static final String DEFAULT_SERVER = "http://" +PROXY_NFE + "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" +PROXY_NFE + "/nfesbra.apw/MONITORFXNSE";
       


    public String getMONITOR(String USERTOKEN,String ID_ENT,String IDINICIAL,String IDFINAL)
    {
     	String saida="";
        String chave="null";
        String porta="";
        // Each argument must be non-null, because equals runs before the try. The text "null" is
        // converted to an empty value.
        if (USERTOKEN.equals(chave))USERTOKEN="";
        if (ID_ENT.equals(chave))ID_ENT="";
        if (IDFINAL.equals(chave))IDFINAL="";
        if (IDINICIAL.equals(chave))IDINICIAL="";
           
      	
		String server = DEFAULT_SERVER;
                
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
       		// The nfs prefix is bound to a fixed namespace URI rather than one built from
       		// PROXY_NFE, so the body namespace stays the same whatever host is configured.
       		// SOAP_ACTION still uses the PROXY_NFE URL.
       		String xml  = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://webservices.totvs.com.br/nfsebra.apw\">\r\n"+
                               "   <soapenv:Header/>\r\n"+
                               "   <soapenv:Body>\r\n"+
                               "      <nfs:MONITORFXNSE>\r\n"+
			       "         <nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n"+
                               "         <nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>\r\n"+
                               "         <nfs:IDINICIAL>"+escaparXml(IDINICIAL)+"</nfs:IDINICIAL>\r\n"+
			       "         <nfs:IDFINAL>"+escaparXml(IDFINAL)+"</nfs:IDFINAL>\r\n"+
			       "      </nfs:MONITORFXNSE>\r\n"+
                               "   </soapenv:Body>\r\n"+
                               "</soapenv:Envelope>";


      		wout.write(xml);
        	wout.flush();
        	wout.close();
        	// Opening the input stream sends the request. An error status throws IOException into
        	// the outer catch. The reply is decoded as UTF-8.
        	InputStreamReader inStr = new InputStreamReader(connection.getInputStream(),"UTF-8");
        	BufferedReader in =
            	new BufferedReader(inStr);
        	int c;
        	int tamanho=2048;
        	char buffer[]=new char[tamanho];
        	// Copies only the c chars actually read into the 2048-char buffer on each pass, and
        	// ends when read returns -1.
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
        // Replacing "&" first stops the later entities from being escaped a second time. For
        // example, "a&b" becomes "a&amp;b".
        return valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
  }
