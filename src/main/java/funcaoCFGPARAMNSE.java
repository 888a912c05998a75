/*
 * Command-line entry point that passes five NAME;value arguments to
 * metodoCFGPARAMNSE.getCFGPARAMNSE and prints the outcome as lines ending in a pipe. Arguments
 * fill the static hashtable and are looked up by name, with a single space for any that are
 * absent. ReadXML then extracts either CFGPARAMNSERESULT or, when the reply mentions Fault, its
 * faultstring.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGPARAMNSE;

/***********************************************************************
 * Chama o servico CFGPARAMNSE e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <INCCULT>
 *
 * <REGTRIB>
 *
 * <SIMPNAC>
 *
 * @return <CFGPARAMNSERESULT>
 */

public class funcaoCFGPARAMNSE 
{
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) 
	{
		int argumets = args.length;

		// Exactly five arguments are accepted; any other count prints 0| and an error text without
		// a trailing newline, then exits with status 0.
		if (args.length !=  5)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoCFGPARAMNSE|");
			System.exit(0);
		}

		String[] variavel;		

		for (int x=0; x< args.length; x++)
		{
			// The text before the first ';' is the key and all after it the value, so 'INCCULT;1' is
			// stored under INCCULT with value 1.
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

		String INCCULT	= (String) hashtable.get("INCCULT"); 	

		if (INCCULT == null)
		{
			INCCULT = " ";
		}	

		String REGTRIB	= (String) hashtable.get("REGTRIB"); 	

		if (REGTRIB == null)
		{
			REGTRIB = " ";
		}	

		String SIMPNAC	= (String) hashtable.get("SIMPNAC"); 	

		if (SIMPNAC == null)
		{
			SIMPNAC = " ";
		}	

		ReadXML XmlReturn = new ReadXML();

		metodoCFGPARAMNSE metd = new metodoCFGPARAMNSE();		

		String xmlRetorno = metd.getCFGPARAMNSE(USERTOKEN, ID_ENT, INCCULT, REGTRIB, SIMPNAC);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGPARAMNSERESPONSE", "CFGPARAMNSERESULT" );

		// The fault branch prints only the faultstring, and the success branch echoes INCCULT
		// before the result; neither branch prints a 0| or 1| status line.
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault", "faultstring" );

			System.out.println(retornaErro+"|");
		}
		else
		{
			System.out.println(INCCULT+"|");
			System.out.println(retornaXmlRetorno+"|");
		}				
	}
}
