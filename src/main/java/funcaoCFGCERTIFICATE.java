/*
 * Registers a certificate, private key and password by sending exactly five KEY;value arguments
 * through metodoCFGCERTIFICATE, then prints a status line and messages ending in '|'. Before any
 * XML handling, a reply containing 'document.cookie' is treated as an error page and ends the run.
 * Fault replies are classified by substrings of the raw text. A successful reply yields the
 * company name taken from the result.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGCERTIFICATE;

public class funcaoCFGCERTIFICATE {

	static Hashtable hashtable = new Hashtable() ;	
	
 	public static void main(String args[]) {
   
		int argumets = args.length ;
   	  
		
 		// Exactly five arguments are required; any other count prints '0|' and a message, then
 		// exits.
 		if (args.length != 5) {
 			System.out.println("0|");
 			System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 5 parametros funcaoCFGCERTIFICATE|");
 			System.exit(0) ;
 		}
   	    
 		String[] variavel;   		
    	  
   		// The text before ';' is stored as the key and the text after it as the value.
   		for(int x=0 ; x<args.length ; x++){
   			variavel = SeparaArgumento.separar(args[x]);   		    
   			hashtable.put(variavel[1],variavel[0]);
   		}
   	     
   	    /*
   	     * Leitura dos parametros de entrada. Cada parametro contem uma informação, case sensitive 
   	     * (USERTOKEN;<token>
   	     * ID_ENT;00
   	     * CERTIFICATE;<arquivo do certificado>
   	     * PRIVATEKEY;<arquivo da chave privada>
   	     * PASSWORD;<senha>)
   	     */
   	    String USERTOKEN 		= (String) hashtable.get("USERTOKEN");         if (USERTOKEN==null){USERTOKEN = " ";}
   	    String ID_ENT 			= (String) hashtable.get("ID_ENT"); 		   if (ID_ENT==null){ID_ENT = " ";}
   	    String CERTIFICATE 		= (String) hashtable.get("CERTIFICATE"); 	   if (CERTIFICATE==null){CERTIFICATE = " ";}
   	    String PRIVATEKEY 		= (String) hashtable.get("PRIVATEKEY");        if (PRIVATEKEY==null){PRIVATEKEY = " ";}
   	    String PASSWORD 		= (String) hashtable.get("PASSWORD"); 	       if (PASSWORD==null){PASSWORD = " ";}
   	    
   	    ReadXML XmlReturn = new ReadXML();
   	    metodoCFGCERTIFICATE metd = new metodoCFGCERTIFICATE();
   	    String xmlRetorno = metd.getCFGCERTIFICATE(USERTOKEN ,ID_ENT, CERTIFICATE, PRIVATEKEY, PASSWORD);    	         
   
   		// This check runs before the result is extracted, so an error page never reaches the fault
   		// or success branches. Newlines are stripped so the whole page prints on one line.
   		if(xmlRetorno.indexOf("document.cookie") > 0){			
			String xmlRetornoErro = xmlRetorno.replaceAll("\n","");
			System.out.println("0|");
			System.out.print("Ocorreu um erro no  arquivo de retorno: " + xmlRetornoErro+"|");
			System.exit(0);
		}
  
   	    String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGCERTIFICATERESPONSE","CFGCERTIFICATERESULT");  	    
   	    
		if ( xmlRetorno.indexOf("Fault") > 0 ) {  	
			
			XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
			System.out.println("0|");   	        	   	        	
			// 'Invalida' is tested before 'ausentes', so a reply holding both reports the password
			// message.
			if ( xmlRetorno.indexOf("Invalida") > 0 ) {
				System.out.print("Password - Invalida|");   	  
			}else if ( xmlRetorno.indexOf("ausentes") > 0 ) {
				System.out.print("Autoridades certificadoras - ausentes|");
			}else{   	    
				int ini_cer		= xmlRetorno.indexOf("<faultstring>");
				int	fim_cer		= xmlRetorno.indexOf("</faultstring>"); 		
				// The 13 skipped characters are the length of '<faultstring>', so msg holds only
				// the text between the opening and closing tags.
				String msg 		= xmlRetorno.substring(ini_cer+13,fim_cer);   	           
				xmlRetorno = xmlRetorno.replaceAll("\n","");
				System.out.print("Ocorreu um erro com o certificado: "+msg + " |");   			    
			}
   		}else{
   	
   			System.out.println("1|");    
   			int fim 	 = retornaXmlRetorno.length();
   			// The company name starts two characters past the first ':'. For example, 'abc: XYZ'
   			// gives ini 3 and substring(5) returns 'XYZ'. With no colon, ini is -1 and only the
   			// first character is dropped.
   			int ini 	 = retornaXmlRetorno.indexOf(":");      
   			String empresa = retornaXmlRetorno.substring(ini+2,fim);    
   			System.out.println( "Certificado - Ok|");
   			System.out.println( "PrivateKey - Ok|");
   			System.out.println( "Password - Ok|");
   			// The last line uses print, so the output ends without a trailing newline.
   			System.out.print( "Certificado registrado para a empresa: " + empresa + "|");    
   		}
   }
}
