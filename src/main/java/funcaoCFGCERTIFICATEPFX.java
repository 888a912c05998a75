/*
 * Sends a PFX certificate and its password, taken from exactly four KEY;value arguments, through
 * metodoCFGCERTIFICATEPFX and prints a status line plus pipe-terminated text. A reply containing
 * 'document.cookie' stops the run before parsing. A SOAP fault maps known substrings to fixed
 * messages, or else prints the cleaned faultstring. Success prints the multi-line result with
 * every line closed by '|'.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGCERTIFICATEPFX;

public class funcaoCFGCERTIFICATEPFX {

	static Hashtable hashtable = new Hashtable() ;
	
 	public static void main(String args[]) {
   
		int argumets = args.length ;
		
		// Any count other than four prints '0|' and the count received, then exits.
		if (args.length != 4) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 4 parametros funcaoCFGCERTIFICATEPFX|");
			System.exit(0) ;
		}
		
		String[] variavel;
   		
		 // Each argument yields the text before its first ';' as the key and all after it as the value.
		 for(int x=0 ; x<args.length ; x++){
	    	
			variavel = SeparaArgumento.separar(args[x]);
    	  
    	hashtable.put(variavel[1],variavel[0]);
      
    }
     
    /*
     * Leitura dos parametros de entrada. Cada parametro contem uma informação, case sensitive 
     * (USERTOKEN;<token>
     * ID_ENT;00
     * CERTIFICATE;<arquivo do certificado>
     * PASSWORD;<senha>)
     */
    String USERTOKEN      = (String) hashtable.get("USERTOKEN");         if (USERTOKEN==null){USERTOKEN = " ";}
    String ID_ENT         = (String) hashtable.get("ID_ENT");             if (ID_ENT==null){ID_ENT = " ";}
    String CERTIFICATE     = (String) hashtable.get("CERTIFICATE");       if (CERTIFICATE==null){CERTIFICATE = " ";}
    // Keys that are absent are sent as a single space.
    String PASSWORD          = (String) hashtable.get("PASSWORD");           if (PASSWORD==null){PASSWORD = " ";}
    
    ReadXML XmlReturn = new ReadXML();
    
    metodoCFGCERTIFICATEPFX metd = new metodoCFGCERTIFICATEPFX();
    
    String xmlRetorno = metd.getCERTIFICATEPFX (USERTOKEN, ID_ENT, CERTIFICATE, PASSWORD);	    	   
    
	// Newlines are removed so the returned page prints as one line after '0|'.
	if(xmlRetorno.indexOf("document.cookie") > 0){			

		String xmlRetornoErro = xmlRetorno.replaceAll("\n","");
		System.out.println("0|");
		System.out.println("Ocorreu um erro no  arquivo de retorno: " + xmlRetornoErro+"|");
		System.exit(0);
	}

    String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGCERTIFICATEPFXRESPONSE","CFGCERTIFICATEPFXRESULT");
    
	if ( xmlRetorno.indexOf("Fault") > 0 ) {

		XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
		System.out.println("0|");   	        	   	        	
		// 'Invalida' has priority over 'ausentes' when both occur.
		if ( xmlRetorno.indexOf("Invalida") > 0 ) {
			System.out.print("Password - Invalida|");   	  
		}else if ( xmlRetorno.indexOf("ausentes") > 0 ) {
			System.out.print("Autoridades certificadoras - ausentes|");
		}else{   	    
			int inierror		= xmlRetorno.indexOf("<faultstring>");
			int	fimerror		= xmlRetorno.indexOf("</faultstring>"); 		
			// Adding 13 skips the '<faultstring>' tag itself.
			String retornoError 	= xmlRetorno.substring(inierror+13,fimerror);      		
			// Line breaks become spaces so the message stays on the single line that ends with
			// '|'.
			retornoError = retornoError.replaceAll("\n"," ");
			retornoError = retornoError.replaceAll("\r"," ");
			retornoError = retornoError.replaceAll("\r\n"," ");
			System.out.print(retornoError + "|");   			    
		}
		
	}else{

		System.out.println("1|"); 	 
		// Each newline becomes '|' plus a newline, so 'A\nB' prints as 'A|' and 'B|' once the
		// final pipe is added.
		retornaXmlRetorno=retornaXmlRetorno.replaceAll("\n","|\n");
		System.out.print(retornaXmlRetorno + "|");    
		
	}    
	

   }
}
