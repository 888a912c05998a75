/*
 * Validates a batch of invoice XML files through the metodoSCHEMA service and reports each result
 * on standard output and in files beside each input. Arguments are read into a key/value table,
 * and the numbered ID and XML entries become the request rows. The SOAP reply is either a fault,
 * which is printed at once, or a list of result items. Each item is matched by position to its
 * request row, printed as its ID and then 1| or 0|, and written to files named after that row's
 * path; failed items also get an HTML page built from an error catalog.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.erroSchema;
import zenlafen.nfe.utils.metodoSCHEMA;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import zenlafen.nfe.utils.BASE64Decoder;

public class funcaoSCHEMA 
{

	/**
	 * Maps the text before each argument's first ';' to all after it; a repeated key keeps the later value.
	 */
	static Hashtable hashtable = new Hashtable();
    public static void main(String[] args)
    {
    	int argumets = args.length;
    	String[] variavel;
    	for (int x = 0; x < args.length; x++) 
       	 {
               // The text before the first ';' is the key and all after it the value, so "USERTOKEN;abc"
               // puts key USERTOKEN with value abc.
               variavel = SeparaArgumento.separar(args[x]);
	    	   hashtable.put(variavel[1], variavel[0]);
	     }	
    	
    	// Integer division drops the unpaired settings: USERTOKEN, ID_ENT and DIR_ERRO plus two
    	// ID/XML pairs make 7 arguments, and (7-2)/2 gives 2 rows. Column 1 holds the XML value,
    	// which is later used as a file path.
    	String[][] xml = new String[((args.length - 2)/2)][3];
    	
    	for(int x = 1; x <= ((args.length - 2)/2); x++) 
    	{
    		xml[x-1][0] = (String) hashtable.get("ID" + String.valueOf(x));
    		xml[x-1][1] = (String) hashtable.get("XML" + String.valueOf(x));    		
    		xml[x-1][2] = "encodedxml64";
    	}
    	
    	// Missing settings become a single space rather than null, so the request can still be
    	// built.
    	String USERTOKEN = (String) hashtable.get("USERTOKEN");
    	if(USERTOKEN == null) USERTOKEN = " ";
        
    	String ID_ENT = (String) hashtable.get("ID_ENT");
    	if(ID_ENT == null) ID_ENT = " ";
        
        String DIR_ERRO = (String) hashtable.get("DIR_ERRO");
        if(DIR_ERRO == null) DIR_ERRO = " ";
    	DIR_ERRO = DIR_ERRO.replace('"', '\\');
        
        ReadXML         XmlReturn = new ReadXML(); 
        metodoSCHEMA   metd = new metodoSCHEMA();
        	
    	String xmlRetorno = metd.getSCHEMA(USERTOKEN, ID_ENT, xml);
    	// Fault is only recognised after the first character; a fault prints one 0| line and the
    	// fault string, and no per-item lines.
    	if (xmlRetorno.indexOf("Fault") > 0)
        {
    		String retornaErro = XmlReturn.getXMLOutput(xmlRetorno , "SOAP-ENV:Fault", "faultstring"); 
	    	System.out.println("0|");
			System.out.println(retornaErro + "|");
		}
    	else
        {    		
    		String  retorno = xmlRetorno;
    		// Double quotes become single quotes so that the single-quoted envelope prefix below
    		// matches the reply text exactly, leaving the result element as the document root.
    		retorno = retorno.replace("\"", "'");    	   
    	    // Obtendo no de retorno
    		retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><SCHEMARESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>", "");
    		retorno = retorno.replace("</SCHEMARESPONSE></soap:Body></soap:Envelope>", "");

    		BASE64Decoder dec = new BASE64Decoder();
		    SAXBuilder sb = new SAXBuilder();
		    // Entidades externas nao sao carregadas
		    sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		    Document d = null;

		    // If parsing fails, the stack trace is printed and d stays null, so getRootElement
		    // then throws.
		    try {d = sb.build(new StringReader(retorno));} 
		    catch (JDOMException e) {e.printStackTrace();} 
		    catch (IOException e) {e.printStackTrace();}
		    Element NFES4 = d.getRootElement();
		    List elements = NFES4.getChildren();
    
		    Iterator i = elements.iterator();
		    //Cada Element nfes eh um no SCHEMARESULT e será analisado 
		    int l = 0; 
    
		    // l pairs each result item with the request row at the same index, so the reply must
		    // list items in request order and have no more items than there are rows.
		    while (i.hasNext()) 
		    {
		        Element element = (Element)i.next();	
		        String xmlMENSAGEM = "", xmlXML = "";			
		        String xmlID = element.getChildText("ID");
		        xmlMENSAGEM = element.getChildText("MENSAGEM");
			
		        // If Base64 decoding fails, the message is printed and xmlXML stays empty, so the
		        // files below get an empty body.
		        try {xmlXML = new String(dec.decodeBuffer(element.getChildText("XML")));}
			    catch(Exception e) { System.out.println("Erro ao decodificar "); }
			    
			    //Quando a mensagem estiver preenchida é porque tem classificação de erro
			    if (!xmlMENSAGEM.equals("")) 
		        {
				   
			    	System.out.println(xmlID + "|");
			    	System.out.println("0|");
			    	int fim_cam = xml[l][1].toLowerCase().indexOf(".xml");
			    	if (fim_cam < 0) fim_cam = xml[l][1].length();
				  
				    // The catalog list is new for each failed item, so the size check always
				    // passes and the catalog is read again each time.
				    List colErros = new ArrayList();
				    erroSchema erroMatriz = new erroSchema();
				    String mensagem="", caminho3="", html="";;
			    	
				    //Obtem os dados do arquivo
				    if (colErros.size() <= 0)
					try
					{
                        InputStream in = erroMatriz.arquivoErros();
					    Scanner scan;

					    scan = new Scanner(in);
					    while (scan.hasNextLine()) 
					    {
						    erroSchema erro = new erroSchema();				    	
						    String line = scan.nextLine();
						    // Catalog lines are description|complement|solution, and the pipe is
						    // quoted because split takes a regex. A line with fewer than three
						    // fields throws, and only the lines read before it are kept.
						    String[] lineArray = line.split(Pattern.quote("|"));	    			    	    			    	    			    
						    erro.setDescricaoErro(lineArray[0]);
						    erro.setDescricaoComplementarErro(lineArray[1]);
						    erro.setDescricaoSolucao(lineArray[2]);
						    colErros.add(erro);
					    }	
					}
					catch (Exception e) 
					{System.out.println(e.getMessage());}

				    for (Iterator iterator = colErros.iterator(); iterator.hasNext();)
				    {
			           erroSchema item = (erroSchema)iterator.next();				           
			           // An entry applies when its description occurs in the message. An empty
			           // complement always counts as present, because indexOf("") returns 0. Each
			           // matching entry adds its own block.
			           if (xmlMENSAGEM.indexOf(item.getDescricaoErro()) != -1)
			           {
			               if (xmlMENSAGEM.indexOf(item.getDescricaoComplementarErro()) != -1)
			                   mensagem = mensagem + "<b>Resumo do erro: </b>" + item.getDescricaoErro() + " " + item.getDescricaoComplementarErro() + "<br><b>Descri&ccedil;&atilde;o: </b>" + item.getDescricaoSolucao() + "<p></p>";			           	
			               else
			                   mensagem = mensagem + "<b>Erro: </b>" + item.getDescricaoErro() + "<br><b>Descri&ccedil;&atilde;o: </b>" + item.getDescricaoSolucao() + "<p></p>";			
			    	   }
			    	  }
			    
				    fim_cam = xml[l][1].toLowerCase().indexOf(".xml");
				    if (fim_cam < 0) fim_cam = xml[l][1].length();
			    	// With no catalog match, the page shows a generic notice and the raw message
			    	// in red; otherwise the raw message follows the hints.
			    	if (mensagem.equals(""))
			        {mensagem = "<meta http-equiv='Content-type' content='text/html;charset=UTF-8'>";
			    	 mensagem = "N&atilde;o foi poss&iacute;vel encontrar solu&ccedil;&atilde;o para o erro apresentado. Entre em contato com a Totvs para maiores esclarecimentos.<p></p><font color='red'>" + xmlMENSAGEM + "</font>";}
			    	else
			    	 mensagem = mensagem + "<p></p><b><font color='red'>Erro completo: </b>" + xmlMENSAGEM + "</font>";
			    	
			    	// The heading uses characters 25 to 33 of the ID, so the ID must be at least
			    	// 34 characters long.
			    	html = "<html><head><meta http-equiv='Content-type' content='text/html;charset=UTF-8'><title>Erros de Schema da NFe</title></head>" +
			    			"<body>" +
			    			"<b>Ocorreram erros na valida&ccedil;&atilde;o do schema da nota fiscal " + xmlID.substring(25, 34) + "</b><p></p>" +
			    			mensagem +
			    			"</body>" +
			    			"</html>";
				    // Output names replace everything from the first .xml in the path, so
				    // nf/n1.xml gives nf/n1_err.html. A path without .xml keeps its whole name.
				    caminho3 = xml[l][1].substring(0, fim_cam) + "_err.html";
				    try
				    {					
				   	 // The HTML page is overwritten, while both text files are appended to; write
				   	 // failures are ignored silently.
				   	 FileWriter z = new FileWriter(caminho3, false);
				   	 z.write(html);
				   	 z.close();
				    }
				    catch (IOException e) {}
				   
			    	String caminho2 = xml[l][1].substring(0, fim_cam) + "_retorno.txt";
				    String caminho = xml[l][1].substring(0, fim_cam) + "_err.txt";
				    try 
				    { 
					    FileWriter x = new FileWriter(caminho,true); 
					    // _err.txt gets the message, a blank line and the decoded XML, and
					    // _retorno.txt gets the decoded XML alone.
					    x.write(xmlMENSAGEM + "\n\n" + xmlXML); 
					    x.close(); 

					    FileWriter y = new FileWriter(caminho2, true);
					    y.write(xmlXML);
					    y.close();
				    } 
				    catch (Exception e) {}
			
			    }
		        else
		        {
			       System.out.println(xmlID + "|");
			       System.out.println("1|"); 
			       // A success appends the decoded XML and a newline to _retorno.txt.
			       int fim_cam = xml[l][1].toLowerCase().indexOf(".xml");
			       if (fim_cam < 0) fim_cam = xml[l][1].length();
			    
			       FileWriter x;
	    		   String caminho = xml[l][1].substring(0, fim_cam) + "_retorno.txt";
	    		   try
		    	   {
		    		 x = new FileWriter(caminho,true);
		    		 x.write(xmlXML + "\n");
		    		 x.close();
		    	   }
	    		   catch (Exception e) {}
		        }
		        l++;				
		    }
        }
    }
}
