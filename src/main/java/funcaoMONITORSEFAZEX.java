/*
 * Calls metodoMONITORSEFAZEX.getMonitorSefazEx with USERTOKEN and ID_ENT from NAME;value arguments
 * and turns the reply into readable text. The fixed SOAP envelope is stripped, and the
 * LOGAUDITORIA element is pulled out, unescaped and cut to a bounded length for its own line. The
 * remaining fields print as 'LABEL: value|' lines, with some labels spaced out. A Fault reply
 * prints 0| and the fault string instead.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORSEFAZEX;

public class funcaoMONITORSEFAZEX {

	static Hashtable hashtable = new java.util.Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;
		if (args.length != 2) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 2 parametros "
					+ "funcaoMONITORSEFAZEX" + "|");
			System.exit(0);
		}

		String variavel[];
		for (int x = 0; x < args.length; x++) {

			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}

		ReadXML XmlReturn = new ReadXML();
		metodoMONITORSEFAZEX metd = new metodoMONITORSEFAZEX();
		String xmlRetorno = metd.getMonitorSefazEx(USERTOKEN, ID_ENT);
		
		String newLine = System.getProperty("line.separator");

		if (xmlRetorno.indexOf("Fault") > 0) {

			System.out.println("0|");
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");

			System.out.print(retornaErro + "|");
		} else {
			
			String retorno = xmlRetorno;
			
			//Tirando as Aspas duplas e Substituindo por simples
			retorno = retorno.replaceAll("\"", "'"); // Tirando as aspas dupla e substituindo por simples
			//Tirando os Espaços entre as Tags duplas
			retorno = retorno.replaceAll(">. * .<", "><");// substituir espaços entre tag //
			
			// The envelope literal uses single quotes, so it only matches after the quote
			// replacement above.
			retorno = retorno.replace(	"<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' " 
										+"xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><MONITORSEFAZEXRESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'><MONITORSEFAZEXRESULT>", 
										"");
			
			retorno = retorno.replace(	"</MONITORSEFAZEXRESULT></MONITORSEFAZEXRESPONSE></soap:Body></soap:Envelope>", 
										"");

			retorno = retorno.replace("</", "|</");
			retorno = retorno.replaceAll("\r", " ");
			retorno = retorno.replaceAll("\n", " ");
			retorno = retorno.replaceAll("\r\n", " ");

			// Unescaping turns escaped markup inside the audit log into tags, which are stripped
			// further down.
			String log_audit = retorno.replaceAll("&quot;", "\"");
			log_audit = log_audit.replaceAll("&lt;", "<");
			log_audit = log_audit.replaceAll("&gt;", ">");
			
			boolean tem = false;
			String acha = "";

			int iniLogAudit = log_audit.indexOf("<LOGAUDITORIA>");
			int finLogAudit = log_audit.indexOf("</LOGAUDITORIA>");
			
			// o log de auditoria e cortado na posicao 1900
			if(finLogAudit > 1900){
				finLogAudit = 1900;
				tem = true;
			}

			if(tem){
				acha = "|";
			}
			
			// 14 is the length of <LOGAUDITORIA>. The element must be present, or the negative
			// indices make substring throw.
			log_audit = log_audit.substring(iniLogAudit +  14, finLogAudit);

			log_audit = log_audit.replaceAll("<.*?>", "");

			// The log is printed separately, so its element is dropped from retorno; this only
			// matches tags that were literal in the reply.
			retorno = retorno.replaceAll("<LOGAUDITORIA>.*?</LOGAUDITORIA>", "");

			retorno = retorno.replaceAll("</.*?>", newLine);
			retorno = retorno.replaceAll("<", "");
			retorno = retorno.replaceAll(">", ": ");
			// These renames run after tag removal, so they relabel the 'NAME:' prefixes.
			retorno = retorno.replace("STATUSCODIGO", "CODIGO STATUS");
			retorno = retorno.replace("STATUSMENSAGEM", "MENSAGEM STATUS");
			retorno = retorno.replace("TEMPOMEDIOSEF", "TEMPO MEDIO SEFAZ");
			retorno = retorno.replace("UFORIGEM", "UF ORIGEM");
			retorno = retorno.replace("UFRESPOSTA", "UF RESPOSTA");
			retorno = retorno.replace("VERSAOMENSAGEM", "VERSAO MENSAGEM");

			System.out.println("LOG AUDITORIA: " + log_audit + acha);
			System.out.print(retorno);

		}

	}

}
