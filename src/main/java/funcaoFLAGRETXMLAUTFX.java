/*
 * Reads key;value arguments into a shared table and asks the service for a range of documents and
 * their flags. It then prints a pipe-delimited report for each <NFES6> block in the response. For
 * each block the report gives an ID line, a protocol line with its date, a cancellation line and a
 * DPEC line, in that order. When a path prefix is given and the block holds a signed document with
 * a filled XMLPROT, that document is also written to disk inside an nfeProc root. A SOAP fault
 * prints only its faultstring.
 */
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoFLAGRETXMLAUTFX;

public class funcaoFLAGRETXMLAUTFX {

	
	/**
	 * Filled once by main from the arguments; a repeated key keeps the value of the later
	 * argument. It is a raw Hashtable, so every get needs a String cast.
	 */
	static Hashtable hashtable = new Hashtable();
		
	public static void main(String[] args) {
				
		int argumets = args.length;
			
			// Exactly eleven arguments are required; any other count prints a "0|" line and a
			// message ending in '|', then exits with status 0 before the service is called.
			if (args.length != 11) {
				System.out.println("0|");
				System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 11 parametros funcaoFLAGRETXMLAUTFX|");
				System.exit(0);
			}
		
		
		
		
		// Each argument is KEY;value: the text before the first ';' is the key and all after it the value.
		String variavel[];
		
			
		/* Cada argumento tem a forma CHAVE;valor */
		for (int x=0; x < args.length ; x++){ 
			  variavel = SeparaArgumento.separar(args[x]);
			  hashtable.put(variavel[1],variavel[0]);
			  
		}
		
		
		// An absent key falls back to a single space rather than null, so every value passed to
		// the service is non-null.
		String USERTOKEN = (String) hashtable.get("USERTOKEN"); {
		if (USERTOKEN == null) 
			USERTOKEN = " ";
		}
		String ID_ENT =  (String) hashtable.get("ID_ENT"); {
		if (ID_ENT == null) 
			ID_ENT = " ";
		}
		String IDINICIAL =  (String) hashtable.get("IDINICIAL"); {
		if (IDINICIAL == null) 
			IDINICIAL = " ";
		}
		String IDFINAL =  (String) hashtable.get("IDFINAL"); {
		if (IDFINAL == null) 
			IDFINAL = " ";
		}
		String DIASPARAEXCLUSAO =  (String) hashtable.get("DIASPARAEXCLUSAO"); {
		if (DIASPARAEXCLUSAO == null) 
			DIASPARAEXCLUSAO = " ";
		}
		String DATADE =  (String) hashtable.get("DATADE"); {
		if (DATADE == null) 
			DATADE = " ";
		}
		String DATAATE =  (String) hashtable.get("DATAATE"); {
		if (DATAATE == null) 
			DATAATE = " ";
		}
		String CNPJDESTINICIAL =  (String) hashtable.get("CNPJDESTINICIAL"); {
		if (CNPJDESTINICIAL == null) 
			CNPJDESTINICIAL = " ";
		}
		String CNPJDESTFINAL =  (String) hashtable.get("CNPJDESTFINAL"); {
		if (CNPJDESTFINAL == null) 
			CNPJDESTFINAL = " ";
		}
		
		String FLAG =  (String) hashtable.get("FLAG"); {
		if (FLAG == null) 
			FLAG = " ";
		}
		// XML is used as a file-name prefix; its single-space default has length 1, which the
		// later length test treats as no file wanted.
		String XML = (String) hashtable.get("XML"); {
		if (XML == null) 
			XML = " ";
		}
		
		// Any double quote in the prefix becomes a backslash before the prefix is used in a path.
		XML = XML.replace('\"', '\\');
		
		
		
		
		ReadXML XmlReturn = new ReadXML();
		metodoFLAGRETXMLAUTFX metd = new metodoFLAGRETXMLAUTFX();
		
		String newLine = System.getProperty("line.separator");
		
		
		
		// Returns the raw SOAP response text; everything below parses it with string searches and
		// regular expressions.
		String xmlRetorno = metd.getFLAGRETXMLAUTFX(USERTOKEN, ID_ENT, IDINICIAL, IDFINAL, DIASPARAEXCLUSAO,DATADE, DATAATE, CNPJDESTINICIAL, CNPJDESTFINAL, FLAG);
		
		
		/* INCIO TRATAMENTO RETORNO DPEC */
		
		if (xmlRetorno.indexOf("Fault") <=0) {
		
			
			// Reached when "Fault" is absent or found only at position 0; these offsets and
			// buffers are reused by every pass of the loop.
			int iniNfes = 0;      
			int fimNfes = 0; 
			int iniDpec = 0;
			int fimDpec = 0;
			int iniDthora = 0;
			int fimDthora = 0;
			String dthora = "";
			String nfes = "";
			String dpec = "";
			String nfe 	= "";
			String id = "";
			String retorno ="";
			
			
			nfe = nfe.replaceAll("\n", "");
			nfe = nfe.replaceAll("\r", "");
			nfe = nfe.replaceAll("\r\n", "");
			nfe = nfe.replaceAll("  ", "");
			nfe = nfe.replaceAll(" ", "");
			nfe = nfe.replaceAll("\"", "'");
			
			iniNfes = xmlRetorno.indexOf("<NFES6>");      
			// "</NFES6>" is 8 characters long, so fimNfes lands just past the closing tag and the
			// substring keeps that tag.
			fimNfes = xmlRetorno.indexOf("</NFES6>") + 8; 
			
			if (iniNfes != -1)	
				nfes = xmlRetorno.substring(iniNfes,fimNfes);  
				
			
			// Each pass handles one block, then cuts xmlRetorno past it and searches again; the
			// loop ends when no further <NFES6> is found, and a response with no block prints
			// nothing.
			while (iniNfes != -1) {	
							
					// "<ID>" is 4 characters long; the trimmed ID also names the output file.
					id = nfes.substring(nfes.indexOf("<ID>")+4,nfes.indexOf("</ID>")).trim();
								
					/* Carrega string do NFE*/
					
					retorno=nfes;			
					
					// retorno, set just above, keeps the untouched block for the file step, while
					// nfes and dpec are rewritten for the printed report; a block without <DPEC>
					// gets a plain "0|" DPEC line.
					iniDpec = nfes.indexOf("<DPEC>");		
					if (iniDpec != -1) {
						
						// The registration date sits entity-escaped in the block; the escaped
						// opening tag is 17 characters long, which gives the offset.
						iniDthora = nfes.indexOf("&lt;DHREGDPEC&gt;");
						fimDthora = nfes.indexOf("&lt;/DHREGDPEC&gt;");
						dthora = "";
						
						if (iniDthora != -1)	
							dthora = nfes.substring(iniDthora+17,fimDthora);
					
						// Changes "yyyy-MM-ddTHH:mm:ss" into the space-separated form that inFmt
						// parses.
						dthora = dthora.replaceAll("T", " ");
						
						SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

						// On a parse failure, which includes the empty string left when the tag is
						// missing, dthora keeps its unformatted value and is printed as it is.
						try {
							dthora = outFmt.format(inFmt.parse(dthora));
							dpec = nfes.replaceFirst("</PROTOCOLO>", " "+dthora+"</PROTOCOLO>");
						} catch (ParseException e) {
							
						}		
						

						fimDpec = nfes.indexOf("</DPEC>");
					
						// The end index is where "</DPEC>" starts, so the closing tag is not part
						// of dpec.
						dpec = nfes.substring(iniDpec,fimDpec);
					
						// An empty protocol becomes "0|"; otherwise the first closing protocol tag
						// becomes the date, a '|' and a line break, so the line reads "protocol
						// date|".
						dpec = dpec.replaceFirst("<PROTOCOLO></PROTOCOLO>","0|"+newLine);
						dpec = dpec.replaceFirst("</PROTOCOLO>", " "+dthora+"|"+newLine);
						
						dpec = dpec.replaceAll("<XML>.*?</XMLPROT>","");
						dpec = dpec.replaceAll("<DPEC><PROTOCOLO>","");
						dpec = dpec.replaceAll("\"", "'");
						dpec = dpec.replaceAll("<DPEC>.*?</DPEC>","");
						dpec = dpec.replaceAll("<DPEC>","");

					}
					
					else {

						dpec = "0|"+newLine;						
						
					}
					
					// Line breaks and all spaces are removed, and double quotes become
					// apostrophes, before the envelope prefix is replaced, because that literal is
					// written in this stripped form. DPEC elements are dropped because dpec
					// reports them separately.
					nfes = nfes.replaceAll("\n", "");
					nfes = nfes.replaceAll("\r", "");	
					nfes = nfes.replaceAll("\r\n", "");
					nfes = nfes.replaceAll("  ", "");
					nfes = nfes.replaceAll(" ", "");
					nfes = nfes.replaceAll("\"", "'");
					nfes = nfes.replaceAll("<DPEC>.*?</DPEC>","");

					nfes = nfes.replace("<?xmlversion='1.0'encoding='utf-8'?><soap:Envelopexmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'xmlns:xsd='http://www.w3.org/2001/XMLSchema'xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><RETORNAFAIXARESPONSExmlns='http://webservices.totvs.com.br/nfsebra.apw'><RETORNAFAIXARESULT>","");
					
					nfes = nfes.replace("</ID>","|"+newLine);
				
					if (nfes.indexOf("<NFE><PROTOCOLO></PROTOCOLO>") < 0 ) {
						
						/* DATA DE AUTORIZAÇÃO (dhRecbto) */
						iniDthora = xmlRetorno.indexOf("&lt;dhRecbto&gt;");
						// dhRecbto is searched in xmlRetorno, which after the first pass holds
						// only the text following the previous block; 16 is the length of the
						// escaped opening tag.
						fimDthora = xmlRetorno.indexOf("&lt;/dhRecbto&gt;");
						dthora = "";
				
						if (iniDthora != -1)	
							dthora = xmlRetorno.substring(iniDthora+16,fimDthora);
						
						dthora = dthora.replaceAll("T", " ");
						
						SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						
						try {
							dthora = outFmt.format(inFmt.parse(dthora));
						} catch (ParseException e) {							
						}
						// replaceFirst changes only the first closing protocol tag, which carries
						// the receipt date.
						nfes = nfes.replaceFirst("</PROTOCOLO>", " "+dthora+"|"+newLine);
					}
				
					else { 
						nfes = nfes.replace("<PROTOCOLO></PROTOCOLO>","0|"+newLine);
					}
				
					// When no NFECANCELADA opens with a PROTOCOLO, each XMLPROT element collapses
					// to a "0|" line. Rewriting the tags to "<XMLPROT" and "XMLPROT>" turns the
					// element into one run that the lazy pattern matches from end to end.
					if (nfes.indexOf("<NFECANCELADA><PROTOCOLO>") < 0 ) {
				
							nfes = nfes.replaceAll("<XMLPROT>","<XMLPROT");
							nfes = nfes.replaceAll("</XMLPROT>","XMLPROT>");
							nfes = nfes.replaceAll("<XMLPROT.*?XMLPROT>","0|"+newLine);
					}
				
					else {
				
							// Ends the first closing protocol tag still present with '|' and a
							// line break.
							nfes = nfes.replace("</PROTOCOLO>","|"+newLine);
						
					}
					
					// Closes any remaining protocol value in the same way.
					nfes = nfes.replace("</PROTOCOLO>","|"+newLine);
												
									
					/* Tratamento de caracteres especiais e tag XML */ 
					nfes = nfes.replace("<XML>","<XML");
					// Rewriting the element as "<XML…XML>" lets the tag-stripping pattern remove
					// the embedded document as one tag, as long as its content holds no raw '>'.
					nfes = nfes.replace("</XML>","XML>");
					nfes = nfes.replaceAll("<XMLPROT>","<XMLPROT");
					nfes = nfes.replaceAll("</XMLPROT>","XMLPROT>");
					
					/* Exclui as tags */
					nfes = nfes.replaceAll("<.*?>","");
					nfes = nfes.replaceAll("\n\n", "");
					
				
					// The newlines are already inside the text, so print adds nothing between
					// blocks.
					System.out.print(nfes+dpec);
				
					int iniXml = 0;
					int fimXml = 0;
					int flagXml = 0;
					int flagSignature = 0;
					
					
					iniXml = retorno.indexOf("<NFE>");
					// "</NFE>" is 6 characters long; when there is no NFE element, retorno stays
					// the whole block.
					fimXml = retorno.indexOf("</NFE>") + 6;			
					
					
					if (iniXml != -1)	
						retorno = retorno.substring(iniXml,fimXml);
					
					
					// Both flags are read before the cleanup below changes the text.
					flagSignature = retorno.indexOf("&lt;SignatureValue&gt;");
					flagXml = retorno.indexOf("<XMLPROT></XMLPROT>");
				
					// Removes everything from the first tag through "<XML>", then the closing
					// wrappers and DPEC, and unescapes the entities, leaving the document followed
					// by its protocol.
					retorno = retorno.replaceAll("<.*?.<XML>", "");
					retorno = retorno.replaceAll("</XML><XMLPROT>","");
					retorno = retorno.replaceAll("</NFECANCELADA>","");
					retorno = retorno.replaceAll("<DPEC>.*?</DPEC>","");
					retorno = retorno.replaceAll("</NFES6>","");
					retorno = retorno.replaceAll("</NFES>","");
					retorno = retorno.replaceAll("</XMLPROT>","");
					retorno = retorno.replaceAll("</NFE>","");
					retorno = retorno.replaceAll("&lt;","<");
					
					retorno = retorno.replaceAll("&quot;","\"");
					retorno = retorno.replaceAll("&gt;",">");
					
					
				
					// A file is written only when a prefix was given, the XMLPROT element is not
					// empty and a signature appears past position 0.
					if ((XML.length() >1) && (flagXml < 0) && (flagSignature > 0)) {
				
								retorno = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
										  "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.portalfiscal.inf.br/nfe procNFe_v1.00.xsd\" versao=\"1.10\">"+retorno +
										  "</nfeProc>";
							
								/* Gerando o Arquivo */
								try {
									// The path is the prefix, the trimmed ID and "-nfe_vis.xml".
									// An existing file is deleted first, so the append-mode writer
									// starts empty. An error is printed and the loop moves on to
									// the next block.
									File arq = new File(XML+id+"-nfe_vis.xml");
									if (arq.exists()) {
										arq.delete();
									}
									FileWriter x = new FileWriter(arq, true);
									x.write(retorno+"\n");
									x.close();
								} catch (Exception e) {
									e.printStackTrace();
								}	
					}
				
				
					// After the cut, the next indexOf results are offsets into the remaining text.
					xmlRetorno = xmlRetorno.substring(fimNfes,xmlRetorno.length());							
					iniNfes = xmlRetorno.indexOf("<NFES6>");      
					fimNfes = xmlRetorno.indexOf("</NFES6>") + 8;
										
					if (iniNfes != -1)	
						nfes = xmlRetorno.substring(iniNfes,fimNfes);
				
					}
				
				
				}else{
				
					// This branch prints only the faultstring plus '|', with no leading "0|" line.
					String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
							
					System.out.println(retornaErro+"|");
				}		
		
	}	

}
