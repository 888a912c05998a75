/*
 * Sends a CFGMODALIDGRV SOAP call by HTTP POST to the spedcfgnfe.apw endpoint on the PROXY_NFE
 * host, and returns the raw reply text. The call carries the user token, entity id, modality and
 * reason. Each text value is normalized, XML-escaped and concatenated into a fixed envelope. The
 * endpoint and SOAPAction come from PROXY_NFE once, at class initialization.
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

public class metodoCFGMODALIDGRV {



    static getEnv proxynfe = new getEnv();

    static String PROXY_NFE = (proxynfe.pegarVariavel("PROXY_NFE"));

    public static final String DEFAULT_SERVER  = "http://" + PROXY_NFE + "/spedcfgnfe.apw";

    public static final String SOAP_ACTION     = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGMODALIDGRV";



    //-- Escapa caracteres especiais para inserir o valor dentro de um elemento XML --//
    private static String escaparXml(String valor) {
      if (valor == null) {
        return valor;
      }
      // Escaping "&" first stops the entities produced afterwards from being escaped twice, so "<"
      // ends as "&lt;" and not "&amp;lt;".
      return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                  .replace("'", "&apos;").replace("\"", "&quot;");
    }



      /**
       * Each argument must be non-null, because equals is called on it first. Passing the text
       * "null" sends that element empty rather than containing the word null.
       */
      public String getCFGMODALIDGRV(String USERTOKEN,String ID_ENT, String MODALIDADE, String MOTIVO) {


      String saida="";

      String chave = "null";

      String porta = "";



    if(USERTOKEN.equals(chave)){

  	    USERTOKEN = "";

  	  	}

  	if(ID_ENT.equals(chave)){

	    ID_ENT = "";

	  	}

	if(MODALIDADE.equals(chave)){

	    MODALIDADE = "";

	  	}

	if(MOTIVO.equals(chave)){

	    MOTIVO = "";

	  	}






    String server = DEFAULT_SERVER;


    //-- Porta (incluindo ':') de PROXY_NFE, usada no cabecalho Host --//
    if(PROXY_NFE.indexOf(":") > 0){



		int tamanhoEnd = PROXY_NFE.length();

		int abrePorta = PROXY_NFE.indexOf(":");

		// For "srv:8080" indexOf returns 3, porta becomes ":8080" and the Host header
		// "localhost:8080". With no colon the header stays "localhost".
		porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);





	  }





	  try {

		URL u = new URL(server);

		URLConnection uc = u.openConnection();

		HttpURLConnection connection = (HttpURLConnection) uc;

		connection.setDoOutput(true);

		connection.setDoInput(true);

		connection.setRequestMethod("POST");

		connection.setRequestProperty("SOAPAction", SOAP_ACTION);

		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

		connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");

		connection.setRequestProperty("User-Agent", "Axis/1.4");

		connection.setRequestProperty("Host", "localhost" + porta);

		connection.setRequestProperty("Pragma", "no-cache");

		OutputStream out = connection.getOutputStream();



		Writer wout = new OutputStreamWriter(out, "UTF-8");



		String   xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+

					   "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+

					   "\t\t\t<soapenv:Body>\r\n"+

					   "\t\t\t   <CFGMODALIDGRV  xmlns='http://"+ PROXY_NFE+"/spedcfgnfe.apw'>\r\n"+

					   "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+

					   "\t\t\t\t<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+

					   "\t\t\t\t<MODALIDADE>"+escaparXml(MODALIDADE)+"</MODALIDADE>\r\n"+

					   "\t\t\t\t<MOTIVO>"+escaparXml(MOTIVO)+"</MOTIVO>\r\n"+

					   "\t\t\t   </CFGMODALIDGRV>\r\n"+

					   "\t\t\t</soapenv:Body>\r\n"+

					   "\t\t </soapenv:Envelope>\r\n";



		wout.write(xml);

		wout.flush();

		wout.close();

		// The reply is decoded with the platform default charset. On an HTTP error status
		// getInputStream throws IOException, which is handled by the catch below.
		InputStreamReader inStr = new InputStreamReader(connection.getInputStream());



		BufferedReader in = new BufferedReader(inStr);

		int tamanho = 2048;

		char[] buffer = new char[tamanho];



		int c;


		// Appends each chunk of up to 2048 characters until the end of the stream.
		while ((c = in.read(buffer, 0, buffer.length)) != -1) {



		     saida += String.copyValueOf(buffer, 0, c);

			}

		in.close();


		return  saida;



	  } catch (Exception e) {

		 System.out.println("0");

		 System.out.println("Aplication server nao" + "\uFFFD" + "inicializado");

		 // The failure is logged to standard output and rethrown unchecked with the original
		 // exception as cause, so callers must catch RuntimeException to handle a failed call.
		 throw new RuntimeException(e);

	  }




	 }

}
