/*
 * Calls RETORNAFAIXA for an ID range and prints each NFES3 block of the reply as fields separated
 * by "|" and line breaks. Exactly five key/value arguments are required and read back from the
 * static hashtable. Each block is cut from the remaining reply text and stripped of whitespace and
 * envelope. Its protocol then gets the receipt date or becomes 0, its embedded XML documents are
 * dropped, and all remaining tags are removed before printing.
 */
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNAFAIXA;

/**
 * Rotina que efetua a chamada Totvs NF-e de RETORNA-FAIXA <br><br>
 * Parametros no formato CHAVE;valor: USERTOKEN, ID_ENT, IDINICIAL, IDFINAL e DIASPARAEXCLUSAO <br>
 * 
 */

public class funcaoRETORNAFAIXA {

    static Hashtable  hashtable = new Hashtable();

	public static void main(String[] args){

		int argumets = args.length;

		// Unlike the other routines, anything other than exactly five arguments prints "0|" and
		// exits.
		if(args.length != 5){
		  System.out.println("0|");
		  System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 5 parametros funcaoRETORNAFAIXA|");
		  System.exit(0);
		}

		String variavel[];
		for(int x = 0; x < args.length; x++){
			variavel = SeparaArgumento.separar(args[x]);
    		hashtable.put(variavel[1], variavel[0]);
    	}
		
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) USERTOKEN = " ";
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) ID_ENT = " ";
		String IDINICIAL = (String) hashtable.get("IDINICIAL");
		if (IDINICIAL == null) IDINICIAL = " ";
		String IDFINAL = (String) hashtable.get("IDFINAL");
		if (IDFINAL == null) IDFINAL = " ";
		String DIASPARAEXCLUSAO = (String) hashtable.get("DIASPARAEXCLUSAO");
		if (DIASPARAEXCLUSAO == null) DIASPARAEXCLUSAO = " ";

		ReadXML               XmlReturn         = new ReadXML();			
		metodoRETORNAFAIXA       metd         = new metodoRETORNAFAIXA();
		String newLine = System.getProperty("line.separator");
		String xmlRetorno = metd.getRETORNAFAIXA(
				 /* USER -  */    USERTOKEN,
				 /* ID_ENT - */   ID_ENT,
				 /* IDINICIAL - */      IDINICIAL,                       // Id Inicial
				 /* IDFINAL - */      IDFINAL,                       // Id Final
				 /* DIASPARAEXCLUSAO - */      DIASPARAEXCLUSAO
				);
		
		if(xmlRetorno.indexOf("Fault") > 0){
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault","faultstring");
			// A fault prints only the fault string and "|", without a "0|" line.
			System.out.println(retornaErro+"|");
		} else {
			
			String retorno = xmlRetorno;
			int iniNfes3 = 0;
			int fimNfes3 = 0;
			String nfes3 = "";
			
			iniNfes3 = retorno.indexOf("<NFES3>");
			fimNfes3 = (retorno.indexOf("</NFES3>")+8);
			
			if(iniNfes3 != -1){
				nfes3 = retorno.substring(iniNfes3, fimNfes3);
			}
			
			
			while(iniNfes3 != -1){

				nfes3 = nfes3.replaceAll("\n", "");
				nfes3 = nfes3.replaceAll("\r", "");
				nfes3 = nfes3.replaceAll("\r\n", "");
				nfes3 = nfes3.replaceAll("  ", "");
				// Every space is removed, even inside values, which is why the envelope text below
				// is matched with no spaces.
				nfes3 = nfes3.replaceAll(" ", "");
				nfes3 = nfes3.replaceAll("\"", "'");
				nfes3 = nfes3.replace("<?xmlversion='1.0'encoding='utf-8'?><soap:Envelopexmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'xmlns:xsd='http://www.w3.org/2001/XMLSchema'xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><RETORNAFAIXARESPONSExmlns='http://webservices.totvs.com.br/nfsebra.apw'><RETORNAFAIXARESULT>","");
				nfes3 = nfes3.replace("</RETORNAFAIXARESULT></RETORNAFAIXARESPONSE></soap:Body></soap:Envelope>","");
				nfes3 = nfes3.replace("</ID>", "|"+newLine);
				if(nfes3.indexOf("<NFE><PROTOCOLO></PROTOCOLO>") < 0){
					// Formatando Data/Hora
					int iniDthora = retorno.indexOf("&lt;dhRecbto&gt;");
					int fimDthora = retorno.indexOf("&lt;/dhRecbto&gt;");
					String dthora = "";
					
					if(iniDthora != - 1){
						dthora = retorno.substring((iniDthora+16), fimDthora);
					}
					
					dthora = dthora.replaceAll("T", " ");
					SimpleDateFormat inFmt  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					
					try {
						// Text in yyyy-MM-dd HH:mm:ss form is rewritten as dd/MM/yyyy HH:mm:ss. If
						// parsing fails, dthora keeps its text with T replaced by a space.
						dthora = outFmt.format(inFmt.parse(dthora));
					} catch (ParseException e) {
					}
					// Only the block's first </PROTOCOLO> gets the date appended.
					nfes3 = nfes3.replaceFirst("</PROTOCOLO>", " "+dthora+"|"+newLine);
				} else {
					nfes3 = nfes3.replace("<PROTOCOLO></PROTOCOLO>", "0|"+newLine);
				}
				// Without a cancellation protocol, the whole XMLPROT element collapses into a 0
				// field.
				if(nfes3.indexOf("<NFECANCELADA><PROTOCOLO>") < 0){
					nfes3 = nfes3.replaceAll("<XMLPROT>", "<XMLPROT");
					nfes3 = nfes3.replaceAll("</XMLPROT>", "XMLPROT>");
					nfes3 = nfes3.replaceAll("<XMLPROT.*?XMLPROT>", "0|"+newLine);
				} else {
					nfes3 = nfes3.replace("</PROTOCOLO>", "|"+newLine);
				}
				nfes3 = nfes3.replace("</PROTOCOLO>" , "|"+newLine);	
				// Rewriting the tags to "<XML" and "XML>" lets the non-greedy tag pattern below
				// run from one marker to the other. The embedded document, whose markup is
				// escaped, is then removed whole instead of being left as text.
				nfes3 = nfes3.replace("<XML>", "<XML");                
				nfes3 = nfes3.replace("</XML>", "XML>");                
				nfes3 = nfes3.replaceAll("<XMLPROT>", "<XMLPROT");     	
				nfes3 = nfes3.replaceAll("</XMLPROT>", "XMLPROT>");    	
				nfes3 = nfes3.replaceAll("<.*?>", "");                   	
				nfes3 = nfes3.replaceAll("\n\n", "");

				System.out.print(nfes3);

				// fimNfes3 still points past the block just printed, so the next search starts
				// after it.
				retorno = retorno.substring(fimNfes3, retorno.length());

				iniNfes3 = retorno.indexOf("<NFES3>");
				fimNfes3 = (retorno.indexOf("</NFES3>")+8);

				if(iniNfes3 != -1){
					nfes3 = retorno.substring(iniNfes3, fimNfes3);
				}

				}
		}
	}
}
