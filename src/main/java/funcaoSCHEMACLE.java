/*
 * Sends one ID/XML pair, read from KEY;VALUE arguments, to metodoSCHEMACLE. It prints either the
 * SOAP fault string or the trimmed inner text of the result element, each ended by a pipe.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoSCHEMACLE;

public class funcaoSCHEMACLE 
{
	static Hashtable hashtable = new Hashtable();
    public static void main(String[] args)
    {
        String[] variavel;
        for (int x = 0; x < args.length; x++) 
        {
            variavel = SeparaArgumento.separar(args[x]);
	    	    hashtable.put(variavel[1], variavel[0]);
        }	
        
    	String USERTOKEN = (String) hashtable.get("USERTOKEN");
    	if(USERTOKEN == null) USERTOKEN = " ";
        
    	String ID_ENT = (String) hashtable.get("ID_ENT");
    	if(ID_ENT == null) ID_ENT = " ";

        // Only the unnumbered ID and XML keys are read, so exactly one row is sent.
        String[][] xml = new String[1][3];
    	   xml[0][0] = (String) hashtable.get("ID");
    	   xml[0][1] = (String) hashtable.get("XML");    		
    	   xml[0][2] = "encodedxml64";
    	   
        ReadXML XmlReturn = new ReadXML(); 
        metodoSCHEMACLE   metd = new metodoSCHEMACLE();
    	String xmlRetorno = metd.getSCHEMACLE(USERTOKEN, ID_ENT, xml);
    	if (xmlRetorno.indexOf("Fault") > 0)
        {
    		String retornaErro = XmlReturn.getXMLOutput(xmlRetorno , "SOAP-ENV:Fault", "faultstring"); 
			// No 0| line comes before the fault string here.
			System.out.print(retornaErro + "|");
		}
    	else
        {    		
    		String  retorno = xmlRetorno, newLine;
    		newLine = System.getProperty("line.separator");
		   		
    		retorno = retorno.replaceAll("\"", "'");
    		retorno = retorno.replace("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><SCHEMACLERESPONSE", "");
    		// Cuts from the response's namespace attribute up to the result tag, which also drops
    		// the > left after the prefix. If either marker is absent, substring throws.
    		String textoExcluir = retorno.substring(retorno.indexOf("xmlns='"), retorno.indexOf("<SCHEMACLERESULT>"));
		   	retorno = retorno.replace(textoExcluir, "");    		
    		retorno = retorno.replace("<SCHEMACLERESULT>","");
    		retorno = retorno.replaceAll("</SCHEMACLERESULT></SCHEMACLERESPONSE></soap:Body></soap:Envelope>", "");
    		// The result ends with a pipe and the platform line separator.
    		System.out.print(retorno.trim() + "|" + newLine);
        }        	
    }
}
