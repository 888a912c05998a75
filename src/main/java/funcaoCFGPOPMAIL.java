/*
 * Command-line entry point that sends an entity's POP mail account settings to
 * metodoCFGPOPMAIL.getCFGPOPMAIL and prints a 0| or 1| status line followed by a message.
 * NAME;value arguments are parsed into the static hashtable and read by name, and absent ones
 * become a single space. The raw reply is first checked for document.cookie, which ends the run,
 * and then for Fault, whose faultstring is printed. Otherwise fixed confirmation lines are printed
 * and the reply's content is not shown.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGPOPMAIL;

/***********************************************************************
 * Chama o servico CFGPOPMAIL e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <LOGINACCOUNT>
 *
 * <MAILPASSWORD>
 *
 * <MAILSERVER>
 * 
 * <SSL>
 *
 * <TLS>
 *
 * @return <CFGPOPMAILRESULT>
 */


public class funcaoCFGPOPMAIL
{
	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) 		
	{
		int argumets = args.length;
		
		// Only a minimum of five arguments is checked, so SSL and TLS may be left out, in which
		// case they default to a single space.
		if (args.length < 5)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 7 parametros funcaoCFGPOPMAIL|");
			System.exit(0);
		}
		
		String[] variavel;		
		
		for (int x=0; x< args.length; x++)
		{
			// The text before the first ';' is the key and all after it the value, so 'SSL;1' is read
			// back under SSL as 1.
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
				
		String LOGINACCOUNT	= (String) hashtable.get("LOGINACCOUNT"); 	
		
		if (LOGINACCOUNT == null)
		{
			LOGINACCOUNT = " ";
		}
		
		String MAILPASSWORD	= (String) hashtable.get("MAILPASSWORD"); 	
		
		if (MAILPASSWORD == null)
		{
			MAILPASSWORD = " ";
		}	
				
		String MAILSERVER	= (String) hashtable.get("MAILSERVER"); 	
		
		if (MAILSERVER == null)
		{
			MAILSERVER = " ";
		}	

		String SSL	= (String) hashtable.get("SSL"); 	
		
		if (SSL == null)
		{
			SSL = " ";
		}	

		String TLS	= (String) hashtable.get("TLS"); 	
		
		if (TLS == null)
		{
			TLS = " ";
		}		
				
		ReadXML XmlReturn = new ReadXML();
		
		metodoCFGPOPMAIL metd = new metodoCFGPOPMAIL();		
		
		String xmlRetorno = metd.getCFGPOPMAIL(USERTOKEN, ID_ENT, LOGINACCOUNT, MAILPASSWORD, MAILSERVER, SSL, TLS); 

		// The reply is flattened to one line by removing its newlines and printed after 0|, and
		// the process exits before any XML is extracted.
		if (xmlRetorno.indexOf("document.cookie") > 0) //Retorno de erro apresentando no XML 
		{
			String xmlRetornoErro = xmlRetorno.replaceAll("\n","");
			
			System.out.println("0|");
			System.out.println("Ocorreu um erro no  arquivo de retorno: "+xmlRetornoErro+"|");
			System.exit(0);
		}
		
		XmlReturn.getXMLOutput(xmlRetorno,"CFGPOPMAILRESPONSE", "CFGPOPMAILRESULT" );					
		
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault", "faultstring" );
			
			System.out.println("0|");			
			System.out.println(retornaErro+"|");			
		}
		else
		{
			// The success output depends on the reply only in that no Fault was found; none of its
			// content is printed.
			System.out.println("1|");
			System.out.println("Configura\ufffd\ufffdes do servidor POP: Ok|");	
			System.out.println("Teste de conex\ufffdo de email: Ok|");
		}				
	}
}
