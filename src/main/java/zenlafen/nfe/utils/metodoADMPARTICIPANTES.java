/*
 * Sends one ADMPARTICIPANTES SOAP request to the spedadm.apw service on the host held in PROXY_NFE
 * and returns the raw reply text. The host is read once when the class loads and fixes the
 * endpoint, the SOAPAction header and the body namespace. getADMPARTICIPANTES turns each literal
 * "null" argument into an empty string, escapes every value into a PARTICIPANTE element, POSTs the
 * envelope and reads the reply in chunks. A failure to connect, send or read the reply prints "0" and throws to the caller.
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

public class metodoADMPARTICIPANTES {

  static getEnv proxynfe = new getEnv();
  
  /**
   * Set once during class initialisation and used as the host and optional port of every URL, so a
   * change to the variable only takes effect in a new JVM.
   */
  static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
  
 
  /**
   * POST target; the service path sits under /nfe/ on the PROXY_NFE host.
   */
  public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfe/spedadm.apw";

  public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfe/spedadm.apw/ADMPARTICIPANTES";

  // escapes text placed inside an XML element
  private static String escapeXml(String valor) {
    // The ampersand is replaced first so the entities made by the later replacements are not
    // escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
    return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * No argument may be a Java null; the result is the full reply text.
   */
  public String getADMPARTICIPANTES( String USERTOKEN, String BAIRRO, String CEP, String CEP_CP, String CNPJ, String COD_MUN, String COD_PAIS, String COD_REL, String COMPL, String CP, String CPF, String DDD, String DTFIM, String DTINI, String ENDERECO, String FAX, String FONE, String ID_ENT, String IE, String IE_ST, String IM, String MUN, String NIT, String NOME, String NUM, String SUFRAMA, String UF) {

  String saida = "";
  // The match is case-sensitive, so "NULL" or " null" pass through unchanged, and a Java null
  // argument throws NullPointerException on its equals call.
  String chave = "null";
  String porta = "";
  
  // the literal text "null" stands for an empty value
  if (USERTOKEN.equals(chave)) { USERTOKEN = ""; }
  if (BAIRRO.equals(chave)) { BAIRRO = ""; }
  if (CEP.equals(chave)) { CEP = ""; }
  if (CEP_CP.equals(chave)) { CEP_CP = ""; }
  if (CNPJ.equals(chave)) { CNPJ = ""; }
  if (COD_MUN.equals(chave)) { COD_MUN = ""; }
  if (COD_PAIS.equals(chave)) { COD_PAIS = ""; }
  if (COD_REL.equals(chave)) { COD_REL = ""; }
  if (COMPL.equals(chave)) { COMPL = ""; }
  if (CP.equals(chave)) { CP = ""; }
  if (CPF.equals(chave)) { CPF = ""; }
  if (DDD.equals(chave)) { DDD = ""; }
  if (DTFIM.equals(chave)) { DTFIM = ""; }
  if (DTINI.equals(chave)) { DTINI = ""; }
  if (ENDERECO.equals(chave)) { ENDERECO = ""; }
  if (FAX.equals(chave)) { FAX = ""; }
  if (FONE.equals(chave)) { FONE = ""; }
  if (ID_ENT.equals(chave)) { ID_ENT = ""; }
  if (IE.equals(chave)) { IE = ""; }
  if (IE_ST.equals(chave)) { IE_ST = ""; }
  if (IM.equals(chave)) { IM = ""; }
  if (MUN.equals(chave)) { MUN = ""; }
  if (NIT.equals(chave)) { NIT = ""; }
  if (NOME.equals(chave)) { NOME = ""; }
  if (NUM.equals(chave)) { NUM = ""; }
  if (SUFRAMA.equals(chave)) { SUFRAMA = ""; }
  if (UF.equals(chave)) { UF = ""; }
  

  String server = DEFAULT_SERVER;

  // A colon at index 0 is ignored; for "srv:8080" abrePorta is 3 and porta becomes ":8080", colon
  // included.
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
    // With no port porta stays empty and the header is just "localhost".
    connection.setRequestProperty("Host", "localhost" + porta);
    connection.setRequestProperty("Pragma", "no-cache");

    OutputStream out = connection.getOutputStream();

    Writer wout = new OutputStreamWriter(out, "UTF-8");


    // Field elements are written in the fixed order below, each value escaped, so the text cannot
    // break the envelope's markup.
    String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
 + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
 + "\t\t\t<soapenv:Body>\r\n"
 + "\t\t\t   <ADMPARTICIPANTES xmlns='http://"+ PROXY_NFE + "/spedadm.apw'>\r\n"
+ "\t\t\t\t<USERTOKEN>" + escapeXml(USERTOKEN) + "</USERTOKEN>\r\n"
+ "\t\t\t\t<PARTICIPANTE>\r\n"
+ "\t\t\t\t   <BAIRRO>" + escapeXml(BAIRRO) + "</BAIRRO>\r\n"
+ "\t\t\t\t   <CEP>" + escapeXml(CEP) + "</CEP>\r\n"
+ "\t\t\t\t   <CEP_CP>" + escapeXml(CEP_CP) + "</CEP_CP>\r\n"
+ "\t\t\t\t   <CNPJ>" + escapeXml(CNPJ) + "</CNPJ>\r\n"
+ "\t\t\t\t   <COD_MUN>" + escapeXml(COD_MUN) + "</COD_MUN>\r\n"
+ "\t\t\t\t   <COD_PAIS>" + escapeXml(COD_PAIS) + "</COD_PAIS>\r\n"
+ "\t\t\t\t   <COD_REL>" + escapeXml(COD_REL) + "</COD_REL>\r\n"
+ "\t\t\t\t   <COMPL>" + escapeXml(COMPL) + "</COMPL>\r\n"
+ "\t\t\t\t   <CP>" + escapeXml(CP) + "</CP>\r\n"
+ "\t\t\t\t   <CPF>" + escapeXml(CPF) + "</CPF>\r\n"
+ "\t\t\t\t   <DDD>" + escapeXml(DDD) + "</DDD>\r\n"
+ "\t\t\t\t   <DTFIM>" + escapeXml(DTFIM) + "</DTFIM>\r\n"
+ "\t\t\t\t   <DTINI>" + escapeXml(DTINI) + "</DTINI>\r\n"
+ "\t\t\t\t   <ENDERECO>" + escapeXml(ENDERECO) + "</ENDERECO>\r\n"
+ "\t\t\t\t   <FAX>" + escapeXml(FAX) + "</FAX>\r\n"
+ "\t\t\t\t   <FONE>" + escapeXml(FONE) + "</FONE>\r\n"
+ "\t\t\t\t   <ID_ENT>" + escapeXml(ID_ENT) + "</ID_ENT>\r\n"
+ "\t\t\t\t   <IE>" + escapeXml(IE) + "</IE>\r\n"
+ "\t\t\t\t   <IE_ST>" + escapeXml(IE_ST) + "</IE_ST>\r\n"
+ "\t\t\t\t   <IM>" + escapeXml(IM) + "</IM>\r\n"
+ "\t\t\t\t   <MUN>" + escapeXml(MUN) + "</MUN>\r\n"
+ "\t\t\t\t   <NIT>" + escapeXml(NIT) + "</NIT>\r\n"
+ "\t\t\t\t   <NOME>" + escapeXml(NOME) + "</NOME>\r\n"
+ "\t\t\t\t   <NUM>" + escapeXml(NUM) + "</NUM>\r\n"
+ "\t\t\t\t   <SUFRAMA>" + escapeXml(SUFRAMA) + "</SUFRAMA>\r\n"
+ "\t\t\t\t   <UF>" + escapeXml(UF) + "</UF>\r\n"
+ "\t\t\t\t</PARTICIPANTE>\r\n"
 + "\t\t\t   </ADMPARTICIPANTES>\r\n"
 + "\t\t\t</soapenv:Body>\r\n"
 + "\t\t </soapenv:Envelope>\r\n";


    wout.write(xml);
    wout.flush();
    // Closing finishes the request body; the request is sent and awaited only when getInputStream
    // is called next.
    wout.close();

    // An error status or refused connection throws here and lands in the outer catch.
    InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
    BufferedReader in = new BufferedReader(inStr);

    int tamanho = 2048;
    int c = 0;
    char[] buffer = new char[tamanho];

      // Reads up to 2048 characters per call; a 5000-character reply takes reads of 2048, 2048 and
      // 904 before -1 ends the loop.
      while ((c = in.read(buffer, 0, tamanho)) != -1) {
        saida += String.copyValueOf(buffer, 0, c);
      }
        // A read error skips this close and goes on to the outer catch.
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
