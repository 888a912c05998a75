/*
 * Encodes a list of local files in Base64 and sends them in one SCHEMANSE SOAP request to
 * nfesbra.apw on the PROXY_NFE host, returning the raw reply. The caller's xml array is both input
 * and scratch space: column 1 of each row names a file, and column 2 is overwritten with that
 * file's encoded text. After every file is encoded, a connection is opened and each row becomes an
 * nfs:NFES element inside one nfs:NOTAS list. The reply is read to end of stream and returned as
 * one String.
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


public class metodoSCHEMANSE {
	static getEnv proxynfe = new getEnv();
	/**
	 * Resolved once via getEnv when the class is loaded. The final endpoint and action URLs
	 * capture it then, and the method reads it again for the Host port.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER =
            "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION =
            "http://"+PROXY_NFE+"/nfesbra.apw/SCHEMANSE";

    public metodoSCHEMANSE() {
    }

    /**
     * Expects non-null USERTOKEN and ID_ENT, because equals is called on them, and turns the text
     * "null" into an empty value. Every row of xml needs at least three columns, since column 2 is
     * assigned.
     */
    public String getSCHEMANSE(String USERTOKEN, String ID_ENT, String[][] xml) {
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
        // All files are read before any connection is attempted. An IOException on one file is
        // printed and the loop carries on to the next row.
        for (int x=0; x <xml.length; x++){
     	   try {
 			xmlArray = readfileintoinputarray.getBytesFromFile(new File(xml[x][1]));
 		} catch (IOException e) {
 			e.printStackTrace();
 			xmlArray = new byte[0];
 		}
 				    
 		// CR and LF from the encoder's line wrapping are removed, so each encoded file is one
 		// continuous string. 3 input bytes always become 4 output chars, so a 300-byte file gives
 		// 400.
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
            // Concatenates one nfs:NFES block per row, in array order, each holding that row's
            // ID in column 0 and Base64 text in column 2. With no rows, nfs:NOTAS is sent empty.
            for (int x = 0; x < xml.length; x++){
            	notafiscal = notafiscal+"<nfs:NFES><nfs:ID>"+escaparXml(xml[x][0])+"</nfs:ID><nfs:XML>"+xml[x][2]+"</nfs:XML></nfs:NFES>";
            }
				
			// Uses the nfs prefix for every element, bound in the Envelope tag. The body is a
			// single line with no XML declaration in front of it.
			String xml1  =   "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://webservices.totvs.com.br/nfsebra.apw\">" + 
            					"<soapenv:Header/>" +
            					"<soapenv:Body>" +
            						"<nfs:SCHEMANSE>" +
            							"<nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>" +
            							"<nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>" +
            							"<nfs:NFE>" +
		            						"<nfs:NOTAS>"+notafiscal+"</nfs:NOTAS>" +
		        						"</nfs:NFE>" +
        							"</nfs:SCHEMANSE>" +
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
                // Appends up to 2048 chars per read until -1 signals end of stream; a read error goes on to the outer catch.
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
