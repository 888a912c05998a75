/*
 * Fetches CLE records for the ID_INI to ID_FIN range from metodoRETORNAFAIXACLE. Each CLERET is
 * printed as fields separated by "|" after a "1|" line, and its Base64 XML_RET content is decoded
 * into a file named from the folder, the ID and "-cle_vis.xml". Arguments are parsed into the
 * static hashtable and read back by key. No argument count is checked, so a missing key falls back
 * to a single space. Reply handling follows funcaoRETORNACLE step for step, using the RETORNAFAIXA
 * response tags.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNAFAIXACLE;

import zenlafen.nfe.utils.BASE64Decoder;

/**
 * Rotina que consulta uma faixa de documentos CLE no web service do TSS (RETORNAFAIXA) <br>
 * Parametros no formato CHAVE;valor: USERTOKEN, ID_ENT, ID_INI, ID_FIN e XML (caminho para salvar o CLE_VIS) <br>
 * 
 */

public class funcaoRETORNAFAIXACLE {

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
		String ID_INI = (String) hashtable.get("ID_INI");
		if (ID_INI == null) ID_INI = " ";
		String ID_FIN = (String) hashtable.get("ID_FIN");
		if (ID_FIN == null) ID_FIN = " ";
		String CAMINHO = (String) hashtable.get("XML");
		if (CAMINHO == null) CAMINHO = " ";
		// Double quotes become backslashes, so a folder given with a trailing quote ends in a
		// separator.
		CAMINHO = CAMINHO.replace('"','\\');
	
		ReadXML               	XmlReturn         = new ReadXML();			
		metodoRETORNAFAIXACLE       	metd         = new metodoRETORNAFAIXACLE();
		
		String xmlRetorno = metd.getRETORNAFAIXACLE(
				 /* USER -  */    USERTOKEN,
				 /* ID_ENT - */   ID_ENT,
				 /* ID_INI - */       ID_INI,
				 /* ID_FIN - */       ID_FIN
				);
		
		if(xmlRetorno.indexOf("Fault") > 0){
			String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault","faultstring");
			System.out.println("0|");
			System.out.print(retornaErro+"|");
			
		} else {
			
			String newLine = System.getProperty("line.separator");
			String retorno = xmlRetorno;
			retorno = retorno.replaceAll("\"", "'");
			retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><RETORNAFAIXARESPONSE","");
			// Removes the namespace attribute left after the response's opening text was dropped,
			// up to the result tag.
			String textoExcluir = retorno.substring(retorno.indexOf("xmlns='"), retorno.indexOf("<RETORNAFAIXARESULT>"));
			retorno = retorno.replace(textoExcluir, "");
			retorno = retorno.replace("<RETORNAFAIXARESULT><CLEDADOS>","");
			retorno = retorno.replaceAll("</CLEDADOS></RETORNAFAIXARESULT></RETORNAFAIXARESPONSE></soap:Body></soap:Envelope>","");

			while (retorno.indexOf("<CLERET>") != -1){

				String capaLote = retorno.substring(retorno.indexOf("<CLERET>"), retorno.indexOf("</CLERET>")+9);
				// Shrinking retorno is what ends the while loop.
				retorno = retorno.replace(capaLote,"");

				String idCapa = capaLote.substring(capaLote.indexOf("<ID>")+4 , capaLote.indexOf("</ID>"));

				capaLote = capaLote.replace("<CLERET><AMBIENTE>" , "");
				capaLote = capaLote.replace("</AMBIENTE><CHVCLE>" , "|"+newLine);
				capaLote = capaLote.replace("</CHVCLE><DESCRICAO>" , "|"+newLine);
				capaLote = capaLote.replace("</DESCRICAO><ID>" , "|"+newLine);
				capaLote = capaLote.replace("</ID><STATUS_SEF>" , "|"+newLine);
				capaLote = capaLote.replace("</STATUS_SEF><STATUS_TSS>" , "|"+newLine);
				capaLote = capaLote.replace("</STATUS_SEF><STATUS_TSS>" , "|"+newLine);

				// 10 and 9 below are the lengths of "</XML_ERP>" and "</CLERET>". After both cuts
				// capaLote keeps only the six leading fields.
				textoExcluir = capaLote.substring(capaLote.indexOf("</STATUS_TSS>"), capaLote.indexOf("</XML_ERP>")+10);
				capaLote = capaLote.replace(textoExcluir, "");

				// CLE_VIS//

				String xmlRet = capaLote.substring(capaLote.indexOf("<XML_RET>")+9, capaLote.indexOf("</XML_RET>"));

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
				// Decoded bytes become text in the platform default charset.
				String xmlVis = new String(decoded);

				try {
					File arq = new File(CAMINHO+idCapa+"-cle_vis.xml");
					// An ID that places the file outside the folder raises an IOException that is
					// only printed, and the record is still output.
					if(!dentroDaPasta(CAMINHO, arq))
						throw new IOException("Caminho invalido para o ID: " + idCapa);
					if(arq.exists())
						arq.delete();
					// The earlier delete means append mode starts from an empty file.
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
		// With the "-" suffix, a folder ending in a separator yields itself as parent, and one
		// without yields its own parent. This matches the file name built from the same prefix:
		// "/out" and "/out12-cle_vis.xml" both resolve to /.
		File base = new File(caminho + "-").getCanonicalFile().getParentFile();
		File pai = arq.getCanonicalFile().getParentFile();
		return base != null && base.equals(pai);
	}

}
