/*
 * Command-line entry point that calls metodoCFGREADYX.getCFGREADYX with a user token, an entity id
 * and CODMUN taken from three NAME;value arguments. It prints a 0| or 1| status line followed by
 * the faultstring or the CFGREADYXRESULT value. Parsing, single-space defaults and output follow
 * funcaoCFGREADY, with CODMUN as the extra parameter.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGREADYX;

/***********************************************************************
 * Chama o servico CFGREADYX e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <CODMUN>
 *
 * @return <CFGREADYXRESULT>
 */

public class funcaoCFGREADYX
{
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) 		
	{
		int argumets = args.length;

		// Exactly three arguments are required; otherwise it prints 0| and an error text without a
		// trailing newline, then exits with status 0.
		if (args.length != 3)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 3 parametros funcaoCFGREADYX|");
			System.exit(0);
		}

		String[] variavel;		

		for (int x=0; x< args.length; x++)
		{
			// The text before the first ';' is the key and all after it the value.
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

		String CODMUN	=  (String) hashtable.get("CODMUN");

		if (CODMUN == null)
		{
			CODMUN = " ";
		}		

		ReadXML XmlReturn = new ReadXML();

		metodoCFGREADYX metd = new metodoCFGREADYX();		

		String xmlRetornoCfgReady = metd.getCFGREADYX(USERTOKEN, ID_ENT, CODMUN);		

		String retornaXmlRetornoCfgReady = XmlReturn.getXMLOutput(xmlRetornoCfgReady,"CFGREADYXRESPONSE", "CFGREADYXRESULT" );		

		// Both branches start with a status line, 0| for a fault and 1| otherwise, so a caller can
		// read the first field to tell them apart.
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
