/*
 * Calls metodoESTATISTICA with USERTOKEN, ID_ENT, DATAINICIAL and DATAFINAL taken from four
 * NAME;value arguments, and prints the statistics response as "TAG: value|" lines. The response is
 * reshaped by plain text replacement rather than parsed, so it depends on the exact envelope text.
 * A Fault response prints the faultstring instead.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoESTATISTICA;

public class funcaoESTATISTICA {

static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// Exactly four arguments are required; otherwise "0|" and a message are printed and the
		// process exits with status 0.
		if (args.length != 4)
			{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoESTATISTICA|");
			System.exit(0);
			}
		String variavel[];
		// Each argument has the form NOME;valor
		for (int x=0;x<args.length ;x++ )
		{
			variavel = SeparaArgumento.separar(args[x]); 
			// A later argument with the same name overwrites an earlier one.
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
		String DATAINICIAL = (String)hashtable.get("DATAINICIAL"); 
		if (DATAINICIAL == null)
		{
			DATAINICIAL = " ";
		}
	    String DATAFINAL = (String)hashtable.get("DATAFINAL"); 
		if (DATAFINAL == null)
		{
			DATAFINAL = " ";
		}
		
		ReadXML XmlReturn = new ReadXML();
		metodoESTATISTICA metd = new metodoESTATISTICA();
		String xmlRetorno = metd.getESTATISTICA(USERTOKEN,ID_ENT,DATAINICIAL,DATAFINAL);

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "INFORMACOES", "ESTATISTICANFE");
		String newLine = System.getProperty("line.separator"); 
		
		int s = xmlRetorno.indexOf("Fault");
		if (s>0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println(retornaErro+"|");
		}
		else
		{
			
			// Turn the SOAP response into "TAG: valor|" lines
			String retorno = xmlRetorno;
			// Double quotes become single quotes first, so the envelope prefix below, written with
			// single quotes, can match.
			retorno = retorno.replaceAll("\"", "'");
			retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><ESTATISTICASRESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'><ESTATISTICASRESULT><ESTATISTICANFE>", "");
			retorno = retorno.replace("</ESTATISTICASRESULT></ESTATISTICASRESPONSE></soap:Body></soap:Envelope>", "");
			retorno = retorno.replaceAll("</ESTATISTICANFE>", "");
			retorno = retorno.replaceAll("</DETALHEESTATISTICANFESEF>", "");
			retorno = retorno.replaceAll("</ESTATISTICANFE>", "");
			retorno = retorno.replaceAll("<DETALHEESTATISTICANFESEF>", "");
			retorno = retorno.replaceAll("<ESTATISTICANFE>", "");
			retorno = retorno.replaceAll("<DETALHE>", "");
			retorno = retorno.replaceAll("</DETALHE>", "");
			// Removes pairs of spaces, so an odd-length run of indentation leaves one space, and
			// double spaces inside values are removed too.
			retorno = retorno.replaceAll("  ", "");
			// Marks the end of each value: "<QTD>5</QTD>" becomes "<QTD>5|</QTD>", then the lazy
			// pattern turns each closing tag into a line separator, and the last two steps give
			// "QTD: 5|".
			retorno = retorno.replaceAll("</", "|</");
			retorno = retorno.replaceAll("</.*?>", newLine);
			retorno = retorno.replaceAll("<", "");
			retorno = retorno.replaceAll(">", ": ");
			System.out.print(retorno);
		}
	}
}
