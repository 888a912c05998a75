/*
 * Sends a batch of documents through metodoREMESSATOTVSCOLAB and prints the IDs it returns, one
 * per line and each ended by "|". Arguments are parsed into the static hashtable. USERTOKEN,
 * ID_ENT and the IDn/XMLn pairs are then read back from it into a three-column array. The same
 * method object is called again while its ENVIADOS count is non-zero, so it must be reused across
 * iterations. Faults print "0|" and then the fault string.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoREMESSATOTVSCOLAB;

/**
 * Rotina que envia documentos ao web service do TSS (REMESSATOTVSCOLAB) <br>
 * Parametros no formato CHAVE;valor: USERTOKEN, ID_ENT e os pares IDn / XMLn <br>
 * 
 */

public class funcaoREMESSATOTVSCOLAB {

    static Hashtable  hashtable = new Hashtable();

	public static void main(String[] args){

		int argumets = args.length;

		// Four is the minimum: USERTOKEN, ID_ENT and one ID/XML pair.
		if(args.length < 4){
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 4 parametros funcaoREMESSATOTVSCOLAB|");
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
		
		
		// The first two arguments are USERTOKEN and ID_ENT and the rest form pairs, so 6 arguments
		// give (6-2)/2 = 2 rows. A missing IDn or XMLn key leaves null in its cell.
		String xml[][] = new String[(args.length-2)/2][3];
		for(int x = 1; x <= (args.length-2)/2; x++){
			xml[x-1][0]= (String) hashtable.get("ID"+x);
			xml[x-1][1]= (String) hashtable.get("XML"+x);
			xml[x-1][2]= "encodedxml64";
		}
		
		
		ReadXML               XmlReturn         = new ReadXML();			
		metodoREMESSATOTVSCOLAB metd         = new metodoREMESSATOTVSCOLAB();
		
		// Transmite OnTheFly
		do{
			int getEnviados = metd.getENVIADOS();
			
			// The ENVIADOS value read just before the call is passed in, and the loop condition
			// reads it again afterwards.
			String xmlRetorno = metd.getREMESSATOTVSCOLAB(
					 /* USER -  */    USERTOKEN,
					 /* ID_ENT - */   ID_ENT,
					 /* XML - */      xml,
					 /* ENVIADOS - */  getEnviados
					);
			
			if(xmlRetorno.indexOf("Fault") > 0){
				String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault","faultstring");
				System.out.println("0|");
				System.out.print(retornaErro+"|");
				
			} else {
				String newLine = System.getProperty("line.separator");
				String retorno = xmlRetorno; 
				
				retorno = retorno.replaceAll("\"", "'");
				retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><REMESSATOTVSCOLABRESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>","");
				retorno = retorno.replaceAll("</REMESSATOTVSCOLABRESPONSE></soap:Body></soap:Envelope>","");
				retorno = retorno.replaceAll("<REMESSATOTVSCOLABRESULT><ID><STRING>","");
				retorno = retorno.replaceAll("</STRING></ID></REMESSATOTVSCOLABRESULT>","");
				// Each returned ID becomes its own line ended by "|".
				retorno = retorno.replaceAll("</STRING><STRING>","|" + newLine);
				retorno = retorno.replace("<REMESSATOTVSCOLABRESULT><ID></ID></REMESSATOTVSCOLABRESULT>","");
				
				
				// A reply reduced to two characters or fewer prints nothing.
				if(retorno.length() > 2){
					System.out.print(retorno + "|" + newLine);
				}
				
			}
			
		} while (metd.getENVIADOS() != 0);
	}

}
