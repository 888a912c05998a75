/*
 * Queries metodoMONITORFXNSE.getMONITOR with four NAME;value arguments (USERTOKEN, ID_ENT,
 * IDINICIAL, IDFINAL) and prints each <MONITORNSE> block of the reply as 'NAME: value|' lines.
 * Each block's ERRO element is replaced by the inner content of that block's last LOTENSE element.
 * When the reply holds Fault past its first character, 0| and the fault string are printed
 * instead.
 */
import java.util.Hashtable;
import java.util.regex.Matcher;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORFXNSE;

public class funcaoMONITORFXNSE {

	static Hashtable hashtable = new java.util.Hashtable();

	public static void main(String[] args) {

		int argumets = args.length;
		if (args.length != 4) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 4 parametros "
					+ "funcaoMONITORFXNSE" + "|");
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
		String IDINICIAL = (String) hashtable.get("IDINICIAL");
		if (IDINICIAL == null) {
			IDINICIAL = " ";
		}
		String IDFINAL = (String) hashtable.get("IDFINAL");
		if (IDFINAL == null) {
			IDFINAL = " ";
		}

		ReadXML XmlReturn = new ReadXML();
		metodoMONITORFXNSE metd = new metodoMONITORFXNSE();
		String xmlRetorno = metd.getMONITOR(USERTOKEN, ID_ENT, IDINICIAL, IDFINAL);

		String newLine = System.getProperty("line.separator");

		// A reply without Fault, or with it at index 0, takes this formatting branch, while the
		// else branch prints the error.
		if (xmlRetorno.indexOf("Fault") <= 0) {

			int iniLote = 0;
			int fimLote = 0;
			int iniMonitor = 0;
			int fimMonitor = 0;

			String ultimoLote = "";
			String monitor = "";
			String retorno = xmlRetorno;

			iniMonitor = retorno.indexOf("<MONITORNSE>");
			fimMonitor = retorno.indexOf("</MONITORNSE>") + "</MONITORNSE>".length();

			if (iniMonitor != -1) {
				monitor = retorno.substring(iniMonitor, fimMonitor);
			}

			while (iniMonitor != -1) {
				// Uses the last LOTENSE in the block. substring stops before </LOTENSE>, and
				// removing <LOTENSE> below leaves only that lot's inner content. A block without
				// LOTENSE has no lot to show.
				iniLote = monitor.lastIndexOf("<LOTENSE>");
				fimLote = monitor.lastIndexOf("</LOTENSE>");

				ultimoLote = iniLote == -1 ? "" : monitor.substring(iniLote, fimLote);

				ultimoLote = ultimoLote.replace("</LOTENFE></ERRO>", "");
				ultimoLote = ultimoLote.replace("<LOTENFE>", "");
				ultimoLote = ultimoLote.replace("</LOTENFE>", "");

				ultimoLote = ultimoLote.replaceAll("<LOTENSE>", "");

				// Tirando as Aspas duplas e Substituindo por simples
				monitor = monitor.replaceAll("\"", "'");
				//Tirando os Espaços entre as Tags duplas
				monitor = monitor.replaceAll(">. * .<", "><");// substituir espaços entre tag //
				monitor = monitor.replace("</MONITORNSE>", "NFE|" + newLine);
				// Each ERRO element, matched lazily, is swapped for that lot content, taken as
				// plain text.
				monitor = monitor.replaceAll("<ERRO>.*?</ERRO>", Matcher.quoteReplacement(ultimoLote));
				monitor = monitor.replaceAll("<MONITORNSE>", "");
				// Closing tags get a pipe and then become line breaks, so <ID>5</ID> prints as ID:
				// 5|.
				monitor = monitor.replace("</", "|</");
				monitor = monitor.replaceAll("</.*?>", newLine);
				monitor = monitor.replaceAll("<", "");//substituir caracteres por nada//
				monitor = monitor.replaceAll(">", ": ");

				System.out.print(monitor);

				retorno = retorno.substring(fimMonitor, retorno.length());

				iniMonitor = retorno.indexOf("<MONITORNSE>");
				fimMonitor = retorno.indexOf("</MONITORNSE>") + "</MONITORNSE>".length();

				if (iniMonitor != -1)
					monitor = retorno.substring(iniMonitor, fimMonitor);
			}
		} else {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");

			System.out.println("0|");
			System.out.println(retornaErro + "|");
		}

	}

}
