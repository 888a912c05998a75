/*
 * Queries an event for a document key through metodoNFERETORNAEVENTO and prints the reply as
 * pipe-terminated lines. A SOAP fault gives "0|" plus the fault text; otherwise "1|" is printed
 * with each field value. Arguments are parsed into the static hashtable, and missing keys default
 * to a single space. The parsed reply is walked two levels deep. When the event status reads
 * "135", the XML_SIG text is also saved as a file under DIR_XML.
 */
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoNFERETORNAEVENTO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class funcaoNFERETORNAEVENTO {

	/**
	 * Maps each argument's key to its value, filled once at the start of main and only read
	 * afterwards.
	 */
	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args) {

		int argumentos = args.length;

		// Exactly five arguments are required; any other count prints the error pair and exits
		// with status 0.
		if (args.length != 5) {
			System.out.println("0" + "|");
			System.out
					.print("Numero incorreto de parametros ( " + argumentos + " ) de 5 parametros funcaoNFERETORNAEVENTO" + "|");
			System.exit(0);
		}

		// USERTOKEN, ID_ENT, ID_EVENTO, EVENCHVNFE, DIR_XML

		String variavel[];

		// Cada argumento vem no formato CHAVE;valor
		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}

		// Seta variável para caso venha null
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}

		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}

		String ID_EVENTO = (String) hashtable.get("ID_EVENTO");
		if (ID_EVENTO == null) {
			ID_EVENTO = " ";
		}
		
		String EVENCHVNFE = (String) hashtable.get("EVENCHVNFE");
		if (EVENCHVNFE == null) {
			EVENCHVNFE = " ";
		}
		
		String DIR_XML = (String) hashtable.get("DIR_XML");
        if (DIR_XML == null) {
        	DIR_XML = " ";
        }
        
    // Every double-quote character becomes a backslash; the event file name is appended directly
    // to DIR_XML, so the path must already end in a separator.
    DIR_XML = DIR_XML.replace((char) '"', (char) '\\');

		
		ReadXML leitor = new ReadXML();

		metodoNFERETORNAEVENTO metodo = new metodoNFERETORNAEVENTO();

		String xmlRetorno = metodo.getNFERETORNAEVENTO(USERTOKEN, ID_ENT, ID_EVENTO, EVENCHVNFE);

		// A plain substring test: "Fault" anywhere past the first character selects the error
		// branch, not only a fault element.
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = leitor.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault","faultstring");
			System.out.println("0" + "|");
			System.out.println(retornaErro + "|");
		} else {
			// Remove o envelope SOAP, deixando apenas o conteúdo da resposta
			xmlRetorno = xmlRetorno.replace("\"", "'");
			xmlRetorno = xmlRetorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><NFERETORNAEVENTORESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>", "");
			xmlRetorno = xmlRetorno.replace("</NFERETORNAEVENTORESPONSE></soap:Body></soap:Envelope>", "");

			SAXBuilder sb = new SAXBuilder();
			// Impede o carregamento de entidades e DTDs externos
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document d = null;

			try {
				d = sb.build(new StringReader(xmlRetorno));
			} catch (JDOMException | IOException e) {
				// A reply that does not parse prints the error pair instead of the event fields.
				e.printStackTrace();
				System.out.println("0" + "|");
				System.out.println("Retorno invalido: " + e.getMessage() + "|");
				System.exit(0);
			}

			Element matriz = d.getRootElement();
			List elementos = matriz.getChildren();
			Iterator i = elementos.iterator();

			// status is not reset between children, so a CSTATEVEN read in one child still governs
			// an XML_SIG met in a later one, and XML_SIG must come after CSTATEVEN to see its
			// value.
			String status = "";			
			
			while (i.hasNext()) {
				// One "1|" is printed per child of the root, before that child's field values.
				System.out.println("1" + "|");
				Element elementoFilho = (Element) i.next();
				List elementosFilho = elementoFilho.getChildren();
				Iterator j = elementosFilho.iterator();
				while (j.hasNext()) {				
					Element elemento = (Element) j.next();					
					// CSTATEVEN is not excluded from the else branch below, so its value is
					// printed as well as remembered.
					if ( elemento.getName().equals( "CSTATEVEN" ) ) {
						status = elemento.getText();
					};
					// XML_RET and XML_SIG are never printed; only XML_SIG with status "135"
					// produces output, and that goes to a file.
					if (elemento.getName().equals( "XML_RET" ) || elemento.getName().equals( "XML_SIG" )){
						if ( elemento.getName().equals( "XML_SIG" ) && status.equals( "135" ) ) {
							String arquivo = DIR_XML+ID_EVENTO+"cce_vis.xml";
							String xmlSig = elemento.getText();
							// Newlines are removed so the signed XML is written as a single line
							// followed by one newline.
							xmlSig = xmlSig.replace("\n", "");
						    try{
						    	File arq = new File(arquivo);
						    	// Deleting first makes the append-mode writer below start from an
						    	// empty file, so each run replaces the previous content.
						    	if (arq.exists()){
						    		arq.delete();
						    	}
						    	FileWriter x;
								x = new FileWriter( arq, StandardCharsets.UTF_8, true);
								x.write( xmlSig + "\n");
						    	x.close();	
						    }catch(IOException e){
						    	e.printStackTrace();
						    }					
						}
						
					}else{
						System.out.println(elemento.getText()+"|");
					}
					
				}
			}
		}
	}
}
