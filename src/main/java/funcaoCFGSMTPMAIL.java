/*
 * Command-line front end that reads NAME;value arguments, sends the SMTP mail settings through
 * metodoCFGSMTPMAIL.getCFGSMTPMAIL and prints a pipe-terminated status report to standard output.
 * main fills the static hashtable from args and takes each expected setting from it, using a
 * single space for any that is absent, then makes the call. An HTML reply or a SOAP fault gives a
 * first line of "0|" followed by the error text; anything else gives "1|" followed by fixed
 * success lines naming MAILACCOUNT.
 */
import java.util.Hashtable;
import java.util.StringTokenizer;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGSMTPMAIL;

public class funcaoCFGSMTPMAIL {

	// Variaveis Globais
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {

		String[] variavel = new String[2];
		// Each argument is NAME;value: the text before the first ';' is the name and all after it the
		// value, so "SSL;1" gives put("SSL","1").
		for (int x = 0; x < args.length; x++) {
			StringTokenizer st = new StringTokenizer(args[x].trim(), ";");
			if (st.countTokens() != 1) {
				variavel = SeparaArgumento.separar(args[x]);
				hashtable.put(variavel[1], variavel[0]);
			} else {
				// A bare argument with no ';' is never put in the table, so its setting falls back
				// to the default below.
				variavel[1] = st.nextToken();
				variavel[0] = "";
			}
		}

		// Absent settings become a single space rather than null, so every parameter passed to the
		// service is non-null.
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}
		String AUTHENTICATIONREQUERED = (String) hashtable.get("AUTHENTICATIONREQUERED");
		if (AUTHENTICATIONREQUERED == null) {
			AUTHENTICATIONREQUERED = " ";
		}
		String LOGINACCOUNT = (String) hashtable.get("LOGINACCOUNT");
		if (LOGINACCOUNT == null) {
			LOGINACCOUNT = " ";
		}
		String MAILACCOUNT = (String) hashtable.get("MAILACCOUNT");
		if (MAILACCOUNT == null) {
			MAILACCOUNT = " ";
		}
		String MAILADMIN = " ";
		MAILADMIN = ((String) hashtable.get("MAILADMIN"));
		if (MAILADMIN == null) {
			MAILADMIN = " ";
		}
		String MAILPASSWORD = (String) hashtable.get("MAILPASSWORD");
		if (MAILPASSWORD == null) {
			MAILPASSWORD = " ";
		}
		String MAILSERVER = (String) hashtable.get("MAILSERVER");
		if (MAILSERVER == null) {
			MAILSERVER = " ";
		}
		String SSL = (String) hashtable.get("SSL");
		if (SSL == null) {
			SSL = " ";
		}
		String TLS = (String) hashtable.get("TLS");
		if (TLS == null) {
			TLS = " ";
		}

		ReadXML XmlReturn = new ReadXML();
		metodoCFGSMTPMAIL metd = new metodoCFGSMTPMAIL();
	
		String xmlRetorno = metd.getCFGSMTPMAIL(USERTOKEN,ID_ENT,AUTHENTICATIONREQUERED,LOGINACCOUNT,MAILACCOUNT,MAILADMIN,MAILPASSWORD,MAILSERVER,SSL,TLS);

		// Retorno com "document.cookie" indica uma pagina HTML em vez do XML esperado
		if (xmlRetorno.indexOf("document.cookie") > 0) {
			// Newlines are removed so the page text stays on the one output line that ends in "|".
			String xmlRetornoErro = xmlRetorno.replaceAll("\n", "");
			System.out.println("0|");
			System.out.println("Ocorreu um erro no  arquivo de retorno: " + xmlRetornoErro + "|");
			// Exits before any XML extraction, since the reply is not the expected XML.
			System.exit(0);
		}

		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno, "CFGSMTPMAILRESPONSE", "CFGSMTPMAILRESULT");
		// Verifica se o XML de retorno contem "Fault"
		if (xmlRetorno.indexOf("Fault") > 0) {
			// Reached when "Fault" occurs anywhere past the first character of the reply; the
			// message is read from the faultstring inside SOAP-ENV:Fault.
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.println(retornaErro + "|");

		} else {
			// The success output is fixed text, so the service's own result is not printed here.
			System.out.println("1|");
			System.out.println("Configura\ufffd\ufffdo do servidor SMTP: Ok|");
			System.out.println("Teste de transmiss\ufffdo de email: Ok|");
			System.out.println("Verifique a caixa de entrada do email: " + MAILACCOUNT + "|");
		}

	}
}
