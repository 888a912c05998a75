/*
 * Reads two key;value arguments and fetches the mail login, password and server for one entity. It
 * prints them after a "1|" status line, each ending in '|', or prints "0|" and the fault text.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoGETPOPMAIL;

public class funcaoGETPOPMAIL {

	static Hashtable hashtable = new Hashtable();
	
	
	public static void main(String[] args) {
	
		int argumets = args.length;
		
		
		if (args.length != 2) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 2 parametros funcaoGETPOPMAIL|");
			System.exit(0);
		}
	
		
		String variavel[];
	
			for (int x=0; x < args.length ; x++){ 
				  variavel = SeparaArgumento.separar(args[x]);
				  
				  hashtable.put(variavel[1],variavel[0]);
			}
			
			
			// Both keys default to a single space, so neither is passed on as null.
			String USERTOKEN = (String) hashtable.get("USERTOKEN");
				if (USERTOKEN == null) 
				USERTOKEN = " ";
				
			
			
			String ID_ENT = (String) hashtable.get("ID_ENT");
				{if (ID_ENT == null) 
				ID_ENT = " ";}
			
			
							
			ReadXML XmlReturn = new ReadXML();		
			metodoGETPOPMAIL metd = new metodoGETPOPMAIL();
					
			
			String xmlRetorno = metd.getGETPOPMAIL(USERTOKEN, ID_ENT);
			
			// The three fields are joined with "\n" before the fault check, so that a single
			// replacement can later close every line.
			String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"GETPOPMAILRESULT", "LOGINACCOUNT") + "\n" +
											 XmlReturn.getXMLOutput(xmlRetorno,"GETPOPMAILRESULT", "MAILPASSWORD") + "\n" +
											 XmlReturn.getXMLOutput(xmlRetorno,"GETPOPMAILRESULT", "MAILSERVER");
			
	
			// Only a "Fault" found after position 0 selects the error lines.
			if (xmlRetorno.indexOf("Fault") >0){
				
				
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
				System.out.println("0|");
				System.out.println(retornaErro+"|");
			}
		
				else {
				System.out.println("1|");					  
					
				// For example, "a\nb\nc" becomes "a|\nb|\nc", and the appended '|' closes the last
				// line.
				retornaXmlRetorno = retornaXmlRetorno.replaceAll("\n", "|\n");
				System.out.println(retornaXmlRetorno+"|");
				
				}		
		
	}

}
