/*
 * Command-line entry point that calls metodoCFGREADY.getCFGREADY with a user token and an entity
 * id taken from two NAME;value arguments. It prints a 0| or 1| status line, followed by either the
 * faultstring or the CFGREADYRESULT value that ReadXML extracts.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGREADY;

/***********************************************************************
 * Chama o servico CFGREADY e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * @return <CFGREADYRESULT>
 */

public class funcaoCFGREADY
{
	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) 		
	{
		int argumets = args.length;
		
		// Exactly two arguments are required; a wrong count prints 0| and an error text, then
		// exits with status 0 without calling the service.
		if (args.length != 2)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 2 parametros funcaoCFGREADY|");
			System.exit(0);
		}
		
		String[] variavel;		
		
		for (int x=0; x< args.length; x++)
		{
			// For 'ID_ENT;7' the key is ID_ENT and the value is 7; a name that never appears falls
			// back to a single space below.
			variavel = SeparaArgumento.separar(args[x]);		
			
			hashtable.put(variavel[1], variavel[0]);
		}
				
		
		String USERTOKEN	=  (String) hashtable.get("USERTOKEN");
		
		if (USERTOKEN == null)
		{
			USERTOKEN = " ";
		}
		
		String ID_ENT	=  (String) hashtable.get("ID_ENT");
		
		if (ID_ENT == null)
		{
			ID_ENT = " ";
		}		
		
		ReadXML XmlReturn = new ReadXML();
		
		metodoCFGREADY metd = new metodoCFGREADY();		
		
		String xmlRetornoCfgReady = metd.getCFGREADY(USERTOKEN, ID_ENT);		
		
		String retornaXmlRetornoCfgReady = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"CFGREADYRESPONSE", "CFGREADYRESULT" );		
		
		// The Fault test runs on the raw reply after the result has been extracted, and any match
		// past the first character selects the error branch.
		if (xmlRetornoCfgReady.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"SOAP-ENV:Fault", "faultstring" );
			
			System.out.println("0|");
			System.out.println(retornaErro+"|");			
		}
		else
		{
			System.out.println("1|");
			System.out.println(retornaXmlRetornoCfgReady+"|");			
		}		
	}
}
