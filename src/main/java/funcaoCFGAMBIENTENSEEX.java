/*
 * Reads KEY;value arguments into a table, passes USERTOKEN, ID_ENT and AMBIENTENSE to
 * metodoCFGAMBIENTENSEEX, and prints pipe-terminated lines to standard output. A SOAP fault in the
 * reply prints only its faultstring. Otherwise a status line picked from the result text comes
 * first, followed by the result.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGAMBIENTENSEEX;

public class funcaoCFGAMBIENTENSEEX {

	static Hashtable hashtable = new Hashtable() ;	
	
	
 	public static void main(String args[]) {

 		int argumets = args.length ;
 		
		if (args.length != 3) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 3 parametros funcaoCFGAMBIENTENSEEX|");
			System.exit(0) ;
		}
		
		 String[] variavel;
		 
		 // Each argument is KEY;value: the text before the first ';' is the key and all after it the
		 // value, so 'ID_ENT;000001' maps ID_ENT to 000001.
		 for(int x=0 ; x<args.length ; x++){
			variavel = SeparaArgumento.separar(args[x]);
		    hashtable.put(variavel[1],variavel[0]);
		 }
   
		/*  
		 * Leitura dos parametros de entrada. Cada parametro contem uma informação, case sensitive 
		 * ( USERTOKEN;<token>
		 * ID_ENT;000001
		 * AMBIENTENSE;AMBIENTENSE
		 * )
		 */		
				 
		String USERTOKEN 		= (String) hashtable.get("USERTOKEN"); if (USERTOKEN==null){USERTOKEN = " ";}
		// Missing keys become a single space, so the call below never receives null.
		String ID_ENT 			= (String) hashtable.get("ID_ENT"); if (ID_ENT==null){ID_ENT = " ";}
		String AMBIENTENSE 		= (String) hashtable.get("AMBIENTENSE"); if (AMBIENTENSE==null){AMBIENTENSE = " ";}
   
		ReadXML XmlReturn = new ReadXML();
		metodoCFGAMBIENTENSEEX metd = new metodoCFGAMBIENTENSEEX();
   
		String xmlRetornoCfgConnect = metd.getCFGAMBIENTENSEEX(USERTOKEN, ID_ENT, AMBIENTENSE);
   
		String retornaXmlRetornoCfgConnect = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"CFGAMBIENTENSEEXRESPONSE","CFGAMBIENTENSEEXRESULT");
   
		// A 'Fault' counts only when found after position 0.
		if ( xmlRetornoCfgConnect.indexOf("Fault") > 0 ) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"SOAP-ENV:Fault","faultstring");
			System.out.println( retornaErro + "|");
		}else { 
			// The '1' test runs first, so a result such as '12' prints '1|'. A result with neither
			// digit gets no status line before it.
			if ( retornaXmlRetornoCfgConnect.indexOf("1") > -1 ) { 
				System.out.println("1|");
			}else if ( retornaXmlRetornoCfgConnect.indexOf("2") > -1 ) {
				System.out.println("2|");
			}
			System.out.println( retornaXmlRetornoCfgConnect + "|");
		}

   }
}
