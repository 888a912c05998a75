/*
 * Command-line entry point that takes four or five "KEY;value" arguments, the fifth being XJUST.
 * It sends them with USERTOKEN, ID_ENT, ID and XML to metodoCANCELANOTAS.getCANCELANOTAS. Missing
 * fields default to a single space. The reply prints as the trimmed STRING value under ID plus
 * "|", as "0|" when that value is blank, or as the faultstring on a SOAP fault.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCANCELANOTAS;

public class funcaoCANCELANOTAS {

	static Hashtable hashtable = new Hashtable();

	/**
	 * USERTOKEN;USERTOKEN
	 * ID_ENT;ID_ENT
	 * ID;ID
	 * XML;String_xml_ou_nome_do_arquivo_xml
	 * XJUST;Justificativa
	 */
	public static void main(final String[] args) {
		
		int argumets = args.length;
		// Both four and five arguments are accepted, though the message mentions only five.
		if ((args.length!=5) && (args.length!=4))	{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoCANCELANOTAS|");
			System.exit(0);
		}

		if(args.length==4){
		// This is seeded before parsing, so an XJUST argument, when present, overwrites it. With
		// four arguments XJUST holds the text "null", not a null reference, so the single-space
		// default below never applies and "null" is what gets sent.
		hashtable.put("XJUST", "null");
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

		String ID_ENT = (String) hashtable.get("ID_ENT");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(ID_ENT== null){
		    ID_ENT=" ";
		  }

		String ID = (String) hashtable.get("ID");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(ID== null){
		    ID=" ";
		  }

		String XML = (String) hashtable.get("XML");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(XML== null){
		    XML=" ";
		  }

		String XJUST = (String) hashtable.get("XJUST");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(XJUST== null){
		    XJUST=" ";
		  }

		ReadXML XmlReturn = new ReadXML();
		metodoCANCELANOTAS metd = new metodoCANCELANOTAS();
		String xmlRetorno = metd.getCANCELANOTAS(USERTOKEN, ID_ENT, ID, XML, XJUST);

		// This is computed before the fault test and is used only on the success path.
		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "ID", "STRING");

		if (xmlRetorno.indexOf("Fault")>0){

			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.print(retornaErro + "|");
		} 

		else{
			// Trimming turns a whitespace-only value into the empty string, which is then printed
			// as "0|".
			retornaXmlRetorno = retornaXmlRetorno.trim();

        	if(retornaXmlRetorno.equals(""))
        	{retornaXmlRetorno = "0";}

			System.out.print(retornaXmlRetorno + "|");
		}
	}
}
