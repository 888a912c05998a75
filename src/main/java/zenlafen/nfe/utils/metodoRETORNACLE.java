/*
 * Queries the wscle.apw service with RETORNACLE for a list of IDs and returns the SOAP response as
 * text. getRETORNACLE wraps each ID in its own IDS/ID pair, embeds them all in one envelope and
 * posts it. It then reads the whole reply, decoding it as UTF-8.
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

public class metodoRETORNACLE
{

	static getEnv proxynfe = new getEnv();
	/**
	 * Resolved once at class load; it supplies the host and optional port for the endpoint, the
	 * SOAPAction and the ns namespace.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/wscle.apw";
	public static final String SOAP_ACTION =  "http://"+PROXY_NFE+"/wscle.apw/RETORNACLE";

	public static int size=1024;

	public static int cabRodapXml=396;

	/**
	 * Every entry of xml is sent in one request, with no size check or batching; an empty array
	 * sends an empty CLEID element.
	 */
	public String getRETORNACLE(String USERTOKEN, String ID_ENT, String[] xml )
	{

		String saida = "";
		String chave = "null";
		String porta = "";

		// Passing the literal string "null" sends an empty USERTOKEN.
		if(USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if(ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		String server = DEFAULT_SERVER;

		// When the value carries a port after the first colon, the port with its colon goes into
		// the Host header, e.g. ":8080".
		if(PROXY_NFE.indexOf(":") > 0 ){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		new ReadFileIntoByteArray();

		String idsEnviados = "";

		// Three IDs produce three consecutive IDS blocks, in array order.
		for(int x = 0; x < xml.length; x++){
			idsEnviados += "<ns:IDS><ns:ID>"+escaparXml(xml[x])+"</ns:ID>"+
	           					"</ns:IDS>";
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


			// Uses the ns prefix on every element and nests a second RETORNACLE element inside the
			// first to hold CLEID.
			String xml1 =

			"<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='http://"+PROXY_NFE+"/wscle.apw'>"+
			    "<soapenv:Header/>"+
			    "<soapenv:Body>"+
			        "<ns:RETORNACLE>"+
			        	"<ns:USERTOKEN>"+ escaparXml(USERTOKEN) +"</ns:USERTOKEN>"+
			        	"<ns:ID_ENT>"+ escaparXml(ID_ENT) +"</ns:ID_ENT>"+
			        	"<ns:RETORNACLE>"+
			        		"<ns:CLEID>"+ idsEnviados +"</ns:CLEID>"+
						"</ns:RETORNACLE>"+
					"</ns:RETORNACLE>"+
				"</soapenv:Body>"+
			"</soapenv:Envelope>";

			wout.write(xml1);
			wout.flush();
			wout.close();

			// Unlike the batch senders, the reply is decoded explicitly as UTF-8 rather than with
			// the platform default.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream(), "UTF-8");


			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];

			// If reading throws, the exception goes on to the outer catch.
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
