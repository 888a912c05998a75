/*
 * Command-line entry point that reads four "KEY;value" arguments (USERTOKEN, ID_ENT, ID, XML) and
 * defaults any missing one to a single space. It passes them to metodoCANCELANOTA.getCANCELANOTA.
 * From the reply it prints the trimmed STRING value under ID followed by "|", or "0|" when that
 * value is blank, or the faultstring when the response is a SOAP fault.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCANCELANOTA;

public class funcaoCANCELANOTA {

  static Hashtable hashtable = new Hashtable();

  /**************************************************************
  USERTOKEN;USERTOKEN
  ID_ENT;ID_ENT
  ID;ID
  XML;XML
  **************************************************************/

  public static void main(String[] args) {

	int argumets = args.length;
	// Exactly four arguments are required. Any other count prints status 0 and a message, then
	// exits with code 0.
	if (args.length!=4)	{
		System.out.println("0|");
		System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoCANCELANOTAS|");
		System.exit(0);
	}
	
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
    * Preencehr com caracter vazio caso nao queira enviar o parametro
    */
    if(USERTOKEN== null){
      USERTOKEN=" ";
    }

    /**
    * <code>ID_ENT</code>
    */
    String ID_ENT = (String) hashtable.get("ID_ENT");
      /**
    * Preencehr com caracter vazio caso nao queira enviar o parametro
    */
    if(ID_ENT== null){
      ID_ENT=" ";
    }

    /**
    * <code>ID</code>
    */
    String ID = (String) hashtable.get("ID");
      /**
    * Preencehr com caracter vazio caso nao queira enviar o parametro
    */
    if(ID== null){
      ID=" ";
    }

    /**
    * <code>XML</code>
    */
    String XML = (String) hashtable.get("XML");
      /**
    * Preencehr com caracter vazio caso nao queira enviar o parametro
    */
    if(XML== null){
      XML=" ";
    }


    ReadXML XmlReturn = new ReadXML();
    metodoCANCELANOTA metd = new metodoCANCELANOTA();
    String xmlRetorno = metd.getCANCELANOTA(USERTOKEN, ID_ENT, ID, XML);

    // This is extracted before the fault test, so it is computed on both paths.
    String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "ID", "STRING");

    if (xmlRetorno.indexOf("Fault") > 0) {
      String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
      // The fault path prints no status line, only the message followed by "|".
      System.out.print(retornaErro + "|");
    } else {
      // Trimming makes a whitespace-only result count as empty, so "  " prints as "0|".
      retornaXmlRetorno = retornaXmlRetorno.trim();
      if(retornaXmlRetorno.equals("")){
        retornaXmlRetorno = "0";
     }
      System.out.print(retornaXmlRetorno + "|");
    }
  }

}
