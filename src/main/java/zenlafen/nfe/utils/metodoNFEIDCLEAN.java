/*
 * Sends one NFEIDCLEAN SOAP request by HTTP POST and returns the raw reply text. getNFEIDCLEAN
 * first builds an NFE_ID block whose form depends on TYPE. It then follows the same path as the
 * other request classes here: a Host header from any port in PROXY_NFE, a hand-built envelope, and
 * a chunked read of the reply. PROXY_NFE is read once at class load, and it is also used in the
 * nfs namespace.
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

public class metodoNFEIDCLEAN {
	
    static getEnv proxynfe = new getEnv();
    static String PROXY_NFE = metodoNFEIDCLEAN.proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION    = "http://" + PROXY_NFE + "/nfesbra.apw/NFEIDCLEAN";
	
	public String getNFEIDCLEAN ( String USERTOKEN, String ID_ENT, String TYPE,String[] ids, String DELREGMOV) 
	{
		String saida = "";
		
		String chave = "null";
		String porta = "";
		String tagID = "";
		
	    // Only these three are checked for the text "null". DELREGMOV goes into the envelope
	    // unchanged and must not be a Java null.
	    if(USERTOKEN.equals(chave)){USERTOKEN = "";}
	    if(ID_ENT.equals(chave)){ID_ENT = "";}
	    if(TYPE.equals(chave)){TYPE = "";}
	    
	    
	    // TYPE "1" joins the first two ids with "-", so ids needs at least two entries. For
	    // example {"5","9"} gives ID "5-9".
	    if(TYPE.equals("1")){
	    	tagID = tagID+"<nfs:NFE_ID>\r\n";
            tagID = tagID+"<nfs:ID>";
            tagID = tagID+ escaparXml(ids[0])+"-"+escaparXml(ids[1]);
            tagID = tagID+"</nfs:ID>\r\n";
            tagID = tagID+"<nfs:SEPARATOR>-</nfs:SEPARATOR>\r\n";
            tagID = tagID+"<nfs:TYPE>1</nfs:TYPE>\r\n";
            tagID = tagID+"</nfs:NFE_ID>\r\n";
	    }
	     
	    if(TYPE.equals("2")){
	        tagID = tagID+"<nfs:NFE_ID>\r\n";
	        tagID = tagID+"<nfs:ID>";
	        
	    	// TYPE "2" joins all ids with commas and puts none before the first. For example
	    	// {"10","11","12"} gives "10,11,12", and an empty array gives an empty ID.
	    	for( int x = 0 ; x < ids.length; x++ ){
		    	if(x == 0){
		    		tagID = tagID+ escaparXml(ids[x]);	
		    	}
		    	else{
		    		tagID = tagID+","+escaparXml(ids[x]);
		    	}                        
	    	}
	    	tagID = tagID+"</nfs:ID>\r\n";
	    	tagID = tagID+"<nfs:SEPARATOR>,</nfs:SEPARATOR>\r\n";
	    	tagID = tagID+"<nfs:TYPE>2</nfs:TYPE>\r\n";
	    	tagID = tagID+"</nfs:NFE_ID>\r\n";
	    }
	     
	    // TYPE "3" sends only ids[0], with an empty separator. Any other TYPE, including one
	    // blanked from "null", leaves tagID empty, so no NFE_ID element is sent.
	    if(TYPE.equals("3")){
	    	tagID = tagID+"<nfs:NFE_ID>\r\n";
	    	tagID = tagID+"<nfs:ID>"+escaparXml(ids[0])+"</nfs:ID>";
	    	tagID = tagID+"<nfs:SEPARATOR></nfs:SEPARATOR>\r\n";
	    	tagID = tagID+"<nfs:TYPE>3</nfs:TYPE>\r\n";
	    	tagID = tagID+"</nfs:NFE_ID>\r\n";
	    }
	    
		String server = DEFAULT_SERVER;
		
		//---Caso o PROXY_NFE contenha algum numero de porta
		if (PROXY_NFE.indexOf(":") > 0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// For example "srv:8080" gives porta ":8080". A colon at index 0 is not counted.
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
            
            // tagID goes between ID_ENT and DELREGMOV. Each value is escaped before it is
            // placed.
            String xml = (" <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:nfs='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
			"   <soapenv:Header/>\r\n" +
			"\t<soapenv:Body>\r\n" +
            "      <nfs:NFEIDCLEAN>\r\n"+
            "\t\t  <nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n"+
            "\t\t  <nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>\r\n"+ tagID+
            "      <nfs:DELREGMOV>"+escaparXml(DELREGMOV)+"</nfs:DELREGMOV>"+
			"      </nfs:NFEIDCLEAN>\r\n"+
			"\t</soapenv:Body>\r\n" +
			" </soapenv:Envelope>\r\n");
                  
            wout.write(xml);
            wout.flush();
            wout.close();
            // No charset is given, so the reply is decoded with the platform default.
            InputStreamReader inStr = new InputStreamReader( connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            int c;
       
            int tamanho = 2048;
            char[] buffer = new char[tamanho];
            	// Appends reads of up to 2048 chars until read returns -1 at end of stream.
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

	// Escapa os caracteres especiais de XML dos valores enviados
	private static String escaparXml(String valor)
	{
		if (valor == null) {return valor;}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
