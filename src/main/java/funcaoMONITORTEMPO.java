/*
 * Fetches a timing report through metodoMONITORTEMPO.getMONITORTEMPO using USERTOKEN, ID_ENT and
 * INTERVALO given as three NAME;value arguments. It prints the MONITORTEMPORESULT text or the
 * fault string, each followed by a pipe.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORTEMPO;

/**
 * 
 * Metodo que Busca o Tempo do Sefaz no Monitor WebServices
 * 
 */

public class funcaoMONITORTEMPO {

	static Hashtable hashtable = new java.util.Hashtable();
	
	public static void main (String[] args) {

		int argumets = args.length;
		if (args.length != 3)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 3 parametros " + "funcaoMONITORTEMPO" + "|");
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
		String INTERVALO = (String) hashtable.get("INTERVALO");
		// Missing names fall back to a single space rather than null before the call.
		if (INTERVALO == null){INTERVALO = " ";}

		ReadXML XmlReturn = new ReadXML();
		metodoMONITORTEMPO metd = new metodoMONITORTEMPO();
		String xmlRetorno = metd.getMONITORTEMPO(USERTOKEN, ID_ENT, INTERVALO);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "MONITORTEMPORESPONSE", "MONITORTEMPORESULT");

		// Only a Fault past the first character of the reply counts, and no 0| line precedes the
		// fault string.
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			
			System.out.println(retornaErro + "|");
		}else{
			System.out.println(retornaXmlRetorno + "|");
		}
	}
}
