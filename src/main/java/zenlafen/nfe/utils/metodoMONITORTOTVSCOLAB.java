/*
 * Calls the MONITORTOTVSCOLAB SOAP operation at the host and port in PROXY_NFE, sending a token,
 * entity id, a CNPJ range, a date range and a flag, and returns the reply text. Unlike the other
 * request builders, its envelope has no XML declaration, carries an empty Header and puts every
 * element under the nfs prefix. Static fields fix the URL and SOAPAction at class load; the method
 * then normalises, escapes, posts and reads in one pass.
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

public class metodoMONITORTOTVSCOLAB {

	/**
	 * The URL constants read PROXY_NFE, so it must be declared, and thus initialized, before them.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe
			.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE
			+ "/nfesbra.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE
			+ "/nfesbra.apw/MONITORTOTVSCOLAB";
                                             

	public String getMONITORTOTVSCOLAB(String USERTOKEN, String ID_ENT,
			String CNPJDESTINICIAL, String CNPJDESTFINAL, String DATADE,
			String DATAATE, String FLAGCOLAB) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// Seven arguments go through the same rule: literal "null" becomes empty, and an actual
		// null throws NullPointerException before anything is sent.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}
		if (CNPJDESTINICIAL.equals(chave)) {
			CNPJDESTINICIAL = "";
		}
		if (CNPJDESTFINAL.equals(chave)) {
			CNPJDESTFINAL = "";
		}
		if (DATADE.equals(chave)) {
			DATADE = "";
		}
		if (DATAATE.equals(chave)) {
			DATAATE = "";
		}
		if (FLAGCOLAB.equals(chave)) {
			FLAGCOLAB = "";
		}

		// Only DEFAULT_SERVER is used as the target; the operation name reaches the server through
		// the SOAPAction header and the body element.
		String server = DEFAULT_SERVER; // URL para o servidor

		// porta (com os dois pontos) usada no cabecalho Host
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			// "srv:8080" yields porta ":8080", giving a Host header of "localhost:8080"; with no
			// colon the header is "localhost".
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		// Protocolo de Comunicacao
		try {
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection) uc;

			// conecta ao proxy (apontado pela url)

			connection.setDoOutput(true);
			// Writing needs setDoOutput(true), which is set above before getOutputStream is
			// called.
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			connection.setRequestProperty("Accept",
					"application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost" + porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			// Child elements carry the nfs prefix explicitly; if a prefix were dropped, that
			// element would leave the nfs namespace.
			String xml = " <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:nfs='http://"
					+ PROXY_NFE
					+ "/nfsebra.apw'>\r\n"
					+ "   <soapenv:Header/>\r\n"
					+ "\t<soapenv:Body>\r\n"
					+ "      <nfs:MONITORTOTVSCOLAB>\r\n"
					+ "\t\t  <nfs:USERTOKEN>"
					+ escaparXml(USERTOKEN)
					+ "</nfs:USERTOKEN>\r\n"
					+ "\t\t  <nfs:ID_ENT>"
					+ escaparXml(ID_ENT)
					+ "</nfs:ID_ENT>\r\n"
					+ "\t\t  <nfs:CNPJDESTINICIAL>"
					+ escaparXml(CNPJDESTINICIAL)
					+ "</nfs:CNPJDESTINICIAL>\r\n"
					+ "\t\t  <nfs:CNPJDESTFINAL>"
					+ escaparXml(CNPJDESTFINAL)
					+ "</nfs:CNPJDESTFINAL>\r\n"
					+ "\t\t  <nfs:DATADE>"
					+ escaparXml(DATADE)
					+ "</nfs:DATADE>\r\n"
					+ "\t\t  <nfs:DATAATE>"
					+ escaparXml(DATAATE)
					+ "</nfs:DATAATE>\r\n"
					+ "\t\t  <nfs:FLAGCOLAB>"
					+ escaparXml(FLAGCOLAB)
					+ "</nfs:FLAGCOLAB>\r\n"
					+ "      </nfs:MONITORTOTVSCOLAB>\r\n"
					+ "\t</soapenv:Body>\r\n" + " </soapenv:Envelope>\r\n";
			wout.write(xml);
			wout.flush();
			// Closing the writer finishes the body; getInputStream then sends the request, and an
			// HTTP error status throws into the outer catch.
			wout.close();
			// The reply is decoded as UTF-8 explicitly, so multibyte characters are read the same
			// on any platform default charset.
			InputStreamReader inStr = new InputStreamReader(
					connection.getInputStream(), "UTF-8");
			BufferedReader in = new BufferedReader(inStr);

			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					// Only the c characters this read returned are appended; leftovers from a
					// longer earlier read are never included.
					saida = saida + String.copyValueOf(buffer, 0, c);
				}
				in.close();

		} catch (Exception e) {
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			throw new RuntimeException(e);
		}
		return saida;
	}

	private static String escaparXml(String valor) {
		// Ampersand is handled before the other characters, so "<" becomes "&lt;" and is not
		// turned into "&amp;lt;".
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
