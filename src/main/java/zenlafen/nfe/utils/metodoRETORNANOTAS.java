/*
 * Sends one RETORNANOTAS SOAP request by HTTP POST to the nfesbra.apw endpoint on the host held in
 * PROXY_NFE, and returns the raw response body as a String. The endpoint and action URLs are built
 * once, from static fields, when the class loads. getRETORNANOTAS clears arguments that hold the
 * text "null", finds the port for the Host header, writes the envelope and then reads the reply to
 * end of stream.
 */
package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class metodoRETORNANOTAS {
    static getEnv proxynfe = new getEnv();
    /**
     * Read once, at class load, through getEnv. DEFAULT_SERVER and SOAP_ACTION are final strings
     * built from it at that moment. Reassigning this field later changes only the Host port and
     * the envelope namespace, not the URLs.
     */
    static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER =
            "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION =
            "http://" + PROXY_NFE + "/nfesbra.apw/RETORNANOTAS";

    public metodoRETORNANOTAS() {
    }

    /**
     * All four arguments must be non-null. Each is compared with equals, so a null throws
     * NullPointerException before any connection is opened.
     */
    public String getRETORNANOTAS(String USERTOKEN, String ID_ENT, String ID, String DIASPARAEXCLUSAO) {
        String saida = "";
        String chave = "null";
        String porta = "";

        if (USERTOKEN.equals(chave)) {
            USERTOKEN = "";
        }
        if (ID_ENT.equals(chave)) {
            ID_ENT = "";
        }
        if (ID.equals(chave)) {
            ID = "";
        }
        if (DIASPARAEXCLUSAO.equals(chave)) {
            DIASPARAEXCLUSAO = "";
        }

        String server = DEFAULT_SERVER;
        // extrai a porta do endereco do proxy para o cabecalho Host
        if (PROXY_NFE.indexOf(":") > 0){
            int tamanhoEnd = PROXY_NFE.length();
            int abrePorta = PROXY_NFE.indexOf(":");
            porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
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
            // getOutputStream connects, so every setRequestProperty call above has to come before
            // it.
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");

            String xml = "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><soapenv:Body><RETORNANOTAS xmlns='http://" + PROXY_NFE + "/nfesbra.apw'>"+
                    "<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>"+
                    "<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>"+
                    "<NFEID><NOTAS><NFESID2><ID>"+escaparXml(ID)+"</ID></NFESID2></NOTAS></NFEID>"+
                    "<DIASPARAEXCLUSAO>"+escaparXml(DIASPARAEXCLUSAO)+"</DIASPARAEXCLUSAO>"+
                    "</RETORNANOTAS></soapenv:Body></soapenv:Envelope>";
            wout.write(xml);
            wout.flush();
            wout.close();

            InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            int c;
            int tamanho = 2048; // buffer sera de 2k
            char[] buffer = new char[tamanho]; // buffer padrao de entrada
            try {
                // read returns how many chars it copied, up to 2048, or -1 at end of stream. Only
                // those c chars are appended, so leftovers from a longer earlier read never leak
                // in. A failure in this loop goes on to the outer catch.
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
