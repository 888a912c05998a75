/*
 * Validates a batch of XML files through metodoSCHEMANSE and reports each result item. KEY;VALUE
 * arguments fill a table, and the numbered ID/XML pairs become the request rows. A fault prints 0|
 * and the fault string. Otherwise the envelope is stripped, the result element is parsed, and each
 * child is matched by position to a request row. Its ID and 1| or 0| are printed, and its decoded
 * XML is appended to files named after that row's path.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoSCHEMANSE;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import zenlafen.nfe.utils.BASE64Decoder;

public class funcaoSCHEMANSE 
{
	static Hashtable hashtable = new Hashtable();
    public static void main(String[] args)
    {
    	int argumets = args.length;
    	String[] variavel;
    	for (int x = 0; x < args.length; x++) 
        {
    	  // The text before the first ';' becomes the key and all after it the value, so "ID_ENT;7"
    	  // stores ID_ENT.
    	  variavel = SeparaArgumento.separar(args[x]); 
    	  hashtable.put(variavel[1], variavel[0]); 
    	}
    	
    	// USERTOKEN and ID_ENT are the two unpaired arguments, so 6 arguments give (6-2)/2 = 2
    	// rows.
    	String[][] xml = new String[((args.length - 2)/2)][3];
    	
    	for(int x = 1; x <= ((args.length - 2)/2); x++) 
        {
    		xml[x-1][0] = (String) hashtable.get("ID" + String.valueOf(x));
    		xml[x-1][1] = (String) hashtable.get("XML" + String.valueOf(x));    		
    		xml[x-1][2] = "encodedxml64";
    	}    	

    	String USERTOKEN = (String) hashtable.get("USERTOKEN");
    	if(USERTOKEN == null) USERTOKEN = " ";

    	String ID_ENT = (String) hashtable.get("ID_ENT");
    	if(ID_ENT == null) ID_ENT = " ";

        ReadXML         XmlReturn = new ReadXML(); 
    	metodoSCHEMANSE metd = new metodoSCHEMANSE();
        String xmlRetorno = metd.getSCHEMANSE(USERTOKEN, ID_ENT, xml);
        
    	// Fault is only matched after the first character.
    	if (xmlRetorno.indexOf("Fault") > 0)
            {
    		String retornaErro = XmlReturn.getXMLOutput(xmlRetorno , "SOAP-ENV:Fault", "faultstring"); 
	    	System.out.println("0|");
		    System.out.println(retornaErro + "|");
	     }
	    else
	     { 
		    String  retorno = xmlRetorno;
    		// Quotes are swapped so that the single-quoted prefix below matches the reply exactly.
    		retorno = retorno.replace("\"", "'");	    	    

    		// Obtendo no de retorno
    		retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><SCHEMANSERESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>", "");
    		retorno = retorno.replace("</SCHEMANSERESPONSE></soap:Body></soap:Envelope>", "");

    		BASE64Decoder dec = new BASE64Decoder();
		    SAXBuilder sb = new SAXBuilder();
		    // Entidades externas nao sao carregadas
		    sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		    Document d = null;

		    // A parse failure leaves d null, so the next line throws.
		    try {d = sb.build(new StringReader(retorno));} 
		    catch (JDOMException e) {e.printStackTrace();} 
		    catch (IOException e) {e.printStackTrace();}
		    Element NFES4 = d.getRootElement();
		    List elements = NFES4.getChildren();
    
		    Iterator i = elements.iterator();
		    //Cada Element filho do no de resultado será analisado 
		    int l = 0; 
    
		    // l links each item to the request row at the same index, so the reply must keep
		    // request order.
		    while (i.hasNext()) 
		    {
		        Element element = (Element)i.next();	
		        String xmlMENSAGEM = "", xmlXML = "";		
		        String xmlID = element.getChildText("ID");
		        xmlMENSAGEM = element.getChildText("MENSAGEM");
			
		        // A decode failure prints a message and leaves xmlXML empty.
		        try {xmlXML = new String(dec.decodeBuffer(element.getChildText("XML")));}
			    catch(Exception e) { System.out.println("Erro ao decodificar "); }
			    
			    //Quando a mensagem estiver preenchida é porque tem classificação de erro
			    if (xmlMENSAGEM.equals("")) 
		        {
			       // An empty MENSAGEM means success, and the decoded XML plus a newline is
			       // appended to _retorno.txt.
			       System.out.println(xmlID + "|");
			       System.out.println("1|");
			    
			       int fim_cam = xml[l][1].toLowerCase().indexOf(".xml");
			       if (fim_cam < 0) fim_cam = xml[l][1].length();
				   // The name replaces everything from the first .xml, so nf/a.xml gives
				   // nf/a_retorno.txt. A path without .xml keeps its whole name.
				   String caminho = xml[l][1].substring(0, fim_cam) + "_retorno.txt";
			    
				   FileWriter x;
				   try 
				   {		    		 
				      x = new FileWriter(caminho,true);            		    
				      x.write(xmlXML + "\n");
				      x.close();
				   }
				   catch (Exception e) {}

		        }
			    else
			    {
			       System.out.println(xmlID + "|");
			       // A message marks failure: _err.txt gets the message, a blank line and the XML,
			       // and _retorno.txt gets the XML. Both are appended to, and errors are ignored.
			       System.out.println("0|");			     
			       int fim_cam = xml[l][1].toLowerCase().indexOf(".xml");
			       if (fim_cam < 0) fim_cam = xml[l][1].length();
			       String caminho2 = xml[l][1].substring(0, fim_cam) + "_retorno.txt";
			    
			       FileWriter x;
			       FileWriter y;
			       String caminho = xml[l][1].substring(0, fim_cam) + "_err.txt";
			       try 
				   { 
			          x = new FileWriter(caminho,true); 
				      x.write(xmlMENSAGEM + "\n\n" + xmlXML); 
				      x.close();
				      
				      y = new FileWriter(caminho2, true);
				      y.write(xmlXML);
				      y.close(); 
				   } 
				   catch (Exception e) {}				
			    }
		        l++;
			
		    }

	    }
    }
}
