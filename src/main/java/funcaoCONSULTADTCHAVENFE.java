/*
 * Parses three NAME;value arguments, calls metodoCONSULTADTCHAVENFE with USERTOKEN, ID_ENT and
 * NFECONSULTAPROTOCOLOID, and prints fields of CONSULTADTCHAVENFERESULT one per line, each ending
 * in "|". Every field, including the last, is printed with println, so each line ends with the
 * platform separator, and RECBTOTM appears between RECBTO and VERSAO.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCONSULTADTCHAVENFE;

public class funcaoCONSULTADTCHAVENFE {

static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// Exactly three arguments are required; otherwise "0|" and a message are printed and the
		// process exits with status 0.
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
		String newLine = System.getProperty("line.separator"); 
		String retorno = "";
		String USERTOKEN = (String)hashtable.get("USERTOKEN"); 
		// An absent parameter is sent as a single space rather than null.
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
		metodoCONSULTADTCHAVENFE metd = new metodoCONSULTADTCHAVENFE();
		String xmlRetorno = metd.getCONSULTADTCHAVENFE(USERTOKEN,ID_ENT,NFECONSULTAPROTOCOLOID);

		
		retorno = xmlRetorno;
		
		// indexOf returns -1 when "Fault" is absent, and a match at position 0 is also not treated
		// as a fault; any later match prints only the faultstring.
		int s = xmlRetorno.indexOf("Fault");
		if (s>0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println(retornaErro+"|");
		}
		else
		{
			// getXMLOutput is given the parent and child tag names; these nine calls fix the
			// output line order.
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "AMBIENTE")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "CODRETNFE")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "ID")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "MSGRETNFE")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "PROTOCOLO")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "RECBTO")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "RECBTOTM")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "VERSAO")+"|";
			System.out.println(retorno);
			retorno = XmlReturn.getXMLOutput(xmlRetorno, "CONSULTADTCHAVENFERESULT", "DIGVAL")+"|";
			System.out.println(retorno);
		}
		
	}
	
}
