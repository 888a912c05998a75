/*
 * Parses NAME;value arguments, queries metodoCONSULTACONTRIBUIENTE with USERTOKEN, ID_ENT, UF,
 * CNPJ, CPF and IE, and prints the returned taxpayer records. On success the SOAP envelope text is
 * stripped so that JDOM parses the result element as the root, and each child record is written as
 * six pipe-terminated lines. A response containing Fault instead yields "0|" followed by the
 * faultstring.
 */
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCONSULTACONTRIBUIENTE;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class funcaoCONSULTACONTRIBUIENTE {

static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// At least four arguments are needed; extra ones are parsed too, so any of the six names
		// may be supplied.
		if (args.length < 4)
			{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoCONFIGCLE|");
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
		String UF = (String)hashtable.get("UF"); 
		if (UF == null)
		{
			UF = " ";
		}
		String CNPJ = (String)hashtable.get("CNPJ"); 
		if (CNPJ == null)
		{
			CNPJ = " ";
		}
		String CPF = (String)hashtable.get("CPF"); 
		if (CPF == null)
		{
			CPF = " ";
		}
		String IE = (String)hashtable.get("IE"); 
		if (IE == null)
		{
			IE = " ";
		}
		
		ReadXML XmlReturn = new ReadXML();
		metodoCONSULTACONTRIBUIENTE metd = new metodoCONSULTACONTRIBUIENTE();
		String xmlRetorno = metd.getCONSULTACONTRIBUIENTE(USERTOKEN,ID_ENT,UF,CNPJ,CPF,IE);
		
		// Any occurrence of "Fault" after position 0 selects the error branch, which prints "0|"
		// as the first line, like the argument check does.
		int s = xmlRetorno.indexOf("Fault");
		if (s>0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.print(retornaErro+"|");
		}
		else
		{
			String newLine = System.getProperty("line.separator");
			String retorno = "";
			List<String> colRetorno = new ArrayList();
			// Strip the SOAP envelope so the result element becomes the document root
			xmlRetorno = xmlRetorno.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><CONSULTACONTRIBUINTERESPONSE xmlns=\"http://webservices.totvs.com.br/nfsebra.apw\">", "");
			// String.replace matches literally, so the prefix and this suffix are removed only
			// when the response text is identical character for character, including its namespace
			// declarations.
			xmlRetorno = xmlRetorno.replace("</CONSULTACONTRIBUINTERESPONSE></soap:Body></soap:Envelope>", "");
			SAXBuilder sb = new SAXBuilder();
			// With this feature set, a response carrying a DOCTYPE declaration fails to parse.
			sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document d = null;
			try {
				// On a parse failure the stack trace goes to standard error and d stays null.
				d = sb.build( new StringReader(xmlRetorno));
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Element NFES4 = d.getRootElement();
			List l4 = NFES4.getChildren();
			Iterator i4 = l4.iterator();
			int l=0;
			while(i4.hasNext()) {
				Element e4 = (Element)i4.next();
				// The list is reused for every record, so it is cleared before the six fields are
				// collected.
				colRetorno.clear();
				// getChildText yields null for an absent child, which prints as "null|"; the order
				// CNPJ, CPF, IE, RAZAOSOCIAL, SITUACAO, UF fixes the line order of each record.
				colRetorno.add(e4.getChildText("CNPJ"));
				colRetorno.add(e4.getChildText("CPF"));
				colRetorno.add(e4.getChildText("IE"));
				colRetorno.add(e4.getChildText("RAZAOSOCIAL"));
				colRetorno.add(e4.getChildText("SITUACAO"));
				colRetorno.add(e4.getChildText("UF"));
				Iterator it = colRetorno.iterator();
				while(it.hasNext()) {
					String item = (String)it.next();
					retorno += item+"|"+newLine;
				}
				System.out.print(retorno);
				retorno="";		
			}
		}
		
	}
	
}
