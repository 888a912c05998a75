/*
 * Sends one ADMSIGNATARIOS SOAP request to the spedadm.apw service on the PROXY_NFE host and
 * returns the raw reply text. The host, read once at class load, sets the endpoint, SOAPAction and
 * namespace. getADMSIGNATARIOS clears literal "null" arguments, escapes the values into a
 * SIGNATARIO element, POSTs the envelope and collects the reply in chunks, throwing if the
 * request fails.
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

public class metodoADMSIGNATARIOS {

  static getEnv proxynfe = new getEnv();
  
  static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
  
 
  /**
   * Here the spedadm.apw path sits directly under the host, with no /nfe/ segment.
   */
  public static final String DEFAULT_SERVER = "http://" + PROXY_NFE   + "/spedadm.apw";

  public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/spedadm.apw/ADMSIGNATARIOS";

  // escapes text placed inside an XML element
  private static String escapeXml(String valor) {
    // Ampersands go first so entities from the later replacements stay intact.
    return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * All six arguments must be non-null; the case-sensitive "null" check calls equals on each one.
   */
  public String getADMSIGNATARIOS(String USERTOKEN, String COD_ASSIN, String CRC, String ID_ENT, String ID_PART, String IDENT_QUALIF) {

  String saida = "";
  String chave = "null";
  String porta  ="";
  
  // the literal text "null" stands for an empty value
  if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
  if (COD_ASSIN.equals(chave)) { COD_ASSIN = ""; }
  if (CRC.equals(chave)) { CRC = ""; }
  if (ID_ENT.equals(chave)) { ID_ENT = ""; }
  if (ID_PART.equals(chave)) { ID_PART = ""; }
  if (IDENT_QUALIF.equals(chave)) { IDENT_QUALIF = ""; }
  

  String server = DEFAULT_SERVER;

  // For "srv:8080" porta becomes ":8080" and the Host header "localhost:8080"; without a colon it
  // stays "localhost".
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


    String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
 + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
 + "\t\t\t<soapenv:Body>\r\n"
 + "\t\t\t   <ADMSIGNATARIOS xmlns='http://"+ PROXY_NFE + "/spedadm.apw'>\r\n"
+ "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n"
+ "\t\t\t\t<SIGNATARIO>\r\n"
+ "\t\t\t\t   <COD_ASSIN>" + escapeXml(COD_ASSIN) + "</COD_ASSIN>\r\n"
+ "\t\t\t\t   <CRC>" + escapeXml(CRC) + "</CRC>\r\n"
+ "\t\t\t\t   <ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"
+ "\t\t\t\t   <ID_PART>" + escapeXml(ID_PART) + "</ID_PART>\r\n"
+ "\t\t\t\t   <IDENT_QUALIF>" + escapeXml(IDENT_QUALIF) + "</IDENT_QUALIF>\r\n"
+ "\t\t\t\t</SIGNATARIO>\r\n"
 + "\t\t\t   </ADMSIGNATARIOS>\r\n"
 + "\t\t\t</soapenv:Body>\r\n"
 + "\t\t </soapenv:Envelope>\r\n";


    wout.write(xml);
    wout.flush();
    // The body must be complete before getInputStream below sends the request and waits for the
    // reply.
    wout.close();

    // An error status throws here and is handled by the outer catch.
    InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
    BufferedReader in = new BufferedReader(inStr);

    int tamanho = 2048;
    int c = 0;
    char[] buffer = new char[tamanho];

      // Appends the reply 2048 characters at a time; a read error goes on to the outer catch.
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
