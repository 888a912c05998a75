/*
 * Sends one SOAP CFGAMBNFSE001 call to the nfse001.apw service on the PROXY_NFE host and returns
 * the reply text unparsed. The host is read once when the class loads and fixed into the URL,
 * SOAPAction and namespace. getCFGAMBNFSE001 clears the mandatory values given as "null" and
 * builds optional elements only for values that are not a single space. It then escapes everything
 * through escaparXml, posts the envelope and reads the reply. Connection, HTTP or read failures
 * throw to the caller.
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

public class metodoCFGAMBNFSE001 {

	/**
	 * Set once at class load; the URL and action constants below keep this host until the JVM
	 * restarts.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfse001.apw";
    public static final String  SOAP_ACTION ="http://"+PROXY_NFE+"/nfse001.apw/CFGAMBNFSE001";
    /**
     * The first nine values always produce an element; the last six are optional. A null among the
     * first ten throws NullPointerException before the try. A null among the last five is
     * dereferenced inside the try, so it reaches the outer catch and throws.
     */
    public String getCFGAMBNFSE001(String USERTOKEN,String ID_ENT,String AMBIENTENFSE,String MODNFSE,String VERSAONFSE, String CODMUN, String CODSIAFI, String USO,String MAXLOTE,String CNPJAUT,String ENVSINC,String LOGIN,String PASS,String AUTORIZACAO,String CHAVEAUTENTICACAO){
    	String saida = "";
    	// "null" marks a missing value for the first nine fields only; the optional six use a
    	// single space instead.
    	String chave = "null";
    	String porta = "";
    	if(USERTOKEN.equals(chave)){
    		USERTOKEN="";
    	}
    	if(ID_ENT.equals(chave)){
    		ID_ENT="";
    	}
    	if(AMBIENTENFSE.equals(chave)){
    		AMBIENTENFSE="";
    	}
    	if(MODNFSE.equals(chave)){
    		MODNFSE="";
    	}
    	if(VERSAONFSE.equals(chave)){
    		VERSAONFSE="";
    	}
    	if(MODNFSE.equals(chave)){
    		MODNFSE="";
    	}
    	if(VERSAONFSE.equals(chave)){
    		VERSAONFSE="";
    	}
    	if(CODMUN.equals(chave)){
    		CODMUN="";
    	}
    	if(CODSIAFI.equals(chave)){
    		CODSIAFI="";
    	}
    	if(USO.equals(chave)){
    		USO="";
    	}
    	if(MAXLOTE.equals(chave)){
    		MAXLOTE="";
    	}

        String server = DEFAULT_SERVER;

        // For "srv:8080" the colon is at index 3, so porta is ":8080" and Host becomes
        // "localhost:8080"; with no colon Host is just "localhost".
        if(PROXY_NFE.indexOf(":")>0){
            int tamanhoEnd=PROXY_NFE.length();
            int abrePorta=PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }
          // Any exception from here until the response is read prints "0" and a message, then
          // throws to the caller.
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
              // The writer encodes the body as UTF-8, as the envelope declares.
              Writer wout = new OutputStreamWriter(out, "UTF-8");
              // optional fields; a single space means "not informed"
              String xmlCompl = "";
              // Only an exact single space skips an element: an empty string still sends an empty
              // <CNPJAUT></CNPJAUT>. With CNPJAUT " " and LOGIN "u", xmlCompl holds only
              // "<LOGIN>u</LOGIN>".
              if(!CNPJAUT.equals(" ")){
              xmlCompl = xmlCompl + "<CNPJAUT>" +escaparXml(CNPJAUT)+"</CNPJAUT>";
              }
              if(!ENVSINC.equals(" ")){
              xmlCompl = xmlCompl + "<ENVSINC>" +escaparXml(ENVSINC)+"</ENVSINC>";
              }
              if(!LOGIN.equals(" ")){
              xmlCompl = xmlCompl + "<LOGIN>" +escaparXml(LOGIN)+"</LOGIN>";
              }
              if(!PASS.equals(" ")){
              xmlCompl = xmlCompl + "<PASS>" +escaparXml(PASS)+"</PASS>";
              }
              if(!AUTORIZACAO.equals(" ")){
            	  xmlCompl = xmlCompl + "<AUTORIZACAO>" +escaparXml(AUTORIZACAO)+"</AUTORIZACAO>";
                  }
              // Optional elements are joined with no line breaks and keep this fixed order after
              // MAXLOTE.
              if(!CHAVEAUTENTICACAO.equals(" ")){
                  xmlCompl = xmlCompl + "<CHAVEAUTENTICACAO>" +escaparXml(CHAVEAUTENTICACAO)+"</CHAVEAUTENTICACAO>";
                  }


              // Mandatory values are escaped here and the optional ones were escaped as xmlCompl
              // was built, so no raw value reaches the envelope.
              String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
                "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
                "\t\t\t<soapenv:Body>\r\n"+
                "\t\t\t   <CFGAMBNFSE001 xmlns='http://"+PROXY_NFE+"/nfse001.apw'>\r\n" +
                "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n" +
                "\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n" +
                "\t\t\t\t<AMBIENTENFSE>"+escaparXml(AMBIENTENFSE)+"</AMBIENTENFSE>\r\n" +
                "\t\t\t\t<MODNFSE>"+escaparXml(MODNFSE)+"</MODNFSE>\r\n" +
                "\t\t\t\t<VERSAONFSE>"+escaparXml(VERSAONFSE)+"</VERSAONFSE>\r\n" +
                "\t\t\t\t<CODMUN>"+escaparXml(CODMUN)+"</CODMUN>\r\n" +
                "\t\t\t\t<CODSIAFI>"+escaparXml(CODSIAFI)+"</CODSIAFI>\r\n" +
                "\t\t\t\t<USO>"+escaparXml(USO)+"</USO>\r\n" +
                "\t\t\t\t<MAXLOTE>"+escaparXml(MAXLOTE)+"</MAXLOTE>\r\n" +
                xmlCompl +
                "\t\t\t   </CFGAMBNFSE001>\r\n" +
                "\t\t\t</soapenv:Body>\r\n"+
                "\t\t </soapenv:Envelope>\r\n";
              // Closing the writer ends the body; getInputStream then gets the reply and throws
              // IOException on an HTTP error status.
              wout.write(xml); wout.flush(); wout.close();
              InputStreamReader inStr = new InputStreamReader( connection.getInputStream());
              BufferedReader in = new BufferedReader(inStr);
              int c;
              // The reply is read in chunks of up to 2048 chars until read returns -1; 3000 chars
              // take reads of 2048 and 952.
              int tamanho=2048;
              char[] buffer = new char[tamanho];
              // A read error goes on to the outer catch.
                while ((c = in.read(buffer, 0, tamanho)) != -1)
                  saida = saida + String.copyValueOf(buffer, 0, c);
                in.close();
               return saida;
          }catch(Exception e){System.out.println("0");System.out.println("Aplication server nao\ufffdinicializado");throw new RuntimeException(e);}
    }

    /**
     * Escapes the five XML special characters and copies others unchanged; "a'b" becomes
     * "a&apos;b". A null input returns null.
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
