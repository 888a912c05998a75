/*
 * Parses NAME;value command-line arguments into a table, calls metodoCONSULTACHAVENFE with
 * USERTOKEN, ID_ENT and NFECONSULTAPROTOCOLOID, and prints selected fields of the
 * CONSULTACHAVENFERESULT element as pipe-terminated lines. A missing parameter defaults to a
 * single space. A response containing Fault prints only the faultstring instead.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCONSULTACHAVENFE;

public class funcaoCONSULTACHAVENFE {

/**
 * Static table from parameter name to value, filled once by main; a repeated name keeps the last
 * value.
 */
static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// Exactly three arguments are required; otherwise "0|" and an error line are printed and
		// the process exits with status 0.
		if (args.length != 3)
			{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 3 parametros funcaoCONSULTACHAVENFE|");
			System.exit(0);
			}
		String variavel[];
		// Each argument has the form NOME;valor
		for (int x=0;x<args.length ;x++ )
		{
			variavel = SeparaArgumento.separar(args[x]); 
			hashtable.put(variavel[1], variavel[0]);

		}
		String USERTOKEN = (String)hashtable.get("USERTOKEN"); 
		if (USERTOKEN == null)
		{
			USERTOKEN = " ";
		}
		String ID_ENT = (String)hashtable.get("ID_ENT"); 
		if (ID_ENT == null)
		{
			ID_ENT = " ";
		}
		String NFECONSULTAPROTOCOLOID = (String)hashtable.get("NFECONSULTAPROTOCOLOID"); 
		if (NFECONSULTAPROTOCOLOID == null)
		{
			NFECONSULTAPROTOCOLOID = " ";
		}
		
		ReadXML XmlReturn = new ReadXML();
		metodoCONSULTACHAVENFE metd = new metodoCONSULTACHAVENFE();
		String xmlRetorno = metd.getCONSULTACHAVENFE(USERTOKEN,ID_ENT,NFECONSULTAPROTOCOLOID);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "AMBIENTE")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "CODRETNFE")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "ID")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "MSGRETNFE")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "PROTOCOLO")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "RECBTO")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "VERSAO")+"|\n";
		retornaXmlRetorno += XmlReturn.getXMLOutput(xmlRetorno, "CONSULTACHAVENFERESULT", "DIGVAL");
		String newLine = System.getProperty("line.separator"); 
		// Converts the internal \n separators to the platform line separator before printing.
		retornaXmlRetorno = retornaXmlRetorno.replaceAll("\n", newLine);
		
		int s = xmlRetorno.indexOf("Fault");
		if (s>0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println(retornaErro+"|");
		}
		else
		{
			System.out.print(retornaXmlRetorno+"|");
		}
		
	}
	
}
