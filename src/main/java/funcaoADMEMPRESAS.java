/*
 * Sends company registration data, given as KEY;VALUE arguments, to a remote service and reports
 * the outcome on standard output. main parses exactly thirty arguments into the static table and
 * reads each field with a single-space default. It passes the fields to
 * metodoADMEMPRESAS.getADMEMPRESAS and uses ReadXML to pull either the result or the fault text
 * out of the returned XML. The first output line is 1| or 0|, the second the extracted text ending
 * in |.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoADMEMPRESAS;

public class funcaoADMEMPRESAS {
	
	static Hashtable hashtable = new Hashtable();
	
	public static void main( String[] args ){	
		int argumets = args.length;
		// Thirty arguments are required, one per field read below; any other count prints 0| with
		// a message and exits with status 0.
		if( args.length != 30 ){
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 30 parametros funcaoADMEMPRESAS|");
			System.exit(0);
		}
		String variavel[];
		
		// each argument has the form KEY;VALUE
		for ( int x=0; x<args.length; x++ ){
			variavel = SeparaArgumento.separar(args[x]);
			// A repeated key overwrites the earlier value, so the count check can pass while some
			// field is absent and falls back to its default.
			hashtable.put(variavel [1], variavel [0]);
		}
			
		// USERTOKEN alone has no default and is passed on as null when absent.
		String USERTOKEN  = (String)hashtable.get("USERTOKEN");
		
		String CNPJ       = (String)hashtable.get("CNPJ");
		if (CNPJ == null){ CNPJ = " ";}
		
		String CPF        = (String)hashtable.get("CPF");
		if (CPF == null){ CPF = " ";}
		
		String IE         = (String)hashtable.get("IE");
		if (IE == null){ IE = " ";}
		
		String UF         = (String)hashtable.get("UF");
		if (UF == null){ UF = " ";}
		
		String BAIRRO     = (String)hashtable.get("BAIRRO");
		if (BAIRRO == null){ BAIRRO = " ";}
		
		String CEP        = (String)hashtable.get("CEP");
		if (CEP == null){ CEP = " ";}
		
		String CEP_CP     = (String)hashtable.get("CEP_CP");
		if (CEP_CP == null){ CEP_CP = " ";}
		
		String COD_MUN    = (String)hashtable.get("COD_MUN");
		if (COD_MUN == null){ COD_MUN = " ";}
		
		String COD_PAIS   = (String)hashtable.get("COD_PAIS");
		if (COD_PAIS == null){ COD_PAIS = " ";}
		
		String COMPL      = (String)hashtable.get("COMPL");
		if (COMPL == null){ COMPL = " ";}
		
		String CP         = (String)hashtable.get("CP");
		if (CP == null){ CP = " ";}
		
		String DDD        = (String)hashtable.get("DDD");
		if (DDD == null){ DDD = " ";}
		
		String EMAIL      = (String)hashtable.get("EMAIL");
		if (EMAIL == null){ EMAIL = " ";}
		
		String ENDERECO   = (String)hashtable.get("ENDERECO");
		if (ENDERECO == null){ ENDERECO = " ";}
		
		String FANTASIA   = (String)hashtable.get("FANTASIA");
		if (FANTASIA == null){ FANTASIA = " ";}
		
		String FAX        = (String)hashtable.get("FAX");
		if (FAX == null){ FAX = " ";}
		
		String FONE       = (String)hashtable.get("FONE");
		if (FONE == null){ FONE = " ";}
		
		String ID_MATRIZ  = (String)hashtable.get("ID_MATRIZ");
		if (ID_MATRIZ == null){ ID_MATRIZ = " ";}
		
		String IM         = (String)hashtable.get("IM");
		if (IM == null){ IM = " ";}
		
		String INDSITESP  = (String)hashtable.get("INDSITESP");
		if (INDSITESP == null){ INDSITESP = " ";}
		
		String MUN        = (String)hashtable.get("MUN");
		if (MUN == null){ MUN = " ";}
		
		String NIRE 	  = (String)hashtable.get("NIRE");
		if (NIRE == null){ NIRE = " ";}
		
		String DTRE 	  = (String)hashtable.get("DTRE");
		if (DTRE == null){ DTRE = " ";}
		
		String NIT        = (String)hashtable.get("NIT");
		if (NIT == null){ NIT = " ";}
		
		String NOME       = (String)hashtable.get("NOME");
		if (NOME == null){ NOME = " ";}
		
		String NUM        = (String)hashtable.get("NUM");
		if (NUM == null){ NUM = " ";}
		
		String SUFRAMA    = (String)hashtable.get("SUFRAMA");
		if (SUFRAMA == null){ SUFRAMA = " ";}
		
		String CODE        = (String)hashtable.get("CODE");
		if (CODE == null){ CODE = " ";}
		
		String DESCRIPTION    = (String)hashtable.get("DESCRIPTION");
		if (DESCRIPTION == null){ DESCRIPTION = " ";}

		
        ReadXML XmlReturn = new ReadXML();        
        metodoADMEMPRESAS metd = new metodoADMEMPRESAS();
        
        // Arguments are positional and listed in a different order from the reads above, so any
        // new field has to go in at its matching position.
        String xmlRetornoCfgReady = metd.getADMEMPRESAS( USERTOKEN, BAIRRO, CEP, CEP_CP,
        														CNPJ, COD_MUN, COD_PAIS,
        														COMPL, CP, CPF, DDD, EMAIL,
        														ENDERECO, FANTASIA, FAX, FONE,
        														ID_MATRIZ,IE, IM, INDSITESP,
        														MUN, NIRE, DTRE, NIT, NOME, 
        														NUM, SUFRAMA, UF, CODE, DESCRIPTION );        														        	
        // The result element is extracted before the fault check and is printed only on the
        // success branch.
        String retornaXmlRetornoCfgReady = (XmlReturn.getXMLOutput(xmlRetornoCfgReady,"ADMEMPRESASRESPONSE","ADMEMPRESASRESULT"));     
        // A response counts as a fault when Fault appears anywhere after its first character.
        if( xmlRetornoCfgReady.indexOf("Fault")>0){        	
        	String retornaErro = (XmlReturn.getXMLOutput(xmlRetornoCfgReady,"SOAP-ENV:Fault","faultstring"));        	
        	System.out.println("0|");
        	// A fixed service-name prefix is removed from the fault text before it is printed.
        	retornaErro = retornaErro.replaceAll("TOTVS SPED Services : ", " ");
        	System.out.println(retornaErro+"|"); 	
        }
        else {        	
        	System.out.println("1|");
        	System.out.println(retornaXmlRetornoCfgReady+"|");        	
        }

	}
}
