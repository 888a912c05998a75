/*
 * Sends one NFEREMESSAEVENTO SOAP request whose XML_LOTE element carries a file's bytes as Base64,
 * and returns the raw reply text. The file is read through ReadFileIntoByteArray, encoded, and its
 * line breaks are removed. The envelope is then posted to a URL built from PROXY_NFE, which is
 * read once at class load. The reply is read the same way as in the sibling request classes.
 */
package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;


public class metodoNFEREMESSAEVENTO {
	
    static getEnv proxynfe = new getEnv();
    static String PROXY_NFE = metodoNFEREMESSAEVENTO.proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION    = "http://" + PROXY_NFE + "/nfesbra.apw/NFEREMESSAEVENTO";
	
	
	public String getNFEREMESSAEVENTO( String USERTOKEN, String ID_ENT, String XML_LOTE) 
	{
		String saida = "";
		
		String chave = "null";
		String porta = "";
		
	    // XML_LOTE is not checked here, because it is a file path, not a value sent as is.
	    if(USERTOKEN.equals(chave)){USERTOKEN = "";}
	    if(ID_ENT.equals(chave)){ID_ENT = "";}
	    
		String server = DEFAULT_SERVER;
		
		//---Caso o PROXY_NFE contenha algum numero de porta
		if (PROXY_NFE.indexOf(":") > 0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta  = PROXY_NFE.substring(abrePorta,tamanhoEnd);
		}
		
	    ReadFileIntoByteArray readfileintoinputarray=new ReadFileIntoByteArray();
	    byte[] xmlArray = null;
	    String cartaXmlArray = "";
		try {
			// If reading fails, the stack trace is printed and an empty lot is sent.
			xmlArray = readfileintoinputarray.getBytesFromFile(new File(XML_LOTE));
		} catch (IOException e1) {
			e1.printStackTrace();
			xmlArray = new byte[0];
		}
		// Lote em Base64 numa unica linha
		cartaXmlArray = new BASE64Encoder().encode(xmlArray);
		cartaXmlArray = cartaXmlArray.replaceAll("\r\n","");
		cartaXmlArray = cartaXmlArray.replaceAll("\r","");
		cartaXmlArray = cartaXmlArray.replaceAll("\n","");
		
     	try {

            URL u = new URL(server);
        	 
            URLConnection uc = u.openConnection();
            HttpURLConnection connection = (HttpURLConnection) uc;
			
            connection.setDoOutput(true);
            connection.setDoInput(true);
            
            connection.setRequestMethod("POST");
			
            connection.setRequestProperty("SOAPAction", SOAP_ACTION);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
            connection.setRequestProperty("User-Agent", "Axis/1.4");
            // porta holds the text from the first colon of PROXY_NFE, or is empty. For example
            // "srv:8080" gives "localhost:8080".
            connection.setRequestProperty("Host","localhost"+porta);
            connection.setRequestProperty("Pragma", "no-cache");
			
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
           
            // USERTOKEN and ID_ENT are inserted without escaping. The Base64 text needs no
            // escaping.
            String xml = ("<?xml version='1.0' encoding='UTF-8'?>\r\n" + 
                    " <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:nfs='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
				    "    <soapenv:Header/>\r\n" + 
			        "\t <soapenv:Body>\r\n" + 
                    "\t   <nfs:NFEREMESSAEVENTO>\r\n" + 
                    "\t\t<nfs:USERTOKEN>"+USERTOKEN+"</nfs:USERTOKEN>\r\n" + 
                    "\t\t<nfs:ID_ENT>"+ID_ENT+"</nfs:ID_ENT>\r\n" + 
                    "\t\t<nfs:XML_LOTE>"+cartaXmlArray+"</nfs:XML_LOTE>\r\n" + 
                    "\t   </nfs:NFEREMESSAEVENTO>\r\n" + 
                    "\t</soapenv:Body>\r\n" + 
                    " </soapenv:Envelope>\r\n" );
                  
            wout.write(xml);
            wout.flush();
            wout.close();
            // Once the body is closed, the reply is read as UTF-8.
            InputStreamReader inStr = new InputStreamReader( connection.getInputStream(),"UTF-8");
            BufferedReader in = new BufferedReader(inStr);
            int c;
       
            int tamanho = 2048;
            char[] buffer = new char[tamanho];
            	// Reads up to 2048 chars at a time until -1 marks the end of the stream.
            	while ((c = in.read(buffer, 0, tamanho)) != -1) {
            		saida += String.copyValueOf(buffer, 0, c);
                }
            	in.close();
            	return saida;
		}
        catch (Exception e) {
            
        // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
        System.out.println("0");
        System.out.println("Aplication server nao\ufffdinicializado" );
 
        throw new RuntimeException(e);	
        
        }
		
	}
}
