/*
 * Prints a fixed notice and ends the process before its arguments are read. The code after the
 * exit follows the same pattern as the sibling steps: five KEY;VALUE arguments and a call to
 * metodoRETORNANOTAS.getRETORNANOTAS. A SOAP fault prints its fault string. Otherwise the embedded
 * XML is cut from the reply, wrapped in an nfeProc root with a UTF-8 declaration and written to
 * the XML path.
 */
import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNANOTAS;

public class funcaoRETORNANOTAS {
	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args){
		
		int argumets = args.length;
		System.out.println("M\ufffdtodo descontinuado. Utilize o m\ufffdtodo funcaoRETORNANFESTATUS.");
		System.exit(0);
		if (args.length != 5) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoRETORNAFAIXA|");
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
		metodoRETORNANOTAS metd = new metodoRETORNANOTAS();
		String xmlRetorno = metd.getRETORNANOTAS(USERTOKEN,ID_ENT,ID,DIASPARAEXCLUSAO);
		if(xmlRetorno.indexOf("Fault")>0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
			System.out.print(retornaErro+"|");			
		}
		else {
			
			// Uses the same stripping as the other steps: text before <XML>, the XML/XMLPROT seam
			// and the envelope tail are removed, then &lt;, &quot; and &gt; are unescaped.
			xmlRetorno = xmlRetorno.replaceAll("<.*?.<XML>","");
			xmlRetorno = xmlRetorno.replaceAll("</XML><XMLPROT>","");
			xmlRetorno = xmlRetorno.replaceAll("</XMLPROT>.*?.Envelope>","");
			xmlRetorno = xmlRetorno.replaceAll("&lt;","<");
			xmlRetorno = xmlRetorno.replaceAll("&quot;","\"");
			xmlRetorno = xmlRetorno.replaceAll("&gt;", ">");	
			
			int flagXml = 0;
			int flagSignature = 0;
			
			// An empty XMLPROT pair means no protocol came back, and a missing SignatureValue
			// means no signature is present. Either condition skips the write.
			flagXml = xmlRetorno.indexOf("<XMLPROT></XMLPROT>");
			flagSignature = xmlRetorno.indexOf("SignatureValue");
			
			// Requiring length > 1 excludes the single-space default, so without an XML argument
			// nothing is written.
			if (XML.length() > 1 && flagXml < 0 && flagSignature > 0){
				xmlRetorno = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.portalfiscal.inf.br/nfe procNFe_v1.00.xsd\" versao=\"1.10\">"+xmlRetorno+"</nfeProc>";
				
				FileWriter x;
						
				try {
					File arq = new File(XML);
					// Deleting first makes append mode start from an empty file. A failure prints
					// a stack trace and the run still ends normally.
					if (arq.exists()) {
						arq.delete();
					}
					x = new FileWriter(XML,true);
					x.write(xmlRetorno + "\n");
					x.close();
				} 
				catch(Exception e) {
					e.printStackTrace();
				}	
				
			}
		}
	}
}
