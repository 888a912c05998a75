/*
 * Reads two key;value arguments and asks the service for one entity's parameters. It then prints
 * either "0|" with the fault text, or three values each on its own '|'-terminated line.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoGETPARAMNSE;

public class funcaoGETPARAMNSE {

	
static Hashtable hashtable = new Hashtable();

	
	
	public static void main(String[] args) {
	
		
		
		int argumets = args.length;
		
		if (args.length != 2) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 2 parametros funcaoGETPARAMNSE|");
			System.exit(0);
		}
		
		String variavel[];
		
		
		for (int x=0; x < args.length ; x++)
		{ 
				  variavel = SeparaArgumento.separar(args[x]);
				  // The text before the first ';' is the key and all after it the value, so "ID_ENT;5" maps
				  // ID_ENT to 5.
				  hashtable.put(variavel[1],variavel[0]);
		}
		
		// USERTOKEN has no default; it is passed on as null when absent.
		String USERTOKEN = (String) hashtable.get("USERTOKEN");

		String ID_ENT = (String) hashtable.get("ID_ENT");
			{if (ID_ENT == null) 
			ID_ENT = " ";}
		
		
		ReadXML XmlReturn = new ReadXML();		
		metodoGETPARAMNSE metd = new metodoGETPARAMNSE();
				
		
		
		
		String xmlRetornoCfgReady = metd.getGETPARAMNSE(USERTOKEN, ID_ENT);
			
	    // Only a "Fault" found after position 0 counts, and the fixed service-name prefix is
	    // stripped from the fault text.
	    if (xmlRetornoCfgReady.indexOf("Fault") >0)	{
				
				
				String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "SOAP-ENV:Fault", "faultstring");
				System.out.println("0|");
				retornaErro = retornaErro.replaceAll("TOTVS SPED Services : ", "");
				System.out.println(retornaErro+"|");
		
		}
	    
		 else{
				
			 // The success output has no "1|" line; the three values follow in fixed order:
			 // INCCULT, REGTRIB, SIMPNAC.
			 String retornaXmlRetornoCfgRD = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"GETPARAMNSERESULT", "INCCULT");
			 System.out.println(retornaXmlRetornoCfgRD+"|");
			 
			 retornaXmlRetornoCfgRD = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"GETPARAMNSERESULT", "REGTRIB");
			 System.out.println(retornaXmlRetornoCfgRD+"|");
			 
			 retornaXmlRetornoCfgRD = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"GETPARAMNSERESULT", "SIMPNAC");
			 System.out.println(retornaXmlRetornoCfgRD+"|");
			 
		}
	    
	}

}
