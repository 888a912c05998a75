/*
 * Sends a batch of service invoice XML files to the nfse001.apw SOAP service in one REMESSANFSE001
 * request and returns the raw response text. getREMESSANFSE001 first Base64-encodes every file
 * from row enviados onward into column 2 of the xml table. It then appends encoded notes to the
 * request body until the next one would reach the size limit. The row where it stopped is kept in
 * countEnviados, so the caller reads getENVIADOS and passes that value back as enviados on the
 * next call, until it returns 0.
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


public class metodoREMESSANFSE001
{

	static getEnv proxynfe = new getEnv();
	/**
	 * Read once, when the class loads. The host, with an optional :port, is used in the URL, the
	 * SOAPAction header and the body namespace.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfse001.apw";
	public static final String SOAP_ACTION =  "http://"+PROXY_NFE+"/nfse001.apw/REMESSANFSE001";
	private int countEnviados=0;
	/**
	 * Limit in units of 1024 characters, compared against lengths that are divided by 1024 with
	 * integer division below.
	 */
	public static int size=512;
	/**
	 * Counts every note appended by this instance across all calls; it is never reset here, and it
	 * decides whether the response is read.
	 */
	public int flagEnvia=0;

	/**
	 * Each xml row holds the note ID in [0], the file path in [1], the Base64 text written by this
	 * method in [2], CODMUN in [3] and NFSECANCELADA in [4].
	 */
	public String getREMESSANFSE001(String USERTOKEN, String ID_ENT, String[][] xml, int enviados )
	{

		String saida = "";
		String chave = "null";
		String porta = "";

		// A caller value of the literal text "null" is sent as an empty element.
		if(USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if(ID_ENT.equals(chave)) {
			ID_ENT = "";
		}


		String server = DEFAULT_SERVER;

		// For a value such as host:8080, porta becomes ":8080", colon included, and is appended to
		// the Host header.
		if(PROXY_NFE.indexOf(":") > 0 ){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}

		ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
		byte[] xmlArray = null;
		String notaXmlArray = "";

		for(int x=enviados; x < xml.length; x++){

			try {
				File xmlSrc = new File(xml[x][1]);
				xmlArray = readfileintoinputarray.getBytesFromFile(xmlSrc);

			} catch (IOException e) {
				e.printStackTrace();
				xmlArray = new byte[0];
			}
			/* ENCODE DO XML PARA BASE64 */
			notaXmlArray = new BASE64Encoder().encode(xmlArray).replaceAll("\r\n", "");
			// BASE64Encoder splits its output into lines; these removals leave one unbroken string
			// for the XML element.
			notaXmlArray = notaXmlArray.replaceAll("\r", "");
			notaXmlArray = notaXmlArray.replaceAll("\n", "");
			xml[x][2]=notaXmlArray;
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


			String notafiscal = "";
			String sXml = "";
			for(int x=enviados; x < xml.length; x++){


				sXml = "<NFSES1>"+
				"<CODMUN>"+escaparXml(xml[x][3])+"</CODMUN>"+
				"<ID>"+escaparXml(xml[x][0])+"</ID>"+
				"<NFSECANCELADA>"+escaparXml(xml[x][4])+"</NFSECANCELADA>"+
				"<XML>"+xml[x][2]+"</XML>"+
				"</NFSES1>";

				// A note of 600,000 characters gives (600000+396)/1024 = 586, which reaches 512, as
				// does any note that would not fit in a request even alone. It is skipped with a
				// console message and never sent or counted; if it is the last row, the resume
				// index is reset to 0.
				if(((sXml.length() + 396)/1024) >= size ) {

					System.out.println( xml[x][0] +"# NOTA COM TAMANHO MAIOR QUE 500KB, FAVOR AJUSTAR O NUMERO DE ITENS|" );

					if(x==(xml.length-1))
					{
						countEnviados = 0;
					}
				}

				else{

					// 396 reserva espaco para o cabecalho e rodape do envelope SOAP
					if( ( ( notafiscal.length() + sXml.length() + 396 )/1024) >= size){

						// For example, 500,000 queued characters plus a 24,000-character note plus
						// 396 gives 524,396/1024 = 512, so the loop stops and this row becomes the
						// first one sent on the next call.
						countEnviados = x;
						break;
					}

					else{
						notafiscal += sXml;
                        flagEnvia = flagEnvia + 1;

						// Appending the last row means the whole table has gone out, which is
						// signalled by 0.
						if(x==(xml.length-1))
							countEnviados = 0;
					}

				}
			}
			// The outer CODMUN always comes from row 0, whatever enviados is.
			String xml1 =

			"<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"+
			"<soapenv:Body>"+
			"<REMESSANFSE001 xmlns='http://"+PROXY_NFE+"/nfse001.apw'>"+
				"<USERTOKEN>"+ escaparXml(USERTOKEN) +"</USERTOKEN>"+
				"<ID_ENT>"+ escaparXml(ID_ENT) +"</ID_ENT>"+
				"<NFSE>"+
					"<NOTAS>"+ notafiscal +"</NOTAS>"+
						"</NFSE>"+
					"<CODMUN>"+ escaparXml(xml[0][3]) +"</CODMUN>"+
				"</REMESSANFSE001>"+
			"</soapenv:Body>"+
			"</soapenv:Envelope>";

			wout.write(xml1);
			wout.flush();
			wout.close();


            // If this instance has never appended a note, the response is not read and null is
            // returned.
            if(flagEnvia > 0) {
				InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
				BufferedReader in = new BufferedReader(inStr);

				int c;
				int tamanho = 2048;
				char[] buffer = new char[tamanho];

				// If reading fails part way through, the exception goes on to the outer catch.
					while((c = in.read(buffer, 0, tamanho)) != -1) {
						saida += String.copyValueOf(buffer, 0, c);

					}
					in.close();
					return saida;

			}

			else
			{
                saida=null;
			}

		}
		catch (Exception e)
		{
			// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
			System.out.println("0");
			System.out.println("Aplication server nao\ufffdinicializado");
			throw new RuntimeException(e);
		}

		return saida;


	}

	/**
	 * The row to resume from after the last call, or 0 once the table is finished.
	 */
	public int getENVIADOS()
	{
		return countEnviados;
	}

	// Escapa os caracteres especiais de XML dos valores enviados
	private static String escaparXml(String valor)
	{
		if (valor == null) {return valor;}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
