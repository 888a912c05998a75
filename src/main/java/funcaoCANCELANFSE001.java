/*
 * Command-line entry point that sends a batch of numbered records in one request. After USERTOKEN
 * and ID_ENT, each record contributes four arguments suffixed 1, 2, 3 and so on (CODMUN, ID,
 * NFSECANCELADA, XML). These are gathered into rows of a two-dimensional array and passed to
 * metodoCANCELANFSE001.getCANCELANFSE001. A successful reply is turned into plain text by
 * stripping the SOAP wrapper tags with string replacements. That leaves one returned value per
 * line, each ending in "|".
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCANCELANFSE001;

public class funcaoCANCELANFSE001 {
  static Hashtable hashtable = new Hashtable();

  /**************************************************************

   Parametros padronizados:

    USERTOKEN;USERTOKEN
    ID_ENT;ID_ENT
    CODMUN1;CODMUN1
    ID1;ID1
    NFSECANCELADA1;NFSECANCELADA1
    XML1;XML1
  
  Se houver mais de uma especificar uma coluna para cada:
   
    CODMUN2;CODMUN2
    CODMUN3;CODMUN3
    ID2;ID2
    ID3;ID3
    NFSECANCELADA2;NFSECANCELADA2
    NFSECANCELADA3;NFSECANCELADA3
    XML2;XML2
    XML3;XML3


  **************************************************************/

  public static void main(String[] args) {

    // There is no argument-count check here; the number of rows below is derived from the count
    // instead.
    String[] variavel;

    for (int x = 0; x < args.length; x++) {
      variavel = SeparaArgumento.separar(args[x]);
      hashtable.put(variavel[1], variavel[0]);
    }

    /**
    * <code>USERTOKEN</code>
    */
    String USERTOKEN = (String) hashtable.get("USERTOKEN");
      /**
      * Preencher com bracos caso nao queira enviar o parametro
      */
    if(USERTOKEN== null){
      USERTOKEN=" ";
    }  

    /**
    * <code>ID_ENT</code>
    */
    String ID_ENT = (String) hashtable.get("ID_ENT");
      /**
      * Preencher com bracos caso nao queira enviar o parametro
      */
    if(ID_ENT== null){
      ID_ENT=" ";
    }  

    String[][] xml;

    // quatro parametros por nota, alem de USERTOKEN e ID_ENT
    int totalReg = (args.length-2)/4;

    // Integer division drops leftover arguments. For example, 10 and 11 arguments both give
    // (n-2)/4 = 2 rows, and 0 or 1 argument gives 0 rows because Java division truncates toward
    // zero.
    xml = new String[totalReg][5];	
 
    for (int x = 1; x <= totalReg; x++) {

      // Row x-1 reads the keys suffixed with x, so row 0 reads CODMUN1, ID1, NFSECANCELADA1 and
      // XML1. A suffix that was not supplied leaves null in its cell, because no blank default is
      // applied.
      xml[(x-1)][0] = (String) hashtable.get("CODMUN" + x);

      xml[(x-1)][1] = (String) hashtable.get("ID" + x);

      xml[(x-1)][2] = (String) hashtable.get("NFSECANCELADA" + x);

      xml[(x-1)][3] = (String) hashtable.get("XML" + x);

      // The fifth column of every row holds the same fixed literal.
      xml[(x-1)][4] = "encodedxml64";
    }

    ReadXML XmlReturn = new ReadXML();
    metodoCANCELANFSE001 metd = new metodoCANCELANFSE001();
    String xmlRetorno = metd.getCANCELANFSE001(USERTOKEN, ID_ENT, xml);
    
    if (xmlRetorno.indexOf("Fault") > 0) {
      String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
      System.out.println("0|");
      System.out.print(retornaErro + "|");
    } else {
           String newLine = System.getProperty("line.separator");
      String retorno = xmlRetorno;
      // Double quotes become single quotes first, so the fixed declaration and envelope text on
      // the next line, written with single quotes, can match.
      retorno = retorno.replaceAll("\"", "\'");
      // This uses replace, a literal match, because the text contains '?' and '.', which
      // replaceAll would treat as regex symbols.
      retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>", "");
      retorno = retorno.replaceAll("<soap:Body>", "");
      retorno = retorno.replaceAll("<CANCELANFSE001RESPONSE xmlns='http://webservices.totvs.com.br/nfse001.apw'>", "");
      retorno = retorno.replaceAll("<CANCELANFSE001RESULT><ID>", "");
      retorno = retorno.replaceAll("<STRING>", "");
      // Each closing STRING tag becomes "|" plus the platform line separator. Two returned values
      // therefore print as two lines, each ending in "|".
      retorno = retorno.replaceAll("</STRING>", "|"+newLine);
      retorno = retorno.replace("</ID></CANCELANFSE001RESULT>", "");
      retorno = retorno.replaceAll("</CANCELANFSE001RESPONSE>", "");
      retorno = retorno.replaceAll("</soap:Body></soap:Envelope>", "");  
      // If nothing remains after stripping, a lone 0 is printed with no "|" and no newline.
      if(retorno.equals("")){
        System.out.print('0');
      }else{
        System.out.print(retorno);
      }
    }
  }
}
