/*
 * Command-line entry point that reads four NAME;value arguments, calls
 * metodoCFGMODALIDGRV.getCFGMODALIDGRV with them and prints lines ending in a pipe for the caller
 * to split. Arguments go into the static hashtable and are looked up by name, with a single space
 * for any that are absent, then passed in a fixed order. ReadXML then pulls the MSG element from
 * the reply, or the faultstring when the reply mentions Fault.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGMODALIDGRV;

/***********************************************************************
 * Chama o servico CFGMODALIDGRV e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <MODALIDADE>
 *
 * <MOTIVO>
 *
 * @return <CFGMODALIDGRVRESULT>
 */

public class funcaoCFGMODALIDGRV 
{
	/**
	 * Maps each argument's first token to its second, so a name that appears in two arguments
	 * keeps only the last value.
	 */
	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) 		
	{
		int argumets = args.length;
		
		// Exactly four arguments are required; any other count prints 0| and an error text, then
		// exits with status 0 before the service is called.
		if (args.length !=  4)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoCFGMODALIDGRV|");
			System.exit(0);
		}
						
		String[] variavel;		
		
		for (int x=0; x< args.length; x++)
		{
			// For 'ID_ENT;42' the text before the first ';' is the key and all after it the value, so the
			// put stores 42 under ID_ENT.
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
		
		String MODALIDADE	= (String) hashtable.get("MODALIDADE"); 	
		
		if (MODALIDADE == null)
		{
			MODALIDADE = " ";
		}
		
		String MOTIVO	= (String) hashtable.get("MOTIVO"); 	
		
		if (MOTIVO == null)
		{
			MOTIVO = " ";
		}
		
		ReadXML XmlReturn = new ReadXML();
		
		metodoCFGMODALIDGRV metd = new metodoCFGMODALIDGRV();		
		
		String xmlRetorno = metd.getCFGMODALIDGRV(USERTOKEN, ID_ENT, MODALIDADE, MOTIVO);
		
		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGMODALIDGRVRESULT", "MSG" );					
		
		// The Fault test runs on the raw reply and only counts a match after its first character.
		// A fault prints only the faultstring, with no 0| status line; otherwise MODALIDADE is
		// echoed before the MSG value.
		if (xmlRetorno.indexOf("Fault") > 0)	
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault", "faultstring" );
			
			System.out.println(retornaErro+"|");
		}
		else
		{
			System.out.println(MODALIDADE+"|");
			System.out.println(retornaXmlRetorno+"|");
		}				
	}
}
