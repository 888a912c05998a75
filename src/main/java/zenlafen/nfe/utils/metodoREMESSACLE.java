/*
 * Encodes a single local file in Base64 and posts it as a REMESSACLE SOAP request to the wscle.apw
 * endpoint on the PROXY_NFE host, returning the response body unparsed. Only the first row of the
 * xml array is used: column 0 supplies CLE_ID, column 1 the file path, and column 2 receives the
 * encoded content before the envelope is built. The endpoint URLs are fixed when the class loads,
 * and each call derives the Host port, posts the body and reads the reply.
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


public class metodoREMESSACLE {
	static getEnv proxynfe = new getEnv();
	/**
	 * Looked up once through getEnv at class load. Unlike the other request classes, the path here
	 * is wscle.apw, both in the URLs and in the envelope's ns namespace.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER =
            "http://" + PROXY_NFE +"/wscle.apw";
    public static final String SOAP_ACTION =
            "http://"+PROXY_NFE+"/wscle.apw/REMESSACLE";
    public static int size = 1024;
    public static int cabRodapXml = 396;

    public metodoREMESSACLE() {
    }

    /**
     * USERTOKEN and ID_ENT must be non-null, because equals is called on them, and the text "null"
     * in either is sent as an empty element. Only xml[0] is read or written. Any further rows are
     * left untouched.
     */
    public String getREMESSA(String USERTOKEN, String ID_ENT, String[][] xml) {
        String saida = "";
        String chave = "null";
        String porta = "";

        if (USERTOKEN.equals(chave)) {
            USERTOKEN = "";
        }
        if (ID_ENT.equals(chave)) {
            ID_ENT = "";
        }
        
        String server = DEFAULT_SERVER;
        
        // extrai a porta do endereco do proxy para o cabecalho Host
        if (PROXY_NFE.indexOf(":") > 0){
            int tamanhoEnd = PROXY_NFE.length();
            int abrePorta = PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
        }
        
        // le o arquivo informado em xml[0][1] e guarda o conteudo em base64 em xml[0][2]
        ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
        byte[] xmlArray = null;
        String notaXmlArray = "";
 	   try {
			// Only IOException is caught. An empty xml array throws ArrayIndexOutOfBoundsException
			// here, and so does a first row with fewer than three columns at the store below.
			xmlArray = readfileintoinputarray.getBytesFromFile(new File(xml[0][1]));
		} catch (IOException e) {
			e.printStackTrace();
			xmlArray = new byte[0];
		}
				    
		// Line breaks from the encoder are stripped so the CLE element holds one unbroken Base64
		// string. A 30-byte file, for example, becomes 40 chars.
		notaXmlArray = new BASE64Encoder().encode(xmlArray);
		notaXmlArray = notaXmlArray.replaceAll("\r\n", "");
		notaXmlArray = notaXmlArray.replaceAll("\r", "");
		notaXmlArray = notaXmlArray.replaceAll("\n", "");
		// The encoded text is written back into the caller's array and then read from there when
		// the envelope is assembled.
		xml[0][2] = notaXmlArray;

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
            // Host is always localhost plus the port found in PROXY_NFE, such as "localhost:8080"
            // for "proxy:8080", or just "localhost" when PROXY_NFE has no colon after its first
            // character.
            connection.setRequestProperty("Host", "localhost" + porta);
            connection.setRequestProperty("Pragma", "no-cache");
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
            
            // Sent without line breaks. The values are escaped between the tags.
            String xml1  =   "<?xml version='1.0' encoding='UTF-8'?>" +
            				 "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='http://"+PROXY_NFE+"/wscle.apw'>" +
            				 "<soapenv:Header/>" +
        				     "<soapenv:Body>" +
            				 	 "<ns:REMESSACLE>" +
            				 	 	 "<ns:USERTOKEN>"+escaparXml(USERTOKEN)+"</ns:USERTOKEN>" +
            				 	 	 "<ns:ID_ENT>"+escaparXml(ID_ENT)+"</ns:ID_ENT>" +
            				 	 	 "<ns:CLE_ID>"+escaparXml(xml[0][0])+"</ns:CLE_ID>" +
            				 	 	 "<ns:CLE>"+xml[0][2]+"</ns:CLE>" +
            				 	 "</ns:REMESSACLE>" +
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
                // Collects the reply in chunks of up to 2048 chars until read returns -1; a read error goes on to the outer catch.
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
