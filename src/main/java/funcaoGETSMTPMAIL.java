/*
 * Reads two key;value arguments and fetches the five outgoing-mail settings of one entity. It
 * prints them after "1|", each line ending in '|', or prints "0|" and the fault text.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoGETSMTPMAIL;

public class funcaoGETSMTPMAIL {

	
/**
 * Filled by main; a repeated key keeps the value of the later argument.
 */
static Hashtable hashtable = new Hashtable();

		
	public static void main(String[] args) {
		
		
		int argumets = args.length;
		
		if (args.length != 2) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 2 parametros funcaoGETSMTPMAIL|");
			System.exit(0);
		}	

		
		String variavel[];
	
			for (int x=0; x < args.length ; x++){ 
				  variavel = SeparaArgumento.separar(args[x]);
				  hashtable.put(variavel[1],variavel[0]);
			}
			
			
			String USERTOKEN = (String) hashtable.get("USERTOKEN");
				if (USERTOKEN == null) 
				USERTOKEN = " ";
				
			
			
			String ID_ENT = (String) hashtable.get("ID_ENT");
				{if (ID_ENT == null) 
				ID_ENT = " ";}
			
			
							
			ReadXML XmlReturn = new ReadXML();		
			metodoGETSMTPMAIL metd = new metodoGETSMTPMAIL();
					
			
			String xmlRetorno = metd.getGETSMTPMAIL(USERTOKEN, ID_ENT);
			
			
			// The five fields are joined with "\n" in a fixed order, and that order is the order
			// of the output lines.
			String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"GETSMTPMAILRESULT", "AUTHENTICATIONREQUERED") + "\n" +
					XmlReturn.getXMLOutput(xmlRetorno,"GETSMTPMAILRESULT", "LOGINACCOUNT") + "\n" +
					XmlReturn.getXMLOutput(xmlRetorno,"GETSMTPMAILRESULT", "MAILACCOUNT") + "\n" +
					XmlReturn.getXMLOutput(xmlRetorno,"GETSMTPMAILRESULT", "MAILPASSWORD") + "\n" +
					XmlReturn.getXMLOutput(xmlRetorno,"GETSMTPMAILRESULT", "MAILSERVER");
			
			
				
			// Only a "Fault" found after position 0 selects the error lines.
			if (xmlRetorno.indexOf("Fault") >0){
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
				System.out.println("0|");
				System.out.println(retornaErro+"|");
			}
		
				else {
				System.out.println("1|");					  
				retornaXmlRetorno = retornaXmlRetorno.replaceAll("\n", "|\n");
				// Each "\n" gains a '|' before it; print, not println, leaves the final '|'
				// without a line break.
				System.out.print(retornaXmlRetorno+"|");
				
				}		
	}
}
