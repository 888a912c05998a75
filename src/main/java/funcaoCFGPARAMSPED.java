/*
 * Command-line entry point that sends an entity's SPED settings, taken from NAME;value arguments,
 * to metodoCFGPARAMSPED.getCFGPARAMSPED and prints the result as lines ending in a pipe. After the
 * arguments are parsed into the static hashtable, eighteen named settings are read with defaults.
 * Any arguments beyond those eighteen are read as numbered DOCUMENTOMODELOn/DOCUMENTOAMBIENTEn
 * pairs into a two-column array, which is passed last. ReadXML then extracts either
 * CFGPARAMSPEDRESULT or the faultstring.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGPARAMSPED;

/***********************************************************************
 * Chama o servico CFGPARAMSPED e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <USACOLAB>
 *
 * <NUMRETNF>
 * 
 * <AMBIENTE>
 *
 * <MODALIDADE>
 *
 * <VERSAONFE>
 *
 * <VERSAONSE>
 * 
 * <VERSAODPEC>
 *
 * <VERSAOCTE>
 *
 * <USERNEOG>
 *
 * <PASSWORD>
 *
 * <CONFALL>
 * 
 * <DOCSCOL>
 *
 * <AMBNFECOLAB>
 *
 * <AMBCTECOLAB>
 *
 * <NFECANCEVENTO>
 *
 * <NFEDISTRDANFE>
 * 
 * <DOCUMENTOMODELO>
 *
 * <DOCUMENTOAMBIENTE>
 *
 * @return <CFGPARAMSPEDRESULT>
 */
  
public class funcaoCFGPARAMSPED
{
	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) 		
	{
		int argumets = args.length;
		
		// Only a lower bound of 16 is checked, so extra arguments that carry the document pairs
		// are allowed.
		if (args.length < 16)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 18 parametros funcaoCFGPARAMSPED|");
			System.exit(0);
		}
		
		String[] variavel;		
		
		for (int x=0; x< args.length; x++)
		{
			variavel = SeparaArgumento.separar(args[x]);		
			
			hashtable.put(variavel[1], variavel[0]);
		}
				
		String USERTOKEN	= (String) hashtable.get("USERTOKEN"); 	
		
		if (USERTOKEN == null)
		{
			USERTOKEN = " ";
		}
		
		String ID_ENT	= (String) hashtable.get("ID_ENT"); 	
		
		if (ID_ENT == null)
		{
			ID_ENT = " ";
		}		
				
		String USACOLAB	= (String) hashtable.get("USACOLAB"); 	
		
		if (USACOLAB == null)
		{
			USACOLAB = " ";
		}
		
		String NUMRETNF	= (String) hashtable.get("NUMRETNF"); 	
		
		if (NUMRETNF == null)
		{
			NUMRETNF = " ";
		}	

		String AMBIENTE	= (String) hashtable.get("AMBIENTE"); 	
		
		if (AMBIENTE == null)
		{
			AMBIENTE = " ";
		}	
				
		String MODALIDADE	= (String) hashtable.get("MODALIDADE"); 	
		
		if (MODALIDADE == null)
		{
			MODALIDADE = " ";
		}
	
		String VERSAONFE	= (String) hashtable.get("VERSAONFE"); 	
		
		if (VERSAONFE == null)
		{
			VERSAONFE = " ";
		}			

		String VERSAONSE	= (String) hashtable.get("VERSAONSE"); 	
		
		if (VERSAONSE == null)
		{
			VERSAONSE = " ";
		}		

		String VERSAODPEC	= (String) hashtable.get("VERSAODPEC"); 	
		
		if (VERSAODPEC == null)
		{
			VERSAODPEC = " ";
		}		
				
		String VERSAOCTE	= (String) hashtable.get("VERSAOCTE"); 	
		
		if (VERSAOCTE == null)
		{
			VERSAOCTE = " ";
		}		
								
		String USERNEOG	= (String) hashtable.get("USERNEOG"); 	
		
		if (USERNEOG == null)
		{
			USERNEOG = " ";
		}			
		
		String PASSWORD	= (String) hashtable.get("PASSWORD"); 	
		
		if (PASSWORD == null)
		{
			PASSWORD = " ";
		}	

		String CONFALL	= (String) hashtable.get("CONFALL"); 	
		
		if (CONFALL == null)
		{
			CONFALL = " ";
		}	

		String DOCSCOL	= (String) hashtable.get("DOCSCOL"); 	
		
		if (DOCSCOL == null)
		{
			DOCSCOL = " ";
		}	

		String AMBNFECOLAB	= (String) hashtable.get("AMBNFECOLAB"); 	
		
		if (AMBNFECOLAB == null)
		{
			AMBNFECOLAB = " ";
		}		
				
		String AMBCTECOLAB	= (String) hashtable.get("AMBCTECOLAB"); 	
		
		if (AMBCTECOLAB == null)
		{
			AMBCTECOLAB = " ";
		}		

		// Unlike the other settings, these two default to FALSE and 0 rather than to a single
		// space.
		String NFECANCEVENTO	= (String) hashtable.get("NFECANCEVENTO"); 	
		
		if (NFECANCEVENTO == null)
		{
			NFECANCEVENTO = "FALSE";
		}	
		
		String NFEDISTRDANFE	= (String) hashtable.get("NFEDISTRDANFE"); 	
		
		if (NFEDISTRDANFE == null)
		{
			NFEDISTRDANFE = "0";
		}	
		
		// For 16 or 17 arguments, l_qtd is raised to 18 or 19, so the pair count below comes out
		// as 0 rather than negative.
		int l_qtd = args.length;
		
		if (l_qtd <  18)
		{
			l_qtd =  args.length + 2;
		}
					
		// pares DOCUMENTOMODELOn / DOCUMENTOAMBIENTEn alem dos 18 parametros fixos
		String[][] docs = new String[(l_qtd - 18)/2][2];
				
		// The pair count is (l_qtd - 18) / 2 using integer division. With 22 arguments there are 2
		// rows, read from DOCUMENTOMODELO1/DOCUMENTOAMBIENTE1 and
		// DOCUMENTOMODELO2/DOCUMENTOAMBIENTE2, and 23 arguments also give 2. A number not supplied
		// leaves that row's cells null, because no default is applied here.
		for (int x=1; x<= (l_qtd - 18)/2; x++)
		{
			docs[x-1][0] = (String) hashtable.get("DOCUMENTOMODELO"+x);
			docs[x-1][1] = (String) hashtable.get("DOCUMENTOAMBIENTE"+x);
		}						
				
		ReadXML XmlReturn = new ReadXML();
		
		metodoCFGPARAMSPED metd = new metodoCFGPARAMSPED();		
		
		String xmlRetorno = metd.getCFGPARAMSPED(USERTOKEN, ID_ENT, USACOLAB, NUMRETNF, AMBIENTE, MODALIDADE, VERSAONFE, VERSAONSE, VERSAODPEC, VERSAOCTE, 
                                                 USERNEOG, PASSWORD, CONFALL, DOCSCOL, AMBNFECOLAB, AMBCTECOLAB, NFECANCEVENTO, NFEDISTRDANFE,docs);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGPARAMSPEDRESPONSE", "CFGPARAMSPEDRESULT" );					
		
		// A fault prints only its faultstring. On success, every line of the result ends with a
		// pipe because each newline is replaced with '|\n'.
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault", "faultstring" );
			
			System.out.println(retornaErro+"|");			
		}
		else
		{				
			retornaXmlRetorno = retornaXmlRetorno.replace("\n", "|\n");
			
			System.out.println(retornaXmlRetorno+"|");			
		}				
	}
}
