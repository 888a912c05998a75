/*
 * Sets the operating mode for an entity through metodoCFGMODALIDADE, using at least three
 * KEY;value arguments, with MODELO optional. It prints pipe-terminated lines. A SOAP fault prints
 * only its faultstring. Success echoes the requested MODALIDADE before the extracted result, and
 * neither branch prints a status line.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGMODALIDADE;

public class funcaoCFGMODALIDADE {
	static Hashtable hashtable = new Hashtable() ;
	
	public static void main(String args[]) {
	
	 int argumets = args.length ;
	 	
	 // Three arguments pass this check, so MODELO may be left out.
	 if (args.length < 3) {
	     System.out.println("0|");
	     System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 4 parametros funcaoCFGMODALIDADE|");
	     System.exit(0) ;
	   }
	  	
	 String[] variavel;
	  
	 // Text before ';' becomes the key and text after it the value, so 'MODALIDADE;1' maps
	 // MODALIDADE to 1.
	 for(int x=0 ; x<args.length ; x++){
	   variavel = SeparaArgumento.separar(args[x]);
	     hashtable.put(variavel[1],variavel[0]);
	 }
	        	
	        String USERTOKEN        = (String) hashtable.get("USERTOKEN"); 	if (USERTOKEN==null){USERTOKEN = " ";}
	        String ID_ENT         	= (String) hashtable.get("ID_ENT");       	if (ID_ENT==null){ID_ENT = " ";}
	        String MODALIDADE       = (String) hashtable.get("MODALIDADE"); 	if (MODALIDADE==null){MODALIDADE = " ";}
	        // Unlike the other keys, a missing MODELO is sent as the four-letter text 'null', not
	        // a space.
	        String MODELO			= (String) hashtable.get("MODELO"); 		if (MODELO==null){MODELO   = "null";}
	    	
	        ReadXML XmlReturn = new ReadXML();
	        metodoCFGMODALIDADE metd = new metodoCFGMODALIDADE();
	        String xmlRetorno = metd.getCFGMODALIDADE(USERTOKEN, ID_ENT, MODALIDADE, MODELO);
	        String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGMODALIDADERESPONSE","CFGMODALIDADERESULT");
	        
	        if ( xmlRetorno.indexOf("Fault") > 0 )  {
	        	String retornaErro =  XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");  	    		   	    		   	    		       	
				System.out.println( retornaErro + "|");
	        }else { 	   	    			    	      	    		
				// The echoed value is the input MODALIDADE, not anything read from the reply.
				System.out.println( MODALIDADE +"|");
				System.out.println( retornaXmlRetorno + "|");
	        }       
	    } 
}
