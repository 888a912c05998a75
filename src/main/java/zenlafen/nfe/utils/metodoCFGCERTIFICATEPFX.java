/*
 * Sends a CFGCERTIFICATEPFX SOAP call by HTTP POST to the spedcfgnfe.apw endpoint on the PROXY_NFE
 * host, and returns the raw response text. The certificate file named by the caller is read whole
 * and base64-encoded. It goes into the envelope with the user token, entity id and password, and
 * no separate key file is read. The target URL and SOAPAction are fixed once, at class
 * initialization, and shared by all instances.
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


public class metodoCFGCERTIFICATEPFX {

    static getEnv proxynfe = new getEnv();

    static String PROXY_NFE = (proxynfe.pegarVariavel("PROXY_NFE"));

    public static final String DEFAULT_SERVER  = "http://" + PROXY_NFE + "/spedcfgnfe.apw";

    public static final String SOAP_ACTION     = "http://" + PROXY_NFE + "/spedcfgnfe.apw/CFGCERTIFICATEPFX";



    //-- Escapa caracteres especiais para inserir o valor dentro de um elemento XML --//
    private static String escaparXml(String valor) {
      if (valor == null) {
        return valor;
      }
      // Replacing "&" first keeps the later entities intact: "R&D" becomes "R&amp;D", and "<"
      // becomes "&lt;" rather than "&amp;lt;".
      return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                  .replace("'", "&apos;").replace("\"", "&quot;");
    }



    /**
     * All four arguments must be non-null, since equals is called on each. Passing the text "null"
     * sends that element empty. CERTIFICATE is the path of the file whose bytes are sent.
     */
    public String getCERTIFICATEPFX(String USERTOKEN, String ID_ENT, String CERTIFICATE, String XMLpassword) {


	  String saida="";

      String chave = "null";

      String porta = "";



      if(USERTOKEN.equals(chave)){

  	    USERTOKEN = "";

  	  	}

  	  	if(ID_ENT.equals(chave)){

  	    ID_ENT = "";

  	   	}

  	   	if(CERTIFICATE.equals(chave)){

  	     CERTIFICATE = "";

  	   	}

  		if(XMLpassword.equals(chave)){

  	     XMLpassword = "";

  	   	}




      String server = DEFAULT_SERVER;


      //-- Porta (incluindo ':') de PROXY_NFE, usada no cabecalho Host --//
      if(PROXY_NFE.indexOf(":") > 0){



		int tamanhoEnd = PROXY_NFE.length();

		int abrePorta = PROXY_NFE.indexOf(":");

		// With PROXY_NFE "srv:8080", indexOf gives 3 and porta becomes ":8080", so the Host header
		// reads "localhost:8080". With no colon it is plain "localhost".
		porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);





	  }



	//-- Ler o arquivo do certificado (PFX) e armazena-lo em um array de bytes  --//



	  ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();



	  byte[] certificateArray = null; //um array de bytes que ira conter o arquivo do certificado

	  try {

		certificateArray = readfileintoinputarray.getBytesFromFile(new File(CERTIFICATE));

	  } catch (IOException e) {

		e.printStackTrace();

		// A read failure is only printed, and the call continues, sending the encoding of an empty
		// array as the certificate.
		certificateArray = new byte[0];

	  }



	  //-- Converter o array de bytes em uma string de base64 para trafegar pelo webservice --//



	  String XMLcertificate = new BASE64Encoder().encode(certificateArray).replaceAll("\r\n","");

	  XMLcertificate =  XMLcertificate.replaceAll("\r","");

	  // The encoded text is made a single line. Base64 output uses no XML-special characters, so
	  // it goes in without escaparXml.
	  XMLcertificate =  XMLcertificate.replaceAll("\n","");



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

		connection.setRequestProperty("Host", "localhost"+porta);

		connection.setRequestProperty("Pragma", "no-cache");

		OutputStream out = connection.getOutputStream();

		Writer wout = new OutputStreamWriter(out, "UTF-8");



		// VERSAO PARA NAO ENVIAR A <PRIVATEKEY></PRIVATEKEY>

		String   xml = "<?xml version='1.0' encoding='UTF-8'?>"+

						"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"+

						"<soapenv:Body>"+

						"<CFGCERTIFICATEPFX xmlns='http://"+ PROXY_NFE+"/spedcfgnfe.apw'>"+

						"<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>"+

						"<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>"+

						"<CERTIFICATE>"+XMLcertificate+"</CERTIFICATE>"+

						"<PASSWORD>"+escaparXml(XMLpassword)+"</PASSWORD>"+

						"</CFGCERTIFICATEPFX>"+

						"</soapenv:Body>"+

						"</soapenv:Envelope>";



		wout.write(xml);

		wout.flush();

		wout.close();

		InputStreamReader inStr = new InputStreamReader(connection.getInputStream());



		BufferedReader in = new BufferedReader(inStr);

		int tamanho = 2048;

		char[] buffer = new char[tamanho];



		int c;


		  // Reads up to 2048 characters at a time, decoded with the platform default charset, and
		  // appends each chunk until the end of the stream.
		  while ((c = in.read(buffer, 0, buffer.length)) != -1) {



		     saida += String.copyValueOf(buffer, 0, c);

			}

		   in.close();


		return  saida;



	  } catch (Exception e) {

		 System.out.println("0");

		 System.out.println("Aplication server nao" + "\uFFFD" + "inicializado");

		 // Any failure from building the URL to reading the reply is printed and rethrown
		 // unchecked with the original as cause. This includes the IOException that getInputStream
		 // throws on an HTTP error status.
		 throw new RuntimeException(e);

	  }



    }



}
