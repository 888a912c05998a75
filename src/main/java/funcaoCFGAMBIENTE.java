/*
 * Command-line entry point that parses three "KEY;value" arguments and defaults any missing
 * USERTOKEN, ID_ENT or AMBIENTE to a single space. It sends them to
 * metodoCFGAMBIENTE.getCFGAMBIENTE and extracts CFGAMBIENTERESULT from the reply. That result is
 * printed after a line chosen by which digit it contains. On a SOAP fault only the faultstring is
 * printed.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGAMBIENTE;

public class funcaoCFGAMBIENTE {

	static Hashtable hashtable = new Hashtable();

	/**
	 * USERTOKEN;USERTOKEN
	 * ID_ENT;ID_ENT
	 * AMBIENTE;AMBIENTE
	 */
	public static void main(final String[] args) {

		int argumets = args.length;
		// Exactly three arguments are required. Otherwise it prints status 0 and a message, then
		// exits with code 0.
		if (args.length!=3)	{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 3 parametros funcaoCFGAMBIENTE|");
			System.exit(0);
		}

		String[] variavel;

		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}
		
		/**
		 * Usuario logado
		 */
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(USERTOKEN== null){
		    USERTOKEN=" ";
		  }

		String ID_ENT = (String) hashtable.get("ID_ENT");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(ID_ENT== null){
		    ID_ENT=" ";
		  }

		String AMBIENTE = (String) hashtable.get("AMBIENTE");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(AMBIENTE== null){
		    AMBIENTE=" ";
		  }

		ReadXML XmlReturn = new ReadXML();
		metodoCFGAMBIENTE metd = new metodoCFGAMBIENTE();
		String xmlRetornoCfgConnect = metd.getCFGAMBIENTE(USERTOKEN, ID_ENT, AMBIENTE);

		String retornaXmlRetornoCfgConnect = XmlReturn.getXMLOutput(xmlRetornoCfgConnect, "CFGAMBIENTERESPONSE", "CFGAMBIENTERESULT");

		if (xmlRetornoCfgConnect.indexOf("Fault") > 0) {

			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgConnect, "SOAP-ENV:Fault", "faultstring");
			// A fault prints only the message and "|", with no 0 status line before it.
			System.out.println(retornaErro + "|");
		} else {

			// This is a containment test, not equality, and "1" is checked first. A result of "12"
			// prints "1|", a result of "2" prints "2|", and a result with neither digit prints no
			// classification line.
			if(retornaXmlRetornoCfgConnect.indexOf("1")>-1)
			{
				System.out.println("1|");
			}
			else if (retornaXmlRetornoCfgConnect.indexOf("2")>-1)
			{
						System.out.println("2|");
			}
				// This line runs on every non-fault path, so the raw result always follows any
				// classification line. For example, a result of "1" prints "1|" twice.
				System.out.println(retornaXmlRetornoCfgConnect + "|");
		}
	}
}
