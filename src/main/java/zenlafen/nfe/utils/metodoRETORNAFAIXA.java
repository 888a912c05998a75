/*
 * Calls RETORNAFAIXA on the nfesbra.apw service to ask for notes whose IDs fall between an initial
 * and a final ID, and returns the raw SOAP reply. getRETORNAFAIXA turns "null" arguments into
 * empty values and builds an indented envelope with CRLF line ends. It posts the envelope and
 * reads the full response text.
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

public class metodoRETORNAFAIXA
{

	static getEnv proxynfe = new getEnv();
	/**
	 * Loaded once with the class; the host and optional port build the endpoint, the SOAPAction
	 * and the element namespace.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";
	public static final String SOAP_ACTION =  "http://"+PROXY_NFE+"/nfesbra.apw/RETORNAFAIXA";

	/**
	 * IDINICIAL and IDFINAL bound the ID range, and DIASPARAEXCLUSAO is sent as given; all five
	 * values are escaped into the body.
	 */
	public String getRETORNAFAIXA(String USERTOKEN, String ID_ENT, String IDINICIAL, String IDFINAL, String DIASPARAEXCLUSAO)
	{

		String saida = "";
		String chave = "null";
		String porta = "";

		// Each argument equal to the literal "null" becomes an empty element, so the server
		// receives an empty tag, not the word null.
		if(USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if(ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		if(IDINICIAL.equals(chave)) {
			IDINICIAL = "";
		}

		if(IDFINAL.equals(chave)) {
			IDFINAL = "";
		}

		if(DIASPARAEXCLUSAO.equals(chave)) {
			DIASPARAEXCLUSAO = "";
		}


		String server = DEFAULT_SERVER;

		// A port after the first colon, such as ":8080" from host:8080, is carried into the Host
		// header with its colon.
		if(PROXY_NFE.indexOf(":") > 0 ){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}


		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("SOAPAction",SOAP_ACTION);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/"+"related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost" + porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");


			// Unlike the other senders, this envelope keeps CRLF line breaks and tabs between
			// elements.
			String xml =

			"<?xml version='1.0' encoding='UTF-8'?>\r\n" +
			"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
			"<soapenv:Body>\r\n" +
			"   <RETORNAFAIXA xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>\r\n" +
					"\t<USERTOKEN>"+ escaparXml(USERTOKEN) +"</USERTOKEN>\r\n"+
					"\t<ID_ENT>"+ escaparXml(ID_ENT) +"</ID_ENT>\r\n"+
					"\t<IDINICIAL>"+ escaparXml(IDINICIAL) +"</IDINICIAL>\r\n"+
					"\t<IDFINAL>"+ escaparXml(IDFINAL) +"</IDFINAL>\r\n"+
					"\t<DIASPARAEXCLUSAO>"+ escaparXml(DIASPARAEXCLUSAO) +"</DIASPARAEXCLUSAO>\r\n"+
					"  </RETORNAFAIXA>\r\n" +
				"</soapenv:Body>\r\n" +
			"</soapenv:Envelope>\r\n";

			wout.write(xml);
			wout.flush();
			wout.close();


			// The reply is decoded with the platform default charset.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream());

			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

			// A failure while reading goes on to the outer catch.
				while((c = in.read(buffer, 0, tamanho)) != -1) {
					saida += String.copyValueOf(buffer, 0, c);

				}
				in.close();
				return saida;
		}
		catch (Exception e)
		{
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}



	}

	// Escapa os caracteres especiais de XML dos valores enviados
	private static String escaparXml(String valor)
	{
		if (valor == null) {return valor;}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
