/*
 * Calls CONFIGCLE on the wscle.apw service at the host in PROXY_NFE, sending USERTOKEN, ID_ENT,
 * NAMBIENTECLE and CVERSAOCLE in a SOAP envelope, and returns the reply text. The envelope is
 * written on a single line with no line breaks, and the reply is decoded explicitly as UTF-8. As
 * with the sibling callers, class loading reads PROXY_NFE once and fixes both URLs.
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

public class metodoCONFIGCLE {
	
	static getEnv proxynfe = new getEnv();
	/**
	 * Order matters: DEFAULT_SERVER and SOAP_ACTION read this during the same static
	 * initialization.
	 */
	static String PROXY_NFE =proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/wscle.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/wscle.apw/CONFIGCLE";
	public static int size = 1024;
	public static int cabRodapXml = 396;

	/**
	 * USERTOKEN, NAMBIENTECLE and CVERSAOCLE must be non-null because equals is called on them
	 * before the try; ID_ENT is passed on as given.
	 */
	public String getCONFIGCLE(String USERTOKEN, String ID_ENT, String NAMBIENTECLE, String CVERSAOCLE)
			 {
		String saida = "";
		String chave = "null";
		String porta = "";
		
		// the literal text "null" is sent as an empty value
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (NAMBIENTECLE.equals(chave)) {
			NAMBIENTECLE = "";
		}
		if (CVERSAOCLE.equals(chave)) {
			CVERSAOCLE = "";
		}


		String server = DEFAULT_SERVER;
		

		// keeps the ":port" part of the proxy address for the Host header
		if (PROXY_NFE.indexOf(":") > 0) {

			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// "proxy:8080" yields ":8080"; the colon stays in porta so it can follow "localhost"
			// directly.
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}
		
		new ReadFileIntoByteArray();

		try {
			
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// Must run before getOutputStream opens the connection; afterwards header changes
			// throw IllegalStateException.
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

			String xml1 = "" +

					"<?xml version='1.0' encoding='UTF-8'?>" +

					"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='http://" + PROXY_NFE + "/wscle.apw'>" +

					"<soapenv:Header/>" +

					"<soapenv:Body>" +

					"<ns:CONFIGCLE>" + "<ns:USERTOKEN>" + textoXml(USERTOKEN) + "</ns:USERTOKEN>" +
					"<ns:ID_ENT>" + textoXml(ID_ENT) + "</ns:ID_ENT>" +
					"<ns:NAMBIENTECLE>" + textoXml(NAMBIENTECLE) + "</ns:NAMBIENTECLE>" +
					"<ns:CVERSAOCLE>" + textoXml(CVERSAOCLE) +  "</ns:CVERSAOCLE>" +


					"</ns:CONFIGCLE>" +

					"</soapenv:Body>" +

					"</soapenv:Envelope>";


			wout.write(xml1);

			wout.flush();
			// Closing ends the request body before the reply is requested.
			wout.close();

			// Bytes are decoded as UTF-8 regardless of the platform default.
			InputStreamReader inStr = new InputStreamReader(connection.getInputStream(), "UTF-8");
			BufferedReader in = new BufferedReader(inStr);
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
			
			int c;

			try {
				// Appends only the c chars filled by each read, up to 2048, until -1; a read error
				// goes on to the outer catch.
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					saida +=String.copyValueOf(buffer, 0, c);
				}
				in.close();
			} catch (Exception exception2) {
				throw exception2;
			}	    
		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
		return saida ;

	}

	/**
	 * Entity-escapes the five XML specials, e.g. "a\"b" becomes "a&quot;b"; String.valueOf turns
	 * null into "null".
	 */
	private static String textoXml(String valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		for (char ch : texto.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
