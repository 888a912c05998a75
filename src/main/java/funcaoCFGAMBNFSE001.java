/*
 * Turns at least nine KEY;value arguments into the fifteen NFS-e settings that metodoCFGAMBNFSE001
 * takes, then reports the web-service reply on standard output as pipe-terminated lines. A SOAP
 * fault prints only its faultstring. Otherwise a status line decided by the result text precedes
 * the result itself.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGAMBNFSE001;

public class funcaoCFGAMBNFSE001 {

	static Hashtable hashtable = new Hashtable() ;	
	
 	public static void main(String args[]) {

 		int argumets = args.length ;
 		
		// Only a lower bound of nine is enforced, so any number of extra arguments is accepted and
		// parsed.
		if (args.length < 9) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets +" ) de 11 parametros funcaoCFGAMBNFSE001|");
			System.exit(0) ;
		}
		
		 String[] variavel;
		 
		 // The key is the text before ';' and the value the text after it. When a key appears
		 // twice, the later argument wins because Hashtable.put replaces the earlier value.
		 for(int x=0 ; x<args.length ; x++){
			variavel = SeparaArgumento.separar(args[x]);
		    hashtable.put(variavel[1],variavel[0]);
		 }
   
		/*  
		 * Leitura dos parametros de entrada. Cada parametro contem uma informação, case sensitive 
		 * ( USERTOKEN;<token>
		 * ID_ENT;000001
		 * AMBIENTENFSE;AMBIENTENFSE
		 * MODNFSE;MODNFSE
		 * VERSAONFSE;VERSAONFSE
		 * CODMUN;CODMUN
		 * CODSIAFI;CODSIAFI
		 * USO;USO
		 * MAXLOTE;MAXLOTE
		 * CNPJAUT;CNPJAUT
		 * ENVSINC;ENVSINC
		 * LOGIN;LOGIN
		 * PASS;PASS
		 * AUTORIZACAO;AUTORIZACAO
		 * CHAVEAUTENTICACAO;CHAVEAUTENTICACAO
		 * )
		 */		
		
		String USERTOKEN 		= (String) hashtable.get("USERTOKEN"); if (USERTOKEN==null){USERTOKEN = " ";}
		// Every key not supplied, such as LOGIN or PASS when only nine arguments are given, is
		// sent as a single space.
		String ID_ENT 			= (String) hashtable.get("ID_ENT"); if (ID_ENT==null){ID_ENT = " ";}
		String AMBIENTENFSE 	= (String) hashtable.get("AMBIENTENFSE"); if (AMBIENTENFSE==null){AMBIENTENFSE = " ";}
		String MODNFSE 			= (String) hashtable.get("MODNFSE"); if (MODNFSE==null){MODNFSE = " ";}
		String CODMUN 			= (String) hashtable.get("CODMUN"); if (CODMUN==null){CODMUN = " ";}
		String VERSAONFSE 		= (String) hashtable.get("VERSAONFSE"); if (VERSAONFSE==null){VERSAONFSE = " ";}
		String CODSIAFI 		= (String) hashtable.get("CODSIAFI"); if (CODSIAFI==null){CODSIAFI = " ";}
		String USO 				= (String) hashtable.get("USO"); if (USO==null){USO = " ";}
		String MAXLOTE 			= (String) hashtable.get("MAXLOTE"); if (MAXLOTE==null){MAXLOTE = " ";}
		String CNPJAUT 			= (String) hashtable.get("CNPJAUT"); if (CNPJAUT==null){CNPJAUT = " ";}
		String ENVSINC 			= (String) hashtable.get("ENVSINC"); if (ENVSINC==null){ENVSINC = " ";}
		String LOGIN 			= (String) hashtable.get("LOGIN"); if (LOGIN==null){LOGIN = " ";}
		String PASS 			= (String) hashtable.get("PASS"); if (PASS==null){PASS = " ";}
		String AUTORIZACAO 		= (String) hashtable.get("AUTORIZACAO"); if (AUTORIZACAO==null){AUTORIZACAO = " ";}
		String CHAVEAUTENTICACAO = (String) hashtable.get("CHAVEAUTENTICACAO"); if (CHAVEAUTENTICACAO==null){CHAVEAUTENTICACAO = " ";}
   
		ReadXML XmlReturn = new ReadXML();
		metodoCFGAMBNFSE001 metd = new metodoCFGAMBNFSE001();
   
		// The argument order here differs from the order of the local declarations: VERSAONFSE is
		// passed before CODMUN.
		String xmlRetornoCfgConnect = metd.getCFGAMBNFSE001( USERTOKEN, ID_ENT, AMBIENTENFSE, MODNFSE, VERSAONFSE, CODMUN, CODSIAFI, USO, MAXLOTE, CNPJAUT, ENVSINC, LOGIN, PASS, AUTORIZACAO, CHAVEAUTENTICACAO);
   
		String retornaXmlRetornoCfgConnect = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"CFGAMBNFSE001RESPONSE","CFGAMBNFSE001RESULT");
   
		// The fault text is taken from the raw reply, not from the extracted result.
		if ( xmlRetornoCfgConnect.indexOf("Fault") > 0 ) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgConnect,"SOAP-ENV:Fault","faultstring");
			System.out.println( retornaErro + "|");
		}else { 
			// 'SUCESSO' anywhere in the result gives '1|', and otherwise a '2' gives '0|'. With
			// neither, only the result line is printed.
			if ( retornaXmlRetornoCfgConnect.indexOf("SUCESSO") > -1 ) { 
				System.out.println("1|");
			}else if ( retornaXmlRetornoCfgConnect.indexOf("2") > -1 ) {
				System.out.println("0|");
			}
			System.out.println( retornaXmlRetornoCfgConnect + "|");
		}

   }
}
