/*
 * Sends one NFEMONITORLOTEEVENTO SOAP request for the range from LOTE_INICIAL to LOTE_FINAL and
 * returns the raw reply text. The target URL and the nfs namespace come from PROXY_NFE, which is
 * read once at class load. The single method blanks arguments that read "null", sets the Host
 * port, posts the envelope and then reads the reply to its end.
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

public class metodoNFEMONITORLOTEEVENTO {
	
    static getEnv proxynfe = new getEnv();
    static String PROXY_NFE = metodoNFEMONITORLOTEEVENTO.proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION    = "http://" + PROXY_NFE + "/nfesbra.apw/NFEMONITORLOTEEVENTO";
	
	
	public String getNFEMONITORLOTEEVENTO( String USERTOKEN, String ID_ENT, String LOTE_INICIAL, String LOTE_FINAL) 
	{
		String saida = "";
		
		String chave = "null";
		String porta = "";
		
	    // equals is called on every argument, so a Java null is not allowed. The literal text
	    // "null" becomes an empty element.
	    if(USERTOKEN.equals(chave)){USERTOKEN = "";}
	    if(ID_ENT.equals(chave)){ID_ENT = "";}
	    if(LOTE_INICIAL.equals(chave)){LOTE_INICIAL = "";}
	    if(LOTE_FINAL.equals(chave)){LOTE_FINAL = "";}
	    
	    
		String server = DEFAULT_SERVER;
		
		//---Caso o PROXY_NFE contenha algum numero de porta
		if (PROXY_NFE.indexOf(":") > 0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta  = PROXY_NFE.substring(abrePorta,tamanhoEnd);
		}
		
	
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
            connection.setRequestProperty("Host","localhost"+porta);
            connection.setRequestProperty("Pragma", "no-cache");
			
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
            
            // Values are pasted in without escaping. The envelope starts with an XML declaration.
            String xml = ("<?xml version='1.0' encoding='UTF-8'?>\r\n" +
            		" <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:nfs='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
			 		"    <soapenv:Header/>\r\n" +
			 		"\t <soapenv:Body>\r\n" +
                    "\t   <nfs:NFEMONITORLOTEEVENTO>\r\n" +
                    "\t\t<nfs:USERTOKEN>"+USERTOKEN+"</nfs:USERTOKEN>\r\n" +
                    "\t\t<nfs:ID_ENT>"+ID_ENT+"</nfs:ID_ENT>\r\n" +
                    "\t\t<nfs:LOTE_INICIAL>"+LOTE_INICIAL+"</nfs:LOTE_INICIAL>\r\n" +
                    "\t\t<nfs:LOTE_FINAL>"+LOTE_FINAL+"</nfs:LOTE_FINAL>\r\n" +
                    "\t   </nfs:NFEMONITORLOTEEVENTO>\r\n" +
                    "\t</soapenv:Body>\r\n" +
                    " </soapenv:Envelope>\r\n" );
                  
            wout.write(xml);
            wout.flush();
            wout.close();
            // Closing the writer first completes the request body. The reply is then decoded as
            // UTF-8.
            InputStreamReader inStr = new InputStreamReader( connection.getInputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(inStr);
            int c;
       
            int tamanho = 2048;
            char[] buffer = new char[tamanho];
            	// Each read adds at most 2048 chars. A 3000-char reply takes at least two passes.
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
