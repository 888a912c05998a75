/*
 * Asks for the SEFAZ service status through metodoMONITORSEFAZ.getMONITORSEFAZ with
 * USERTOKEN;value and ID_ENT;value arguments, and prints normal| or contingencia| followed by the
 * result text.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORSEFAZ;

/**
 * 
 * Metodo que Busca os Serviço do Sefaz no Monitor WebServices
 * 
 */

public class funcaoMONITORSEFAZ {

	static Hashtable hashtable = new java.util.Hashtable();
	
	public static void main (String[] args) {

		int argumets = args.length;
		if (args.length != 2)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 2 parametros " + "funcaoMONITORSEFAZ" + "|");
			System.exit(0);
		}
		
		String variavel[];
		for (int x = 0; x < args.length; x++)
		{

			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null){USERTOKEN = " ";}
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null){ID_ENT = " ";}

		ReadXML XmlReturn = new ReadXML();
		metodoMONITORSEFAZ metd = new metodoMONITORSEFAZ();
		String xmlRetorno = metd.getMONITORSEFAZ(USERTOKEN, ID_ENT);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "MONITORSEFAZRESPONSE", "MONITORSEFAZRESULT");

		// On a fault only the fault string is printed, with no 0| line before it.
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			
			System.out.println(retornaErro + "|");
		} else if (retornaXmlRetorno.indexOf("107") > 0)
		{
			// Any 107 past the first character of the result counts as normal. One at index 0, or
			// none at all, falls through to contingencia.
			System.out.println("normal" + "|");
		} else
		{
			System.out.println("contingencia" + "|");
			// Line breaks become spaces so the result stays on one line.
			System.out.println(retornaXmlRetorno.replaceAll("\n", " ") + "|");
		}
	}

}
