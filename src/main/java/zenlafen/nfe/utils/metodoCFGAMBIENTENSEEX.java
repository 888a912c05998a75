/*
 * Posts a single SOAP CFGAMBIENTENSEEX call to spedcfgnfe.apw on the PROXY_NFE host and hands back
 * the reply body as an unparsed string. The host is read once at class load and fixed into the
 * endpoint, SOAPAction and element namespace. getCFGAMBIENTENSEEX clears arguments equal to
 * "null", escapes them through escaparXml, writes the envelope and collects the response. A
 * failure to connect, send or read throws to the caller.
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

public class metodoCFGAMBIENTENSEEX {

	/**
	 * Static initialisation happens once, so later changes to the PROXY_NFE value are not seen by
	 * this class.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedcfgnfe.apw";
    /**
     * The action URI differs from the endpoint only by the trailing operation name, which the
     * server uses to route the call.
     */
    public static final String  SOAP_ACTION ="http://"+PROXY_NFE+"/spedcfgnfe.apw/CFGAMBIENTENSEEX";
    /**
     * Arguments may not be null: the equals checks sit outside the try, so null raises
     * NullPointerException in the caller.
     */
    public String getCFGAMBIENTENSEEX(String USERTOKEN,String ID_ENT,String AMBIENTENSE){
    	String saida = "";
    	// The literal text "null" is how callers mark an absent value; such a value is sent as an
    	// empty element.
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

        if(PROXY_NFE.indexOf(":")>0){
            int tamanhoEnd=PROXY_NFE.length();
            int abrePorta=PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }
          // Errors while connecting, writing or reading the response are caught below, print "0"
          // and a message, and throw to the caller.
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
              // OutputStreamWriter encodes the body as UTF-8, as the envelope declares.
              Writer wout = new OutputStreamWriter(out, "UTF-8");
              String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
                "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
                "\t\t\t<soapenv:Body>\r\n"+
                "\t\t\t   <CFGAMBIENTENSEEX xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n" +
                "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
                "\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t\t<AMBIENTENSE>"+escaparXml(AMBIENTENSE)+"</AMBIENTENSE>\r\n" +
                "\t\t\t   </CFGAMBIENTENSEEX>\r\n" +
                "\t\t\t</soapenv:Body>\r\n"+
                "\t\t </soapenv:Envelope>\r\n";
              // The request is actually exchanged when getInputStream is called; an HTTP error
              // status makes it throw IOException.
              wout.write(xml); wout.flush(); wout.close();
              InputStreamReader inStr = new InputStreamReader( connection.getInputStream());
              BufferedReader in = new BufferedReader(inStr);
              int c;
              int tamanho=2048;
              char[] buffer = new char[tamanho];
              // A read failure goes on to the outer catch.
                while ((c = in.read(buffer, 0, tamanho)) != -1)
                  saida = saida + String.copyValueOf(buffer, 0, c);
                in.close();
               return saida;
          }catch(Exception e){System.out.println("0");System.out.println("Aplication server nao\ufffdinicializado");throw new RuntimeException(e);}
    }

    /**
     * Turns &, <, >, double quote and apostrophe into entities so values cannot alter the
     * envelope; "x>y" becomes "x&gt;y". Returns null for null.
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
