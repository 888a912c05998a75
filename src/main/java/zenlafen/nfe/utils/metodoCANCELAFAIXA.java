/*
 * Sends one CANCELAFAIXA SOAP request to the nfesbra.apw service on the PROXY_NFE host, passing a
 * token, ID_ENT and the range IDINICIAL to IDFINAL, and returns the raw reply text. The host is
 * read once at class load and fixes the endpoint, SOAPAction and namespace. Literal "null"
 * arguments become empty, values are escaped into the body, and a failed request throws.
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

public class metodoCANCELAFAIXA {

  static getEnv proxynfe = new getEnv();
  
  static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
  
 
  public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfesbra.apw";

  public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfesbra.apw/CANCELAFAIXA";

  // escapes text placed inside an XML element
  private static String escapeXml(String valor) {
    // Ampersands are replaced before angle brackets so no entity is escaped twice.
    return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Arguments must not be Java null; the range values are sent as given, with no check that
   * IDINICIAL precedes IDFINAL.
   */
  public String getCANCELAFAIXA(String USERTOKEN, String ID_ENT, String IDINICIAL, String IDFINAL) {

  String saida = "";
  String chave = "null";
  String porta = "";
  
  // the literal text "null" stands for an empty value
  if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
  if (IDINICIAL.equals(chave)) { IDINICIAL = ""; }
  if (IDFINAL.equals(chave)) { IDFINAL = ""; }
  if (ID_ENT.equals(chave)) { ID_ENT = ""; }
  

  String server = DEFAULT_SERVER;

  // For "srv:8080" porta becomes ":8080", colon included; a colon at index 0 is ignored.
  if (PROXY_NFE.indexOf(":") > 0) {
    
    int tamanhoEnd = PROXY_NFE.length();
    int abrePorta = PROXY_NFE.indexOf(":");
    
    porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);    
  }

  try {
    URL u = new URL (server);
    URLConnection uc = u.openConnection();
    HttpURLConnection connection = (HttpURLConnection) uc;

    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("SOAPAction", SOAP_ACTION);
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
    connection.setRequestProperty("User-Agent", "Axis/1.4");
    connection.setRequestProperty("Host", "localhost" + porta);
    connection.setRequestProperty("Pragma", "no-cache");

    OutputStream out = connection.getOutputStream();

    Writer wout = new OutputStreamWriter(out, "UTF-8");


    // USERTOKEN, ID_ENT, IDINICIAL and IDFINAL sit directly inside CANCELAFAIXA, in this order,
    // with no wrapping element.
    String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
 + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
 + "\t\t\t<soapenv:Body>\r\n"
 + "\t\t\t   <CANCELAFAIXA xmlns='http://"+ PROXY_NFE+ "/nfesbra.apw'>\r\n"
 + "\t\t\t\t <USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n"
 + "\t\t\t\t <ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"
 + "\t\t\t\t <IDINICIAL>" + escapeXml(IDINICIAL) + "</IDINICIAL>\r\n"
 + "\t\t\t\t <IDFINAL>" + escapeXml(IDFINAL) + "</IDFINAL>\r\n"
 + "\t\t\t   </CANCELAFAIXA>\r\n"
 + "\t\t\t</soapenv:Body>\r\n"
 + "\t\t </soapenv:Envelope>\r\n";


    wout.write(xml);
    wout.flush();
    // Closing completes the body, which must happen before getInputStream sends the request.
    wout.close();

    InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
    BufferedReader in = new BufferedReader(inStr);

    int tamanho = 2048;
    int c = 0;
    char[] buffer = new char[tamanho];

      // Reads 2048 characters per call until -1; a read error goes on to the outer catch.
      while ((c = in.read(buffer, 0, tamanho)) != -1) {
        saida += String.copyValueOf(buffer, 0, c);
      }
        in.close();


  } catch(Exception e) {
	  	
    // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
    System.out.println("0");
    System.out.println("Aplication server nao\ufffdinicializado");
    throw new RuntimeException(e);	 
  }
 
    return saida;
  }
}
