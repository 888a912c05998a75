/*
 * Sends an event batch XML to metodoNFEREMESSAEVENTO and prints 1| with the STRING content of
 * NFEREMESSAEVENTORESULT, or 0| with the fault text.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoNFEREMESSAEVENTO;

public class funcaoNFEREMESSAEVENTO {
    static Hashtable hashtable = new Hashtable();
    
    public static void main(String args[]) {
        int argumentos = args.length;
        // Needs exactly three KEY;VALUE arguments, USERTOKEN, ID_ENT and XML_LOTE, in any order.
        // The XML value therefore cannot contain ';'.
        if(argumentos != 3) {
            System.out.println("0|");
            System.out.println("Numero incorreto de parametros ( " + argumentos + " ) de 3 parametros funcaoNFEREMESSAEVENTO|");
            System.exit(0);
        }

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

        String XML_LOTE = (String)hashtable.get("XML_LOTE");
        if(XML_LOTE == null) {
            XML_LOTE = " ";
        }

        ReadXML XmlReturn = new ReadXML();
        metodoNFEREMESSAEVENTO metodo = new metodoNFEREMESSAEVENTO();
        String xmlRetorno = metodo.getNFEREMESSAEVENTO(USERTOKEN, ID_ENT, XML_LOTE);
        // Read before the Fault test, so ReadXML also runs on fault replies, but its result is
        // used only on success.
        String retorno = XmlReturn.getXMLOutput(xmlRetorno, "NFEREMESSAEVENTORESULT", "STRING");
        if(xmlRetorno.indexOf("Fault") <= 0) {
            // Every line of the result gets '|' before its break, so a result "a\nb" prints as a|
            // and b|.
            retorno = retorno.replace("\n","|\n");
            System.out.println("1|");
            System.out.println(retorno + "|");
        }else{
            String retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
            System.out.println("0|");
            System.out.println(retornaErro + "|");
        }
    }//main
}//class
