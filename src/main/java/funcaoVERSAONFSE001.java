/*
 * Command-line entry point that takes exactly two key;value arguments, looks up USERTOKEN and
 * CODMUN among them, and passes both to metodoVERSAONFSE001.getVERSAONFSE001. The returned SOAP
 * text goes through ReadXML.getXMLOutput twice: once for the VERSAONFSE001RESULT element, and
 * again for faultstring when a fault is present. Results go to standard output as a status line,
 * 1| on success or 0| on failure, followed by the value ending in a pipe.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoVERSAONFSE001;

public class funcaoVERSAONFSE001 {

static java.util.Hashtable hashtable = new Hashtable();	

	public static void main(String[] args) {
		
		int argumets = args.length;
		
		// Any count other than two prints the failure status and exits with code 0, so callers
		// must read the 0| line rather than the exit code.
		if ( args.length != 2 ) {
			
		    System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 2 parametros funcaoVERSAONFSE001");			
			System.exit(0);
		
		}else{
		
			String[] variavel;
			
			for (int x = 0; x < args.length; x++) {
								
				variavel = SeparaArgumento.separar(args[x]);

				hashtable.put(variavel[1], variavel[0]);
				
			}
			
			//----------------------------------------------------------------------------------------------------------{
			// Bloco de captura de parametros do objeto HashTable									   					    
			//----------------------------------------------------------------------------------------------------------{

	        String USERTOKEN = (String)hashtable.get("USERTOKEN");

		    // Absent keys become a single space, not null, before being sent.
		    if (USERTOKEN==null) USERTOKEN = " ";
		    
	        String CODMUN = (String)hashtable.get("CODMUN");

		    if (CODMUN==null) CODMUN = " ";

		    //----------------------------------------------------------------------------------------------------------{
			// Bloco de Chamada do Metodo 																			    
			//----------------------------------------------------------------------------------------------------------{

		    ReadXML XmlReturn = new ReadXML();
		    
		    metodoVERSAONFSE001 metd = new metodoVERSAONFSE001();

		    String xmlRetorno = metd.getVERSAONFSE001(
								                   	USERTOKEN,CODMUN
								                  );

		    String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"VERSAONFSE001RESPONSE","VERSAONFSE001RESULT");		
		    
     		// Only a Fault found after the first character counts, and the test runs on the raw
     		// response, not on the extracted result.
     		if(xmlRetorno.indexOf("Fault") >0 ){
   		
		    	String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");			  	
		    	
			    System.out.println("0|");
		    	System.out.println(retornaErro+"|");
			    		    	             	        	        	        	      	        		    	
		    }else{
		    			    	
		    	// An empty result still reports success, with 0| as its value line.
		    	if(!retornaXmlRetorno.equals("")){
		    	
		    		System.out.println("1|\n"+retornaXmlRetorno+"|");

		    	}else{
		    	
		    		System.out.println("1|\n0|");
		    		
		    	}    	
		    	
		    }

		}
		
	}

}
