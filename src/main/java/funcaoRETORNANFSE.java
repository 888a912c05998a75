/*
 * Runs as a command-line step that reads four KEY;VALUE arguments, asks
 * metodoRETORNANFSE.getRETORNANOTASNX for the service's XML reply, and prints pipe-terminated
 * lines for the caller to read from standard output. The ID, protocol and note number come from
 * ReadXML.getXMLOutput. The cancellation date is cut by hand out of the NFECANCELADA/XMLPROT text
 * and reformatted. A reply containing "Fault" prints only its fault string instead.
 */
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNANFSE;

public class funcaoRETORNANFSE {
	/**
	 * Maps each argument's key to its value; it is static and is filled once per run by main.
	 */
	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args) {
		int argumets = args.length;
		// Any count other than four prints "0|" and a message, then exits with status 0, so
		// callers must read the output rather than the exit code.
		if (args.length != 4) {
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoRETORNANFSE|");
			System.exit(0);
		}
		String[] variavel;
		// each argument has the form KEY;VALUE
		for (int x=0;x<args.length;x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1],variavel[0]);
		}
		String USERTOKEN = (String)hashtable.get("USERTOKEN");
		// A missing key becomes a single space rather than null before it is passed to the web
		// call.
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
		metodoRETORNANFSE metd = new metodoRETORNANFSE();
		String xmlRetorno = metd.getRETORNANOTASNX(USERTOKEN,ID_ENT,ID,DIASPARAEXCLUSAO);
		String xmlRetornoNUMNSE = XmlReturn.getXMLOutput(xmlRetorno,"NFSES5","NUMNSE");
		String xmlRetornoPROTOCOLO = XmlReturn.getXMLOutput(xmlRetorno,"NFE","PROTOCOLO");
		String xmlRetornoCanc = XmlReturn.getXMLOutput(xmlRetorno,"NFECANCELADA","XMLPROT");
		String dtCancelamento = "";
		int posIni = -1,posFim = -1;
		
		
		// The offset added after indexOf is the opening tag's length: 10 for <DataHora> and 22 for
		// <DATAHORACANCELAMENTO>. That leaves posIni on the first character of the value.
		if( xmlRetornoCanc.indexOf("<Sucesso>true</Sucesso>") != -1){
			posIni = xmlRetornoCanc.indexOf("<DataHora>");
			posFim = xmlRetornoCanc.indexOf("</DataHora>");
			posIni += 10;
		}
		else if( xmlRetornoCanc.indexOf("<DATAHORACANCELAMENTO>") != -1){
		 	posIni = xmlRetornoCanc.indexOf("<DATAHORACANCELAMENTO>");
	        posFim = xmlRetornoCanc.indexOf("</DATAHORACANCELAMENTO>");
	        posIni += 22;		
		}
		
		if ( posIni != -1 ) { 
 	        dtCancelamento  =  xmlRetornoCanc.substring(posIni, posFim);
 	        // Turns the ISO 'T' separator into a space so inFmt can parse the value; if parsing
 	        // fails, the space-separated text is printed unchanged.
 	        dtCancelamento = dtCancelamento.replaceAll("T", " "); 
 	        SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			try {
				dtCancelamento = outFmt.format( inFmt.parse( dtCancelamento ));		
			}
			catch(ParseException e) {							
			}
        }
		
		// A "Fault" at position 0 is not counted. Otherwise four lines are printed: ID, protocol,
		// note number and cancellation date, with the date left empty when neither date tag was
		// found.
		if(xmlRetorno.indexOf("Fault")>0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault","faultstring");
			System.out.println(retornaErro+"|");			
		}	
        else {
			System.out.println(ID+"|");
			System.out.println(xmlRetornoPROTOCOLO+"|");
			System.out.println(xmlRetornoNUMNSE+"|");
			System.out.println(dtCancelamento+"|");
		}
	}
}
