/*
 * Asks metodoNFEMONITORLOTEEVENTO about an event batch range and prints the reply as
 * pipe-terminated lines. A reply without Fault has its SOAP envelope stripped as text and is then
 * parsed with JDOM. Each child of the remaining root prints a 1| line followed by the text of each
 * of its own children. A Fault reply prints 0| and the fault text.
 */
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoNFEMONITORLOTEEVENTO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class funcaoNFEMONITORLOTEEVENTO {
    static Hashtable hashtable = new Hashtable();
    public static void main(String args[]) {
        int argumentos = args.length;
        // Exactly four arguments are required. Any other count prints 0| and the message, then
        // exits with status 0.
        if(args.length != 4) {
            System.out.println("0|");
            System.out.print("Numero incorreto de parametros ( " + argumentos + " ) de 4 parametros funcaoNFEMONITORLOTEEVENTO|");
            System.exit(0);
        }

        // The text before the first ';' of each argument is stored as the key and all after it as its
        // value.
        String[] variavel;
        for(int x = 0; x<args.length; x++) {
            variavel = SeparaArgumento.separar(args[x]);
            hashtable.put(variavel[1], variavel[0]);
        }

        String USERTOKEN = (String)hashtable.get("USERTOKEN");
        if(USERTOKEN == null) {
            USERTOKEN = " ";
        }

        String ID_ENT = (String)hashtable.get("ID_ENT");
        if(ID_ENT == null) {
            ID_ENT = " ";
        }

        String LOTE_INICIAL = (String)hashtable.get("LOTE_INICIAL");
        if(LOTE_INICIAL == null){
            LOTE_INICIAL = " ";
        }

        String LOTE_FINAL = (String)hashtable.get("LOTE_FINAL");
        if(LOTE_FINAL == null){
            LOTE_FINAL = " ";
        }

        ReadXML leitor = new ReadXML();
        metodoNFEMONITORLOTEEVENTO metodo = new metodoNFEMONITORLOTEEVENTO();
        String xmlRetorno = metodo.getNFEMONITORLOTEEVENTO(USERTOKEN, ID_ENT, LOTE_INICIAL, LOTE_FINAL);
        if(xmlRetorno.indexOf("Fault") <= 0) {
            // Quotes become apostrophes first so the literal envelope prefix, written with
            // apostrophes, matches. The two removals leave the response body as the document root.
            xmlRetorno = xmlRetorno.replace("\"","'");
            xmlRetorno = xmlRetorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><NFEMONITORLOTEEVENTORESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'>","");
            xmlRetorno = xmlRetorno.replace("</NFEMONITORLOTEEVENTORESPONSE></soap:Body></soap:Envelope>","");
            
            SAXBuilder sb = new SAXBuilder();
            // resposta SOAP nao tem DOCTYPE; bloqueia entidades externas
            sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = null;
            try {
                d = sb.build(new StringReader(xmlRetorno));
            } catch(JDOMException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }

            Element matriz = d.getRootElement();
            List elementosMatriz = matriz.getChildren();
            Iterator i = elementosMatriz.iterator();
            // Each root child prints 1| to mark its start, then each of its children's text with
            // '|', in document order. JDOM getText returns only direct text, so deeper nesting and
            // attributes are not printed.
            while(i.hasNext()) {
                System.out.println("1|");
                Element elementoFilho = (Element)i.next();
                List elementosFilho = elementoFilho.getChildren();
                Iterator j = elementosFilho.iterator();
                while(j.hasNext()) {
                    Element elemento = (Element)j.next();
                    System.out.println(elemento.getText() + "|");
                }//while iterator<elements> j
            }//while iterator<elementoFilho> i
        }else {
            // Prints 0| and then the faultstring text from ReadXML, ending in '|'.
            String retornaErro = leitor.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
            System.out.println("0|");
            System.out.println(retornaErro + "|");
        }
    }//main
}//class
