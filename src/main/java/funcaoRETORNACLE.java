/*
 * Queries RETORNACLE for the IDn documents, prints each returned CLERET record as fields separated
 * by "|", and writes its decoded XML_RET content to a file. Arguments become key/value pairs in
 * the static hashtable, with the text before the first ';' as the key. USERTOKEN, ID_ENT and the output folder
 * XML are then read back from it. The file is named from the folder, the record ID and
 * "-cle_vis.xml", and dentroDaPasta must accept its location first.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNACLE;

import zenlafen.nfe.utils.BASE64Decoder;

/**
 * Rotina que consulta o retorno dos documentos CLE no web service do TSS (RETORNACLE) <br>
 * Parametros no formato CHAVE;valor: USERTOKEN, ID_ENT, XML (caminho para salvar o CLE_VIS) e IDn <br>
 * 
 */

public class funcaoRETORNACLE {

    static Hashtable  hashtable = new Hashtable();

	public static void main(String[] args){

		String variavel[];
		for(int x = 0; x < args.length; x++){
			variavel = SeparaArgumento.separar(args[x]);
    		hashtable.put(variavel[1], variavel[0]);
    	}
		
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) USERTOKEN = " ";
		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) ID_ENT = " ";
		String CAMINHO = (String) hashtable.get("XML");
		if (CAMINHO == null) CAMINHO = " ";
		// Double quotes become backslashes, so C:\out" ends in a separator before the file name is
		// appended.
		CAMINHO = CAMINHO.replace('"','\\');
	
		// Three arguments are USERTOKEN, ID_ENT and XML and the rest are ID1, ID2 and so on, so 5
		// arguments give 2 IDs.
		String xml[] = new String[args.length-3];
		for(int x=1; x <= args.length-3; x++){
			xml[x-1]= (String) hashtable.get("ID"+x);
		}
		
		ReadXML               	XmlReturn         = new ReadXML();			
		metodoRETORNACLE       	metd         = new metodoRETORNACLE();
		
		String xmlRetorno = metd.getRETORNACLE(
				 /* USER -  */    USERTOKEN,
				 /* ID_ENT - */   ID_ENT,
				 /* ID - */       xml
				);
		
		if(xmlRetorno.indexOf("Fault") > 0){
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault","faultstring");
			System.out.println("0|");
			System.out.print(retornaErro+"|");
			
		} else {
			
			String newLine = System.getProperty("line.separator");
			String retorno = xmlRetorno;
			retorno = retorno.replaceAll("\"", "'");
			retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><RETORNACLERESPONSE","");
			// The opening "<RETORNACLERESPONSE" is already gone, so this cuts the leftover
			// namespace attribute and closing bracket up to the result tag.
			String textoExcluir = retorno.substring(retorno.indexOf("xmlns='"), retorno.indexOf("<RETORNACLERESULT>"));
			retorno = retorno.replace(textoExcluir, "");
			retorno = retorno.replace("<RETORNACLERESULT><CLEDADOS>","");
			retorno = retorno.replaceAll("</CLEDADOS></RETORNACLERESULT></RETORNACLERESPONSE></soap:Body></soap:Envelope>","");
			
      	    while (retorno.indexOf("<CLERET>") != -1){

      	    	String capaLote = retorno.substring(retorno.indexOf("<CLERET>"), retorno.indexOf("</CLERET>")+9);
      	    	// Removing the block from retorno is what lets the while condition eventually
      	    	// fail.
      	    	retorno = retorno.replace(capaLote,"");
      	    	
      	    	// The first <ID> value, read before the tags are rewritten, names the output file.
      	    	String idCapa = capaLote.substring(capaLote.indexOf("<ID>")+4 , capaLote.indexOf("</ID>"));
      	    	
      	    	capaLote = capaLote.replace("<CLERET><AMBIENTE>" , "");
      	    	capaLote = capaLote.replace("</AMBIENTE><CHVCLE>" , "|"+newLine);
      	    	capaLote = capaLote.replace("</CHVCLE><DESCRICAO>" , "|"+newLine);
      	    	capaLote = capaLote.replace("</DESCRICAO><ID>" , "|"+newLine);
      	    	capaLote = capaLote.replace("</ID><STATUS_SEF>" , "|"+newLine);
      	    	capaLote = capaLote.replace("</STATUS_SEF><STATUS_TSS>" , "|"+newLine);
      	    	capaLote = capaLote.replace("</STATUS_SEF><STATUS_TSS>" , "|"+newLine);

      	    	// 10 is the length of "</XML_ERP>". Everything from the STATUS_TSS close through
      	    	// XML_ERP goes, leaving XML_RET as the trailing element.
      	    	textoExcluir = capaLote.substring(capaLote.indexOf("</STATUS_TSS>"), capaLote.indexOf("</XML_ERP>")+10);
      	    	capaLote = capaLote.replace(textoExcluir, "");
      	    	
      	    	// CLE_VIS//
      	    	
      	    	String xmlRet = capaLote.substring(capaLote.indexOf("<XML_RET>")+9, capaLote.indexOf("</XML_RET>"));
      	    	
      	    	// 9 is the length of "</CLERET>". After this cut capaLote holds only AMBIENTE,
      	    	// CHVCLE, DESCRICAO, ID, STATUS_SEF and STATUS_TSS joined by "|" and line breaks.
      	    	textoExcluir = capaLote.substring(capaLote.indexOf("<XML_RET>"), capaLote.indexOf("</CLERET>")+9);
      	    	capaLote = capaLote.replace(textoExcluir, "");
      	    	
      	    	int controle = 0;
  				byte[] decoded = null;
  				if (!xmlRet.equals("")) controle++;

  				BASE64Decoder decoder;
  				try {
  					decoder = new BASE64Decoder();
  					decoded = decoder.decodeBuffer(xmlRet);
  				} catch (IOException e) {
  					e.printStackTrace();
  				}
  				// Bytes become text in the platform default charset.
  				String xmlVis = new String(decoded);
  				
  			    try {
  					File arq = new File(CAMINHO+idCapa+"-cle_vis.xml");
  					// A rejected location or a write error is only printed; the record is still
  					// reported with "1|" below.
  					if(!dentroDaPasta(CAMINHO, arq))
  						throw new IOException("Caminho invalido para o ID: " + idCapa);
  					if(arq.exists())
  						arq.delete();
  			        // Because the file was deleted first, append mode leaves it holding just this
  			        // record's XML.
  			        FileWriter x = new FileWriter(arq,true);
  			        x.write(xmlVis+"\n");
  			        x.close();
  			    } catch (Exception e) {
  			        e.printStackTrace();
  			    }
  				
  				System.out.println("1|");
				System.out.print(capaLote.trim()+ "|" + newLine);
      	    	
      	    }// while
      	    
	   }	
	}

	private static boolean dentroDaPasta(String caminho, File arq) throws IOException {
		// Appending "-" makes a folder ending in a separator yield that folder as parent, so
		// "C:\out\" gives C:\out. The check passes only when the target's canonical parent is the
		// same folder, which fails if the ID adds separators or "..".
		File base = new File(caminho + "-").getCanonicalFile().getParentFile();
		File pai = arq.getCanonicalFile().getParentFile();
		return base != null && base.equals(pai);
	}

}
