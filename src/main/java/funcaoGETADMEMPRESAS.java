/*
 * Turns five key;value arguments into a table and sends the token and four company identifiers to
 * the service. It then prints a '|'-terminated status line, followed by the result text or the
 * fault message.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoGETADMEMPRESAS;

public class funcaoGETADMEMPRESAS {

	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) {
		
		int argumets = args.length;
		
		// Exactly five arguments are required; any other count prints "0|" and a message, then
		// exits with status 0.
		if (args.length != 5) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoGETADMEMPRESAS|");
			System.exit(0);
		}
		
		String variavel[];
		
			for (int x=0; x < args.length ; x++){ 
				  variavel = SeparaArgumento.separar(args[x]);
				  hashtable.put(variavel[1],variavel[0]);
			}
			
			// USERTOKEN has no default here and goes on as null when absent, while the other keys
			// fall back to a single space.
			String USERTOKEN = (String) hashtable.get("USERTOKEN");
			String CNPJ = (String) hashtable.get("CNPJ"); 
			{
				if (CNPJ == null) 
				CNPJ = " ";}
		
			String CPF = (String) hashtable.get("CPF");
				{if (CPF == null) 
				CPF = " ";}
			
			String IE = (String) hashtable.get("IE");
			{if (IE == null) 
			IE = " ";}
				
			String UF = (String) hashtable.get("UF");
			{if (UF == null) 
			UF = " ";}
			
			
			
			ReadXML XmlReturn = new ReadXML();		
			metodoGETADMEMPRESAS metd = new metodoGETADMEMPRESAS();
			
			
			String xmlRetornoCfgReady = metd.getGETADMEMPRESAS(USERTOKEN, CNPJ, CPF, IE, UF);
			
			// The result is extracted before the fault check, so it is read even when the fault
			// branch below ignores it.
			String retornaXmlRetornoCfgReady = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"GETADMEMPRESASIDRESPONSE", "GETADMEMPRESASIDRESULT");
			
			
			// Only a "Fault" found after position 0 selects the error lines.
			if (xmlRetornoCfgReady.indexOf("Fault") >0){
				
				
				String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "SOAP-ENV:Fault", "faultstring");
				System.out.println("0|");
				// A fixed service-name prefix is cut from the fault text before printing.
				retornaErro = retornaErro.replaceAll("TOTVS SPED Services : ", "");
				System.out.println(retornaErro+"|");
			}
		
				else {
				System.out.println("1|");					  
				System.out.println(retornaXmlRetornoCfgReady+"|");
				
				}		
		
		
	}

}
