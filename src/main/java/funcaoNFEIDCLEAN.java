/*
 * Passes NFE IDs to metodoNFEIDCLEAN and prints the reply, cut down by string replacement to
 * alternating ID and STATUS lines that each end in '|'.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoNFEIDCLEAN;

public class funcaoNFEIDCLEAN {
    static Hashtable hashtable = new Hashtable();
        
    public static void main(String args[]){
                
        int argumets=args.length;
        
        if (args.length<4) {
            System.out.println("0|");
            System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 4 parametros funcaoNFEIDCLEAN|");
            System.exit(0);
        }//IF
        
        String[] variavel;
        
        for (int x=0; x<args.length;x++) {
            variavel = SeparaArgumento.separar(args[x]);
            hashtable.put(variavel[1],variavel[0]);
        }//FOR
        
        String USERTOKEN = (String)hashtable.get("USERTOKEN");
        if (USERTOKEN == null) {USERTOKEN = " ";}
        
        String ID_ENT = (String)hashtable.get("ID_ENT");
        if (ID_ENT == null) {ID_ENT = " ";} 
       
        String TYPE = (String)hashtable.get("TYPE");
        if (TYPE == null) {TYPE = " ";}        
        
        String DELREGMOV = (String)hashtable.get("DELREGMOV");
        // DELREGMOV is the only parameter whose default is not a single space.
        if (DELREGMOV == null) {DELREGMOV = "2";}        
        
        int tamanho=args.length;
        // The ID count is the argument count minus three, read from keys NFE_ID1 upward. Six
        // arguments give NFE_ID1 to NFE_ID3, and a key absent from the arguments leaves null in
        // its slot.
        String[] ids = new String[args.length-3];
        
        for (int x=1; x<=((args.length)-3);x++) {
            ids[x-1]=(String)hashtable.get("NFE_ID"+x);
        }//for
        
        ReadXML XmlReturn = new ReadXML();
        metodoNFEIDCLEAN metd = new metodoNFEIDCLEAN();
        String xmlRetorno = metd.getNFEIDCLEAN(USERTOKEN, ID_ENT, TYPE, ids,DELREGMOV);  
        String newLine = System.getProperty("line.separator");
        xmlRetorno = xmlRetorno.replaceAll("\r\n","");
        xmlRetorno = xmlRetorno.replaceAll("\n","");
        // Double quotes become apostrophes so the literal envelope header below, written with
        // apostrophes, matches the reply text.
        xmlRetorno = xmlRetorno.replaceAll("\"","'");
        xmlRetorno = xmlRetorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>","");
	xmlRetorno = xmlRetorno.replaceAll("<soap:Body><NFEIDCLEANRESPONSE xmlns='http://webservices.totvs.com.br/nfsebra.apw'><NFEIDCLEANRESULT>",""); 
        xmlRetorno = xmlRetorno.replaceAll("<NFE_ID><ID>","");
        xmlRetorno = xmlRetorno.replaceAll("</ID><STATUS>","|"+newLine);
        xmlRetorno = xmlRetorno.replaceAll("</STATUS></NFE_ID>","|"+newLine);
        xmlRetorno = xmlRetorno.replaceAll("</NFEIDCLEANRESULT></NFEIDCLEANRESPONSE></soap:Body></soap:Envelope>","");
        
        // The Fault test runs on the cleaned text. Otherwise that text is printed as it is, with
        // no leading status line.
        if (xmlRetorno.indexOf("Fault")>0){
            String retornaErro = XmlReturn.getXMLOutput (xmlRetorno, "SOAP-ENV:Fault", "faultstring");            
            System.out.println(retornaErro+"|");
        }else{
            System.out.print(xmlRetorno);        
        }
    }
}
