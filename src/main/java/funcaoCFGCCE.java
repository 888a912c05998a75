/*
 * Collects at least nine KEY;value arguments describing CCe settings and sends them through
 * metodoCFGCCE. The reply is then printed as pipe-terminated lines. On a SOAP fault the output is
 * '0|' followed by the faultstring. Otherwise it is '1|' followed by seven fields read from
 * CFGCCERESULT.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGCCE;

public class funcaoCFGCCE {

	static Hashtable hashtable = new Hashtable() ;
	
	public static void main(String args[]) {
		
		int argumets = args.length ;
		
		// Only a minimum is checked, so arguments beyond nine are parsed as well.
		if (args.length < 9) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 9 parametros funcaoCFGCCE|");
			System.exit(0) ;
		}
		String[] variavel;
		 
		// Each argument is split at its first ';': the text before it becomes the key and all after it
		// the value, as in 'AMBIENTECCE;2'.
		for(int x = 0 ; x < args.length ; x++){
			
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1],variavel[0]);     		
		}
		 
		// Keys left out default to a single space, which is what gets sent for them.
		String USERTOKEN 		= (String) hashtable.get("USERTOKEN"); if (USERTOKEN==null){USERTOKEN = " ";}
		String ID_ENT 			= (String) hashtable.get("ID_ENT"); if (ID_ENT==null){ID_ENT = " ";}
		String AMBIENTECCE 		= (String) hashtable.get("AMBIENTECCE"); if (AMBIENTECCE==null){AMBIENTECCE = " ";}
		String VERCCELAYOUT 	= (String) hashtable.get("VERCCELAYOUT"); if (VERCCELAYOUT==null){VERCCELAYOUT = " ";}
		String VERCCELAYEVEN 	= (String) hashtable.get("VERCCELAYEVEN"); if (VERCCELAYEVEN==null){VERCCELAYEVEN = " ";}
		String VERCCEEVEN 		= (String) hashtable.get("VERCCEEVEN"); if (VERCCEEVEN==null){VERCCEEVEN = " ";}
		String VERCCE 			= (String) hashtable.get("VERCCE"); if (VERCCE==null){VERCCE = " ";}
		String HORAVERAOCCE 	= (String) hashtable.get("HORAVERAOCCE"); if (HORAVERAOCCE==null){HORAVERAOCCE = " ";}
		String HORARIOCCE 		= (String) hashtable.get("HORARIOCCE"); if (HORARIOCCE==null){HORARIOCCE = " ";}
		
		ReadXML leitor = new ReadXML();
   
		metodoCFGCCE metodo = new metodoCFGCCE();
		
   
		String xmlRetorno = metodo.getCFGCCE( USERTOKEN, ID_ENT, AMBIENTECCE, VERCCELAYOUT, VERCCELAYEVEN, VERCCEEVEN, VERCCE, HORAVERAOCCE, HORARIOCCE);
		
		// 'Fault' must appear after the first character to select the error branch.
		if ( xmlRetorno.indexOf("Fault") > 0 ) {
			
			String retornaErro = leitor.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");	
			System.out.println("0|");
			System.out.println( retornaErro + "|");
			
		}else {
			System.out.println("1|");

			// The fields are printed in a fixed order that callers read positionally: AMBIENTE,
			// HORARIOCCE, HORAVERAOCCE, VERCCE, VERCCEEVEN, VERCCELAYEVEN, VERCCELAYOUT. This is
			// not the order in which they were passed in.
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","AMBIENTE") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","HORARIOCCE") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","HORAVERAOCCE") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","VERCCE") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","VERCCEEVEN") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","VERCCELAYEVEN") + "|");
			System.out.println( leitor.getXMLOutput(xmlRetorno,"CFGCCERESULT","VERCCELAYOUT") + "|");
			
		}
   }
}
