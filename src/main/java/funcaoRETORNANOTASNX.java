/*
 * Runs as a command-line step that calls metodoRETORNANOTASNX.getRETORNANOTASNX with four
 * KEY;VALUE arguments and turns the reply into pipe-terminated lines, one group per <NFES5>
 * element. Each group is the element's ID followed by what remains of its NFE and DPEC parts.
 * Spaces are removed, protocol closings become line ends and the other tags are stripped. retorno
 * is cut past each processed element so the next indexOf finds the following one. A SOAP fault
 * prints its fault string alone.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNANOTASNX;

public class funcaoRETORNANOTASNX {
	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args){
		
		int argumets = args.length;
		
		if (args.length != 4) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoRETORNANOTASNX|");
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
		
		ReadXML XmlReturn = new ReadXML();
		metodoRETORNANOTASNX metd = new metodoRETORNANOTASNX();
		// Output lines use the platform separator, so line endings differ between systems.
		String newLine = System.getProperty("line.separator");
			
		String xmlRetorno = metd.getRETORNANOTASNX(USERTOKEN,ID_ENT,ID,DIASPARAEXCLUSAO);	
		if(xmlRetorno.indexOf("Fault")>0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
			System.out.println(retornaErro+"|");
		}
		else {
			
			
			String retorno = xmlRetorno;
			
			int iniNfes5 = 0,fimNfes5 = 0,iniDpec = 0,fimDpec = 0,iniNfe = 0,fimNfe = 0;

			String nfes5 = "";
			String dpec = "";
			String nfe = "";
			String id = "";

			iniNfes5 = retorno.indexOf("<NFES5>");
			// Adding 8 moves fimNfes5 past "</NFES5>", so the substring keeps the closing tag and
			// the later cut of retorno starts after it.
			fimNfes5 = retorno.indexOf("</NFES5>")+8;
			
			if (iniNfes5 != -1){
				nfes5 = retorno.substring(iniNfes5,fimNfes5);
			} 

			// one block of output lines per <NFES5> element
			while (iniNfes5 != -1){
			     id = (nfes5.substring(nfes5.indexOf("<ID>")+4,nfes5.indexOf("</ID>"))).trim()+"|"+newLine;
			     dpec = "";
			     nfe = "";

			     iniNfe = nfes5.indexOf("<NFE>");
			     fimNfe = nfes5.indexOf("</NFE>")+6;
			     iniDpec = nfes5.indexOf("<DPEC>");
			     // fimDpec stops before "</DPEC>", unlike fimNfe; the leftover tags are stripped
			     // later in either case.
			     fimDpec = nfes5.indexOf("</DPEC>");

			     if (iniDpec != -1)
			         dpec = nfes5.substring(iniDpec,fimDpec);

			     if (iniNfe != -1)
			         nfe = nfes5.substring(iniNfe,fimNfe);

			     nfe = nfe.replaceAll("\n","");
			     nfe = nfe.replaceAll("\r","");
			     nfe = nfe.replaceAll("\r\n","");
			     nfe = nfe.replaceAll("  ","");
			     // Every space is removed, so values with inner spaces come out joined.
			     nfe = nfe.replaceAll(" ","");
			     nfe = nfe.replaceAll("\"","'");

			     // A filled NFE protocol has its first closing tag turned into "|" plus a line
			     // end. An empty protocol pair becomes "0|" instead.
			     if (nfe.indexOf("<NFE><PROTOCOLO></PROTOCOLO>") < 0) 
				        nfe = nfe.replaceFirst("</PROTOCOLO>","|"+newLine);
			     else{
					    nfe = nfe.replace("<PROTOCOLO></PROTOCOLO>","0|"+newLine);
			     }

			     // Without a cancellation protocol, the whole XMLPROT element becomes "0|". Its
			     // markers are rewritten first so the lazy pattern spans from the opening marker
			     // to the closing marker in one match.
			     if(nfe.indexOf("<NFECANCELADA><PROTOCOLO>") < 0) {
					    nfe = nfe.replaceAll("<XMLPROT>","<XMLPROT");
					    nfe = nfe.replaceAll("</XMLPROT>","XMLPROT>");
					    nfe = nfe.replaceAll("<XMLPROT.*?XMLPROT>","0|"+newLine);
			     }
			     else{
					    nfe = nfe.replace("</PROTOCOLO>","|"+newLine);
			     }

			     nfe = nfe.replace("</PROTOCOLO>","|"+newLine);
			     // Rewriting the XML and XMLPROT markers lets the tag strip below treat everything
			     // from "<XML" to "XML>" as one tag. This drops the escaped payload with it,
			     // provided the payload holds no literal '>'.
			     nfe = nfe.replace("<XML>","<XML");
			     nfe = nfe.replace("</XML>","XML>");
			     nfe = nfe.replaceAll("<XMLPROT>","<XMLPROT");
			     nfe = nfe.replaceAll("</XMLPROT>","XMLPROT>");
			     // After this step only text values and the inserted "|" line ends are left.
			     nfe = nfe.replaceAll("<.*?>","");
			     nfe = nfe.replaceAll("\n\n","");
			 
			     dpec = dpec.replaceAll("\n","");
			     dpec = dpec.replaceAll("\r","");
			     dpec = dpec.replaceAll("\r\n","");
			     dpec = dpec.replaceAll("  ","");
			     dpec = dpec.replaceAll(" ","");
			     dpec = dpec.replaceAll("\"","'");



			     if (dpec.indexOf("<DPEC><PROTOCOLO></PROTOCOLO>") < 0)
				        dpec = dpec.replaceFirst("</PROTOCOLO>","|"+newLine);
			     else{
					    dpec = dpec.replace("<PROTOCOLO></PROTOCOLO>","0|"+newLine);
			     }
			     dpec = dpec.replace("</PROTOCOLO>","|"+newLine);
			     dpec = dpec.replace("<XML>","<XML");
			     dpec = dpec.replace("</XML>","XML>");
			     dpec = dpec.replaceAll("<XMLPROT>","<XMLPROT");
			     dpec = dpec.replaceAll("</XMLPROT>","XMLPROT>");
			     dpec = dpec.replaceAll("<.*?>","");
			     dpec = dpec.replaceAll("\n\n","");
			 
			     System.out.print(id+nfe+dpec);
			     // Cutting retorno at fimNfes5 moves past the printed element; the loop ends when
			     // no further <NFES5> is found.
			     retorno = retorno.substring(fimNfes5,retorno.length());
			     iniNfes5 = retorno.indexOf("<NFES5>");
			     fimNfes5 = retorno.indexOf("</NFES5>")+8;

			     if (iniNfes5 != -1)
			        nfes5 = retorno.substring(iniNfes5,fimNfes5); 
			}			
		}
	}	
}
