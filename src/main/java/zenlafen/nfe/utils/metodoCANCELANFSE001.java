/*
 * Posts a batch of service-invoice cancellations to the nfse001.apw SOAP endpoint on the PROXY_NFE
 * host and returns the raw response text. getCANCELANFSE001 first reads each row's file, stores it
 * as base64 in that row, then builds one NFSES1 block per row inside a single envelope and posts
 * it. Free-text fields pass through escapeXml; the base64 column is inserted as it is.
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


public class metodoCANCELANFSE001 {

	static getEnv proxynfe = new getEnv();
	/**
	 * Read once when the class loads; the two URL constants below are built from it at that
	 * moment.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfse001.apw";
	public static final String SOAP_ACTION = "http://" + PROXY_NFE + "/nfse001.apw/CANCELANFSE001";
	/**
	 * Set to zero when the request loop reaches its last row, and returned by getENVIADOS.
	 */
	private int countEnviados = 0;
	public String getCANCELANFSE001(String USERTOKEN, String ID_ENT, String[][] xml) {
		String saida = "";
		String chave = "null";
		String porta = "";
		// Only the literal text "null" becomes an empty string; a real null reference throws
		// NullPointerException here, outside the try block.
		if (USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}
		if (ID_ENT.equals(chave)) {
			ID_ENT = "";
		}

		String server = DEFAULT_SERVER;
		// Keeps the colon and port for the Host header: for PROXY_NFE "srv:8080", indexOf gives 3,
		// porta becomes ":8080" and the header reads "localhost:8080". With no colon, or a colon
		// at index 0, porta stays empty.
		if (PROXY_NFE.indexOf(":") > 0) {
			int tamanhoEnd = PROXY_NFE.length() ;
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}
		String XML_FILE = "";
		byte[] xmlArray = null;
		String notaXmlArray = "";
		// le o arquivo XML de cada nota e guarda em base64 na coluna 4
		ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
		// Each row needs at least five columns: 0 to 2 feed the CODMUN, ID and NFSECANCELADA tags,
		// 3 is a file path, and 4 is overwritten here. If a read fails, that row is sent
		// with no content.
		for (int x = 0; x < xml.length; x++) {
			try {
				xmlArray = readfileintoinputarray.getBytesFromFile(new File(xml[x][3]));
			} catch (IOException e) {
				e.printStackTrace();
				xmlArray = new byte[0];
			}
			// Strips the line breaks the encoder inserts, so each payload is one unbroken token
			// inside its tag.
			notaXmlArray = new BASE64Encoder().encode(xmlArray).replaceAll("\r\n", "");
			notaXmlArray = notaXmlArray.replaceAll("\r", "");
			notaXmlArray = notaXmlArray.replaceAll("\n", "");
			xml [x] [4] = notaXmlArray;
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
			String notafiscal = "";
			String sXml = "";
			for (int x = 0; x < xml.length; x++) {

					 sXml= "<nfs:NFSES1>" +
							 "<nfs:CODMUN>" +escapeXml(xml [x] [0])+
							 "</nfs:CODMUN>" +
							 "<nfs:ID>" +escapeXml(xml [x] [1])+
							 "</nfs:ID>" +
							 "<nfs:NFSECANCELADA>" +escapeXml(xml [x] [2])+
							 "</nfs:NFSECANCELADA>" +
							 "<nfs:XML>" +xml [x] [4]+
							 "</nfs:XML>" +
							 "</nfs:NFSES1>";

				  notafiscal = notafiscal+ sXml;

				 if (x == (xml.length - 1)) {
					  countEnviados = 0 ;
				  }
			}

			// The trailing CODMUN comes from the first row only; an empty xml array makes
			// xml[0][0] throw inside the try, reaching the caller through the catch below.
			String xml1 = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:nfs='http://"+PROXY_NFE+"/nfse001.apw'>\r\n"+
		      			  "<soapenv:Header/>\r\n"+
		      			  "\t<soapenv:Body>\r\n"+
		      			  "\t   <nfs:CANCELANFSE001>\r\n"+
		      			  "   \t  <nfs:USERTOKEN>" + escapeXml(USERTOKEN) + "</nfs:USERTOKEN>\r\n" +
		      			  "\t\t  <nfs:ID_ENT>" + escapeXml(ID_ENT) + "</nfs:ID_ENT>\r\n" +
		      			  "\t      <nfs:NFSE>\r\n" +
		      			  "\t \t\t <nfs:NOTAS>\r\n" +
		      					  			 notafiscal +
		              			  "\t\t\t </nfs:NOTAS>\r\n" +
		              			  "\t\t  </nfs:NFSE>\r\n" +
        						  "         <nfs:CODMUN>" + escapeXml(xml[0][0]) + "</nfs:CODMUN>\r\n" +
		              			  "\t   </nfs:CANCELANFSE001>\r\n" +
		              			  "\t</soapenv:Body>\r\n" +
		              			  "</soapenv:Envelope>\r\n";


			wout.write(xml1);
			wout.flush();
			wout.close();
			InputStreamReader inStr = null;
			inStr = new InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);
			int c;
			int tamanho = 2048;
			char[] buffer = new char[tamanho];
				// Reads in chunks of up to 2048 characters; a read error goes on to the outer catch.
				while ((c = in.read(buffer, 0, tamanho)) != -1) {
					saida = saida + String.copyValueOf(buffer, 0, c);
				}
				in.close();
		} catch (Exception e) {
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}
		return (saida);
	}

	public int getENVIADOS() {
		return countEnviados;
	}

	/**
	 * Replaces the five XML special characters with entities and copies the rest: a&b<c becomes
	 * a&amp;b&lt;c. Null is returned as null.
	 */
	private static String escapeXml(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for (int i = 0; i < valor.length(); i++) {
			char ch = valor.charAt(i);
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
