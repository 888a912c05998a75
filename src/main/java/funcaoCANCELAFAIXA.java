/*
 * Command-line entry point that parses four "KEY;value" arguments and defaults any missing
 * USERTOKEN, ID_ENT, IDINICIAL or IDFINAL to a single space. It passes them to
 * metodoCANCELAFAIXA.getCANCELAFAIXA. From the reply it prints the STRING value under ID followed
 * by "|", or the faultstring when the response is a SOAP fault.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCANCELAFAIXA;

public class funcaoCANCELAFAIXA {

  static Hashtable hashtable = new Hashtable();

  
  public static void main(String[] args) {

	  int argumets = args.length;
	  // Exactly four arguments are required. Otherwise it prints status 0 and a message, then
	  // exits with code 0.
	  if (args.length!=4)	{
		  System.out.println("0|");
		  System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoCANCELAFAIXA|");
		  System.exit(0);
	  }

    String[] variavel;

    for (int x = 0; x < args.length; x++) {
      variavel = SeparaArgumento.separar(args[x]);
      hashtable.put(variavel[1], variavel[0]);
    }



    /**
     * Usuario logado 
     */
    String USERTOKEN = (String) hashtable.get("USERTOKEN");
          /**
     * Preencehr com caracter vazio caso nao queira enviar o parametro
     */
    if(USERTOKEN== null){
        USERTOKEN=" ";
    }

    // ID_ENT and the two bounds IDINICIAL and IDFINAL get the same single-space default as
    // USERTOKEN.
    String ID_ENT = (String) hashtable.get("ID_ENT");
          /**
     * Preencehr com caracter vazio caso nao queira enviar o parametro
     */
    if(ID_ENT== null){
        ID_ENT=" ";
    }
    
    String IDINICIAL = (String) hashtable.get("IDINICIAL");
          /**
     * Preencehr com caracter vazio caso nao queira enviar o parametro
     */
    if(IDINICIAL== null){
        IDINICIAL=" ";
    }

    String IDFINAL = (String) hashtable.get("IDFINAL");
          /**
     * Preencehr com caracter vazio caso nao queira enviar o parametro
     */
    if(IDFINAL== null){
        IDFINAL=" ";
    }


    ReadXML XmlReturn = new ReadXML();
    metodoCANCELAFAIXA metd = new metodoCANCELAFAIXA();
    String xmlRetorno = metd.getCANCELAFAIXA(USERTOKEN, ID_ENT, IDINICIAL, IDFINAL);

    // Takes the STRING content inside ID from the response. This value is computed even when the
    // response later proves to be a fault.
    String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "ID", "STRING");

    if (xmlRetorno.indexOf("Fault") > 0) {

      String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");

      // Neither branch prints a 0 or 1 status line, so a caller can tell a fault from a success
      // only by the text itself.
      System.out.println(retornaErro + "|");
    } else {

      System.out.println(retornaXmlRetorno + "|");
    }
  }
}
