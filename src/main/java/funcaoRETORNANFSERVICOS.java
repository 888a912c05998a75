/*
 * Runs as a command-line step that takes five KEY;VALUE arguments and calls
 * metodoRETORNANFSERVICOS.getRETORNANFSERVICOS with four of them. It prints the ID, protocol, note
 * number and cancellation protocol as pipe-terminated lines, with "0|" in place of each absent
 * tag. The XML argument names an output path: the embedded document is cut out of the SOAP reply,
 * unescaped, wrapped in an nfeProc root and written there. A SOAP fault prints just its fault
 * string, without a trailing newline.
 */
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNANFSERVICOS;

public class funcaoRETORNANFSERVICOS {
	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args){
		int argumets = args.length;
		// A wrong argument count prints "0|" and a message, then exits with status 0.
		if (args.length != 5) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoRETORNANFSERVICOS|");
			System.exit(0);
		}
		String[] variavel;
		// each argument has the form KEY;VALUE
		for (int x=0;x<args.length;x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1],variavel[0]);
		}
		String USERTOKEN = (String)hashtable.get("USERTOKEN");
		if (USERTOKEN == null){
			USERTOKEN = " ";
		}		
		String ID_ENT = (String)hashtable.get("ID_ENT");
		if (ID_ENT == null){
			ID_ENT = " ";
		}		
		String ID = (String)hashtable.get("ID");
		if (ID == null){
			ID = " ";
		}		
		String DIASPARAEXCLUSAO = (String)hashtable.get("DIASPARAEXCLUSAO");
		if (DIASPARAEXCLUSAO == null){
			DIASPARAEXCLUSAO = " ";
		}			
		String XML = (String)hashtable.get("XML");
		if (XML == null){
			XML = " ";
		}		
		ReadXML XmlReturn = new ReadXML();
		metodoRETORNANFSERVICOS metd = new metodoRETORNANFSERVICOS();
		String xmlRetorno = metd.getRETORNANFSERVICOS(USERTOKEN,ID_ENT,ID,DIASPARAEXCLUSAO);
		if(xmlRetorno.indexOf("Fault")>0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
			System.out.print(retornaErro+"|");			
		}
		else {
			int ini=0,fim=0;
			
			// Adding the tag length turns a missing tag's -1 into 3, so ini > 3 means "<ID>" was
			// found. The checks below use 10, 7 and 24 for the longer tags in the same way.
			ini = xmlRetorno.indexOf("<ID>")+4;
			fim = xmlRetorno.indexOf("</ID>");			
			if(ini >3)	{
				System.out.println(xmlRetorno.substring(ini,fim).trim()+"|");
			}

			else {
				System.out.println("0|");
			}
			
			ini = xmlRetorno.indexOf("<PROTOCOLO>")+11;
			fim = xmlRetorno.indexOf("</PROTOCOLO>");
			if(ini >10)	{
				System.out.println((xmlRetorno.substring(ini,fim).trim())+"|");
			}
			else {
				System.out.println("0|");
			}
			ini = xmlRetorno.indexOf("<NUMNSE>")+8;
			fim = xmlRetorno.indexOf("</NUMNSE>");
			if(ini >7)	{
				System.out.println((xmlRetorno.substring(ini,fim).trim())+"|");
			}
			else {
				System.out.println("0|");
			}
			ini = xmlRetorno.indexOf("<NFECANCELADA><PROTOCOLO>")+25;
			// Searching for the closing tag from ini picks the PROTOCOLO that belongs to
			// NFECANCELADA rather than the earlier one under NFE.
			fim = xmlRetorno.indexOf("</PROTOCOLO>",ini);
			if(ini >24)	{
				System.out.println((xmlRetorno.substring(ini,fim).trim())+"|");
			}
			else {
				System.out.println("0|");
			}
			
			if (XML.length() > 0){
				// The lazy patterns drop everything from a '<' up to <XML>, join the XML and
				// XMLPROT contents, and drop everything from </XMLPROT> to the end of the
				// envelope. Entities are unescaped only afterwards, so these patterns never see
				// the embedded markup.
				xmlRetorno = xmlRetorno.replaceAll("<.*?.<XML>","");
				xmlRetorno = xmlRetorno.replaceAll("</XML><XMLPROT>","");
				xmlRetorno = xmlRetorno.replaceAll("</XMLPROT>.*?.Envelope>","");
				xmlRetorno = xmlRetorno.replaceAll("&lt;","<");
				xmlRetorno = xmlRetorno.replaceAll("&quot;","\"");
				xmlRetorno = xmlRetorno.replaceAll("&gt;", ">");			
				xmlRetorno = xmlRetorno.replaceAll("&apos;", "'");
				xmlRetorno = xmlRetorno.replaceAll("&amp;", "&");
				xmlRetorno = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.portalfiscal.inf.br/nfe procNFe_v1.00.xsd\" versao=\"1.10\">"+xmlRetorno+"</nfeProc>";
				
				try {
					FileWriter x;
					File arq = new File(XML);
					// The old file is deleted first, so opening in append mode still starts a
					// fresh file. Any I/O error is caught and ignored, and nothing is printed.
					if (arq.exists()) {
						arq.delete();
					}
					x = new FileWriter(XML, StandardCharsets.ISO_8859_1, true);
					x.write(xmlRetorno + "\n");
					x.close();
				} catch(Exception e) {
				}					
				
			}
		}
	}
}
