/*
 * Checks the connection for one USERTOKEN;value argument by calling metodoCFGCONNECT. It prints
 * '0|' and the SOAP faultstring when the reply contains a fault, or '1|' and the extracted
 * CFGCONNECTRESULT text otherwise.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGCONNECT;

public class funcaoCFGCONNECT {
 
 static Hashtable hashtable = new Hashtable() ;
 
 public static void main(String args[]) {
   
   int argumets = args.length ;
   	    
   // Exactly one argument is accepted; any other count prints '0|' and the count received, then
   // exits.
   if (args.length != 1) {
       System.out.println("0|");
       System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 1 argumento funcaoCFGCONNECT|");
		   System.exit(0) ;
	 }
   	    
   		String[] variavel;   		
    	  
   		// The argument is split on ';', and the part before it must be 'USERTOKEN' for the token
   		// to be found below.
   		for(int x=0 ; x<args.length ; x++){
   			variavel = SeparaArgumento.separar(args[x]);   		    
   			hashtable.put(variavel[1],variavel[0]);
   		}
   	     
   	    /*
   	     * Leitura dos parametros de entrada. 
   	     * 
   	     * Cada parametro contem uma informação, case sensitive 
   	     * (USERTOKEN;<token>)
   	     */      
   	    String USERTOKEN = (String) hashtable.get("USERTOKEN"); if (USERTOKEN==null){USERTOKEN = " ";}   	    
   	    ReadXML XmlReturn = new ReadXML();
   	    metodoCFGCONNECT metd = new metodoCFGCONNECT();   	   
   	    String xmlRetornoCfgConnect = metd.getCFGCONNECT(USERTOKEN);   
   	    // The result is extracted before the fault test but is printed only in the success branch.
   	    String  retornaXmlRetornoCfgConnect = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"CFGCONNECTRESPONSE","CFGCONNECTRESULT");  
   	    // The fault branch is taken only when 'Fault' appears after position 0 of the raw reply.
   	    if ( xmlRetornoCfgConnect.indexOf("Fault") > 0 ) {
   	    	String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"SOAP-ENV:Fault","faultstring");
   	    	System.out.println("0|");
   	    	System.out.println( retornaErro + "|");
   	    }else {
   	    	System.out.println("1|");
   	    	System.out.println( retornaXmlRetornoCfgConnect + "|");   	    	
   	    }
   	     
   }
}
