/*
 * Encodes one or more local files in Base64 and posts them together in a single SCHEMA SOAP
 * request to nfesbra.apw on the PROXY_NFE host, returning the raw response text. Each row of the
 * caller's xml array supplies an ID in column 0 and a file path in column 1. Column 2 is
 * overwritten with the file's Base64 text. The files are all read before the connection opens, and
 * then the filled rows are turned, in order, into NFES elements.
 */
package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;


public class metodoSCHEMA {
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER =
            "http://" + PROXY_NFE +"/nfesbra.apw";
    public static final String SOAP_ACTION =
            "http://"+PROXY_NFE+"/nfesbra.apw/SCHEMA";

    public metodoSCHEMA() {
    }

    /**
     * Each row of xml needs at least three columns. The caller's array is changed in place: column
     * 2 of every row is replaced. USERTOKEN and ID_ENT must be non-null because equals is called
     * on them.
     */
    public String getSCHEMA(String USERTOKEN, String ID_ENT, String[][] xml) {
        String saida = "";
        String chave = "null";
        String porta = "";

        if (USERTOKEN.equals(chave)) {
            USERTOKEN = "";
        }
        if (ID_ENT.equals(chave)) {
            ID_ENT = "";
        }

        String ID = "";
        String XML = "";

        String server = DEFAULT_SERVER;
        
        // extrai a porta do endereco do proxy para o cabecalho Host
        if (PROXY_NFE.indexOf(":") > 0){
            int tamanhoEnd = PROXY_NFE.length();
            int abrePorta = PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }
        
        // le cada arquivo informado em xml[x][1] e guarda o conteudo em base64 em xml[x][2]
        ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
        byte[] xmlArray = null;
        String notaXmlArray = "";
        // Runs before any network call, so a bad path shows up as a printed stack trace before the
        // request is built. Only IOException is caught around the read.
        for (int x=0; x <xml.length; x++){
     	   try {
 			xmlArray = readfileintoinputarray.getBytesFromFile(new File(xml[x][1]));
 		} catch (IOException e) {
 			e.printStackTrace();
 			xmlArray = new byte[0];
 		}
 				    
 		// The encoder splits long output across lines, and the three replaceAll calls remove every
 		// CR and LF so the text fits in one element. A 100-byte file becomes 136 Base64 chars,
 		// because each 3 bytes map to 4 chars.
 		notaXmlArray = new BASE64Encoder().encode(xmlArray);
 		notaXmlArray = notaXmlArray.replaceAll("\r\n", "");
 		notaXmlArray = notaXmlArray.replaceAll("\r", "");
 		notaXmlArray = notaXmlArray.replaceAll("\n", "");
 		xml[x][2] = notaXmlArray;
        } 

        try {
            URL u = new URL (server);
            URLConnection uc = u.openConnection();
            HttpURLConnection connection = (HttpURLConnection) uc;
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("SOAPAction", SOAP_ACTION);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Accept",
                    "application/soap+xml, application/dime, multipart/related, text/*");
            connection.setRequestProperty("User-Agent", "Axis/1.4");
            connection.setRequestProperty("Host", "localhost" + porta);
            connection.setRequestProperty("Pragma", "no-cache");
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
            
            String notafiscal = "";
            // Builds one NFES element per row, in array order, from the ID in column 0 and the
            // encoded file in column 2. An empty array gives an empty NOTAS element.
            for (int x = 0; x < xml.length; x++){
            	notafiscal = notafiscal+"<NFES><ID>"+escaparXml(xml[x][0])+"</ID><XML>"+xml[x][2]+"</XML></NFES>";
            }            

            String xml1  =   "<?xml version='1.0' encoding='UTF-8'?>" +
            				 "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
            				 "<soapenv:Body>" +
            				 "<SCHEMA xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>" +
            				 "<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>" +
            				 "<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>" +
            				 "<NFE>" +
            				 "<NOTAS>"+notafiscal+"</NOTAS>" +
            				 "</NFE>" +
            				 "</SCHEMA>" +
            				 "</soapenv:Body>" +
            				 "</soapenv:Envelope>";
            wout.write(xml1);
            wout.flush();
            wout.close();

            InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            int c;
            int tamanho = 2048; // buffer sera de 2k
            char[] buffer = new char[tamanho]; // buffer padrao de entrada
            try {
                // Reads the reply in 2048-char chunks until end of stream; a read error goes on to the outer catch.
                while ((c = in.read(buffer, 0, tamanho)) != -1) {
                    saida += String.copyValueOf(buffer, 0, c);
                }
                in.close();
            } catch (Exception ixrrc) {
            	throw ixrrc;
            }
        } catch (Exception e) {
        	{
        		// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
        		System.out.println ("0");
	        	System.out.println ("Aplication server nao\ufffdinicializado");
	        	throw new RuntimeException(e);
        	}

        }      
        return saida;
    }

	// Escapa os caracteres especiais de XML dos valores enviados
	private static String escaparXml(String valor)
	{
		if (valor == null) {return valor;}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
