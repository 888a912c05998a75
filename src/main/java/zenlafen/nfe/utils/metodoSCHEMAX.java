/*
 * Sends one or more note files to the SCHEMAX SOAP operation of nfse001.apw on the host named by
 * the PROXY_NFE environment variable, and returns the raw response text. getSCHEMAX reads each
 * file named in the caller's array and writes its Base64 text back into that same array. It then
 * wraps every ID and encoded file in an NF001 element and posts the whole envelope over HTTP. The
 * endpoint strings are static and are built once, when the class loads, so later changes to the
 * variable are not seen. escapeXml protects the plain-text fields placed in the envelope.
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


public class metodoSCHEMAX {
    
	/**
	 * This is read during class initialisation, and DEFAULT_SERVER and SOAP_ACTION are derived
	 * from it, so PROXY_NFE has to be available before the class is first used.
	 */
	static getEnv proxynfe = new getEnv();
    static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfse001.apw";
    public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfse001.apw/SCHEMAX";
    
    /**
     * Each row of xml needs at least three entries: [0] is the note ID and [1] is a file path.
     * Entry [2] is overwritten with that file's Base64 text, so the caller's array is changed. The
     * method returns the response body, or throws if the request fails.
     */
    public String getSCHEMAX( String USERTOKEN
    				  	,String ID_ENT
    				  	,String CODMUN
    					,String [][] xml ){
    	
    		
    	String saida = "";
    	String chave = "null";
    	String notafiscal = "";
    	String porta = "";
    	
    	// Only the literal text "null" becomes an empty value. A real null reference throws
    	// NullPointerException at equals, which happens outside any try, so it reaches the caller
    	// before anything is sent.
    	if(USERTOKEN.equals(chave)){USERTOKEN = "";}
    	if(ID_ENT.equals(chave)){ID_ENT = "";}
    	String XML = "";
        
        String server = DEFAULT_SERVER;
        // port part of PROXY_NFE, colon included, used in the Host header
        if (PROXY_NFE.indexOf(":")>0){
        	int tamanhoEnd = PROXY_NFE.length();
        	int abrePorta = PROXY_NFE.indexOf(":");
        	// For PROXY_NFE "srv:8080", abrePorta is 3 and porta becomes ":8080", giving the Host
        	// header "localhost:8080". With no colon, or a colon at position 0, porta stays empty
        	// and Host is plain "localhost".
        	porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }  		
    	
    	ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
    	
    	byte [] xmlArray = null;
    	String notaXmlArray = "";
    	
        // xml[x][1] holds the file path, xml[x][2] receives its Base64 content
        for (int x = 0; x < xml.length; x++ ){
        	try {
				xmlArray = readfileintoinputarray.getBytesFromFile(new File(xml[x][1]));
			} catch (IOException e) {
				e.printStackTrace();
				xmlArray = new byte[0];
			}
				
			// The encoder breaks its output over several lines; stripping CR and LF leaves one
			// continuous string for the XML element. Base64 uses only letters, digits, '+', '/'
			// and '=', so this text goes in without escaping.
			notaXmlArray = new BASE64Encoder().encode (xmlArray);
		    notaXmlArray = notaXmlArray.replaceAll("\r\n","");
		    notaXmlArray = notaXmlArray.replaceAll("\r","");
		    notaXmlArray = notaXmlArray.replaceAll("\n","");	
		    xml[x][2] = notaXmlArray;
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
            connection.setRequestProperty("Host", "localhost"+porta);
            connection.setRequestProperty("Pragma", "no-cache");
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
            // Builds one NF001 block per row, in array order, and all blocks later sit inside a
            // single NOTAS element. An empty array yields an empty NOTAS.
            for (int x = 0; x < xml.length; x++ ){

            notafiscal = notafiscal + "<nfs:NF001>"
            						+ "<nfs:ID>"
                                	+ escapeXml(xml[x][0])
                                	+ "</nfs:ID>"
                                	+ "<nfs:XML>"
                                	+ xml[x][2]
                                	+ "</nfs:XML>"
            						+ "</nfs:NF001>"
                                	;
            }
            // Only USERTOKEN, ID_ENT, CODMUN and the note IDs pass through escapeXml, because they
            // are caller text that could contain markup characters.
            String xml1 = 	  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://webservices.totvs.com.br/nfse001.apw\">"
            				+ "<soapenv:Header/>"
            				+ "<soapenv:Body>"
            				+ "<nfs:SCHEMAX>"
            				+ "<nfs:USERTOKEN>"
                            + escapeXml(USERTOKEN)
                            + "</nfs:USERTOKEN>"
                            + "<nfs:ID_ENT>"
                            + escapeXml(ID_ENT) 
                            + "</nfs:ID_ENT>"
                            + "<nfs:CODMUN>"
                            + escapeXml(CODMUN) 	
                            + "</nfs:CODMUN>"
                            + "<nfs:NF>"
                            + "<nfs:NOTAS>"
                            + notafiscal
                            + "</nfs:NOTAS>"
                            + "</nfs:NF>"
            				+ "</nfs:SCHEMAX>"
                            + "</soapenv:Body>"
                            + "</soapenv:Envelope>"
                            ;
            
            
            // The body must be fully written and the writer closed before getInputStream, which
            // sends the request and waits for the status and the reply.
            wout.write(xml1);
            wout.flush();
            wout.close();
            InputStreamReader inStr = new InputStreamReader(
                    connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            int tamanho = 2048;
            char[] buffer = new char[tamanho];
            int c;
                // Reads the reply in chunks of up to 2048 chars and concatenates them, so saida
                // ends up holding the whole body as raw SOAP text with no parsing. If reading
                // fails partway, the error goes on to the outer catch.
                while ((c = in.read(buffer, 0, tamanho)) != -1) {

                saida = saida + String.copyValueOf(buffer, 0, c);
                }
                in.close();
                return saida;
        } catch (Exception e) {
            // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
            System.out.println("0");
            System.out.println("Aplication server nao\ufffdinicializado");
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the five XML special characters with entities. & is replaced first so that the &
     * inside the entities added afterwards is not escaped again. A null input returns null.
     */
    private static String escapeXml(String valor) {
        if (valor == null) {
            return null;
        }
        return valor.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }
}
