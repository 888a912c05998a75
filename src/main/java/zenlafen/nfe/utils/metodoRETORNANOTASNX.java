/*
 * Sends a RETORNANOTASNX SOAP request by HTTP POST to nfesbra.apw on the PROXY_NFE host and
 * returns the reply body as text. The request carries the same four fields as RETORNANOTAS, but
 * under a different action and element name, and the body is laid out with CRLF line ends and
 * indentation. The URLs are fixed at class load. Each call strips "null" placeholders, derives the
 * Host port, posts the envelope and reads the whole response.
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

public class metodoRETORNANOTASNX {
    static getEnv proxynfe = new getEnv();
    /**
     * Fetched once through getEnv when the class loads. The final URL constants below copy it at
     * that time, while the method reads it again on each call for the port and the namespace.
     */
    static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER =
            "http://" + PROXY_NFE + "/nfesbra.apw";
    public static final String SOAP_ACTION =
            "http://" + PROXY_NFE + "/nfesbra.apw/RETORNANOTASNX";

    public metodoRETORNANOTASNX() {
    }

    /**
     * Arguments must not be null, because equals is called on each one. The text "null" becomes an
     * empty element, so ID "null" is sent as <ID></ID>.
     */
    public String getRETORNANOTASNX(String USERTOKEN, String ID_ENT, String ID, String DIASPARAEXCLUSAO) {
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
            // The Host header always names localhost, with the proxy's port appended when
            // PROXY_NFE has one, whatever host the URL actually points to.
            connection.setRequestProperty("Host", "localhost" + porta);
            connection.setRequestProperty("Pragma", "no-cache");
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");

            // The whitespace between elements, CRLF and tabs, is part of what is sent. Argument
            // values are escaped between their tags.
            String xml   =   "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
                            "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
                            "<soapenv:Body>\r\n" +
                            "   <RETORNANOTASNX xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n"+
                            "\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
                            "\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+
                            "   <NFEID><NOTAS>\r\n"+
                            "\t   <NFESID2><ID>"+escaparXml(ID)+"</ID></NFESID2>\r\n"+
                            "   </NOTAS></NFEID>\r\n"+
                            "\t<DIASPARAEXCLUSAO>"+escaparXml(DIASPARAEXCLUSAO)+"</DIASPARAEXCLUSAO>\r\n"+
                            "  </RETORNANOTASNX>\r\n"+
                            "</soapenv:Body>\r\n"+
                            "</soapenv:Envelope>\r\n";
            wout.write(xml);
            wout.flush();
            wout.close();

            InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            int c;
            int tamanho = 2048; // buffer sera de 2k
            char[] buffer = new char[tamanho]; // buffer padrao de entrada
            try {
                // Appends each chunk of up to 2048 chars until read returns -1; a read error goes on to the outer catch.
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
