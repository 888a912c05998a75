/*
 * Queries metodoMONITORFAIXA.getMONITOR with a token, an ID_ENT and an IDINICIAL to IDFINAL range,
 * then prints each <MONITORNFE> block of the reply as 'NAME: value|' lines. Four NAME;value
 * arguments fill the shared hashtable and are read back by name, with a single space standing in
 * for any missing one. A reply containing Fault prints 0| and the fault string instead. Each
 * block's ERRO element is replaced by the highest-numbered LOTENFE lot found so far.
 */
import java.util.Hashtable;
import java.util.regex.Matcher;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORFAIXA;

public class funcaoMONITORFAIXA {

/**
 * Keys are the names before ';' and values are the text after it.
 */
static Hashtable hashtable = new java.util.Hashtable();
	
	public static void main (String[] args) {

		int argumets = args.length;
		if (args.length != 4)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 4 parametros " + "funcaoMONITORFAIXA" + "|");
			System.exit(0);
		}
		
		String variavel[];
		for (int x = 0; x < args.length; x++)
		{

			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null){USERTOKEN = " ";}
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null){ID_ENT = " ";}
		String IDINICIAL = (String) hashtable.get("IDINICIAL");
		if (IDINICIAL == null){IDINICIAL = " ";}
		String IDFINAL = (String) hashtable.get("IDFINAL");
		if (IDFINAL == null){IDFINAL = " ";}
		
		ReadXML XmlReturn = new ReadXML();
		metodoMONITORFAIXA metd = new metodoMONITORFAIXA();
		String xmlRetorno = metd.getMONITOR(USERTOKEN, ID_ENT, IDINICIAL, IDFINAL);

		String newLine = System.getProperty("line.separator");
		
		// indexOf gives -1 when Fault is absent, and a match at index 0 also counts as success.
		if (xmlRetorno.indexOf("Fault") > 0)
		{
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");

			System.out.println("0|");
			System.out.println(retornaErro + "|");
		} else
		{
			final String temp = "|";
			// Pipes become dashes because '|' ends each printed field.
			xmlRetorno = xmlRetorno.replace(temp, "-");
			
			int iniLote = 0;
			int fimLote = 0;
			int iniMonitor = 0;
			int fimMonitor = 0;

			int iniNumLote = 0;
			int fimNumLote = 0;
			
			int numLoteAtual = 0;
			int numLoteAnterior = 0;
			String ultimoLote = "";
			String monitor = "";
			String lotes = "";
			String loteReplace = "";
			String retorno = xmlRetorno;

			//		Tag do MONITORNFE
			iniMonitor = retorno.indexOf("<MONITORNFE>");
			fimMonitor = retorno.indexOf("</MONITORNFE>") + "</MONITORNFE>".length();

			if(iniMonitor != -1){
				monitor = retorno.substring(iniMonitor, fimMonitor);
			}
			
			// Each pass handles one MONITORNFE block; a block without LOTENFE, such as a note not
			// yet sent, has no lot to show.
			while(iniMonitor != -1)
			{
				iniLote = monitor.indexOf("<LOTENFE>");
				fimLote = monitor.lastIndexOf("</LOTENFE>");

				lotes = iniLote == -1 ? "" : monitor.substring(iniLote, fimLote + "</LOTENFE>".length());

				//		Tag do LOTE
				iniNumLote = lotes.indexOf("<LOTE>");
				fimNumLote = lotes.indexOf("</LOTE>");

				if(iniNumLote != -1)
					numLoteAtual = Integer.parseInt(lotes.substring(iniNumLote+"<LOTE>".length(), fimNumLote));
				
				// Keeps the LOTENFE with the largest LOTE number of this block and removes each
				// visited lot, so the next indexOf finds the following one.
				numLoteAnterior = 0;
				ultimoLote = "";
				while(iniNumLote != -1){
					iniLote = lotes.indexOf("<LOTENFE>");
					fimLote = lotes.indexOf("</LOTENFE>");

					loteReplace = lotes.substring(iniLote, fimLote + "</LOTENFE>".length());
					
					if(numLoteAnterior == 0 || numLoteAtual > numLoteAnterior ){
						numLoteAnterior = numLoteAtual;
						ultimoLote = lotes.substring(iniLote, fimLote + "</LOTENFE>".length());
					}
					
					lotes = lotes.replace(loteReplace, "");

					//		Tag do LOTE
					iniNumLote = lotes.indexOf("<LOTE>");
					fimNumLote = lotes.indexOf("</LOTE>");

					if(iniNumLote != -1)
						numLoteAtual = Integer.parseInt(lotes.substring(iniNumLote+"<LOTE>".length(), fimNumLote));
				}
				
				ultimoLote = ultimoLote.replace("</LOTENFE></ERRO>", "");
				ultimoLote = ultimoLote.replace("<LOTENFE>", "");
				ultimoLote = ultimoLote.replace("</LOTENFE>", "");

				//Tirando as Aspas duplas e Substituindo por simples
				monitor = monitor.replaceAll("\"", "'"); // Tirando as aspas dupla e substituindo por simples
			
				//Tirando os Espaços entre as Tags duplas
				monitor = monitor.replaceAll(">. * .<", "><");// substituir espaços entre tag //
				monitor = monitor.replace("</MONITORNFE>", "NFE|" + newLine);
				monitor = monitor.replaceAll("<ERRO>.*?</ERRO>", Matcher.quoteReplacement(ultimoLote));
				monitor = monitor.replaceAll("<MONITORNFE>", "");
				// With every closing tag marked by a pipe, the next three steps turn <ID>5</ID>
				// into ID: 5| followed by a line break.
				monitor = monitor.replace("</", "|</");
				monitor = monitor.replaceAll("</.*?>", newLine);
				monitor = monitor.replaceAll("<", "");//substituir caracteres por nada//
				monitor = monitor.replaceAll(">", ": ");

				System.out.print(monitor);
				
				retorno = retorno.substring(fimMonitor, retorno.length());

				iniMonitor = retorno.indexOf("<MONITORNFE>");
				fimMonitor = retorno.indexOf("</MONITORNFE>") + "</MONITORNFE>".length();
				
				if(iniMonitor != -1)
					monitor = retorno.substring(iniMonitor, fimMonitor);
			}
		}
	}
}
