/*
 * Sends one SOAP CFGAMBIENTENSE request to the spedcfgnfe.apw service on the host given by
 * PROXY_NFE and returns the raw reply text. The host is looked up once when the class loads and
 * built into the URL, SOAPAction and body namespace. getCFGAMBIENTENSE turns the text "null" into
 * empty values, escapes each value with escaparXml, posts the envelope and reads the whole reply.
 * The reply is never parsed. A failure to connect, send or read the reply prints "0" and throws to the caller.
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

public class metodoCFGAMBIENTENSE {

	/**
	 * These static fields are set once at class load, so the constants below keep that host for
	 * the life of the JVM.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedcfgnfe.apw";
    public static final String  SOAP_ACTION ="http://"+PROXY_NFE+"/spedcfgnfe.apw/CFGAMBIENTENSE";
    /**
     * Each argument must be non-null: equals runs before the try, so a null throws
     * NullPointerException straight to the caller.
     */
    public String getCFGAMBIENTENSE(String USERTOKEN,String ID_ENT,String AMBIENTENSE){
    	String saida = "";
    	// A caller may pass the text "null" for an absent value, and it is then sent as an empty
    	// element.
    	String chave = "null";
    	String porta = "";
    	if(USERTOKEN.equals(chave)){
    		USERTOKEN="";
    	}
    	if(ID_ENT.equals(chave)){
    		ID_ENT="";
    	}
    	if(AMBIENTENSE.equals(chave)){
    		AMBIENTENSE="";
    	}

        String server = DEFAULT_SERVER;

        // The port is copied with its colon: in "srv:8080" the colon is at index 3, so porta
        // becomes ":8080". With no colon, porta stays empty.
        if(PROXY_NFE.indexOf(":")>0){
            int tamanhoEnd=PROXY_NFE.length();
            int abrePorta=PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }
          // Any exception from here through the end of the response prints "0" and a
          // message, then throws to the caller.
          try{
              URL u = new URL(server);
              URLConnection uc = u.openConnection();
              HttpURLConnection connection = (HttpURLConnection)uc;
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
              String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
                "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
                "\t\t\t<soapenv:Body>\r\n"+
                "\t\t\t   <CFGAMBIENTENSE xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n" +
                "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
                "\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t\t<AMBIENTENSE>"+escaparXml(AMBIENTENSE)+"</AMBIENTENSE>\r\n" +
                "\t\t\t   </CFGAMBIENTENSE>\r\n" +
                "\t\t\t</soapenv:Body>\r\n"+
                "\t\t </soapenv:Envelope>\r\n";
              // Closing the writer ends the body; getInputStream then gets the reply and throws
              // IOException on an HTTP error status.
              wout.write(xml); wout.flush(); wout.close();
              InputStreamReader inStr = new InputStreamReader( connection.getInputStream());
              BufferedReader in = new BufferedReader(inStr);
              int c;
              // The reply is read in chunks of up to 2048 chars; a 5000-char reply takes reads of
              // 2048, 2048 and 904.
              int tamanho=2048;
              char[] buffer = new char[tamanho];
                while ((c = in.read(buffer, 0, tamanho)) != -1)
                  saida = saida + String.copyValueOf(buffer, 0, c);
                in.close();
               return saida;
          }catch(Exception e){System.out.println("0");System.out.println("Aplication server nao\ufffdinicializado");throw new RuntimeException(e);}
    }

    /**
     * Replaces the five XML special characters with entities and copies everything else; "a&b<c"
     * becomes "a&amp;b&lt;c". A null input returns null.
     */
    private static String escaparXml(String valor){
        if(valor == null){
            return null;
        }
        StringBuilder sb = new StringBuilder(valor.length());
        for(int i = 0; i < valor.length(); i++){
            char ch = valor.charAt(i);
            switch(ch){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
