/*
 * Sends a batch of NF-e XML files to the nfesbra.apw service in a single REMESSA SOAP
 * request and returns the response text. getREMESSA Base64-encodes every file from row
 * enviados to the end, storing the text in column 2. It then packs the encoded notes into the body
 * until the next note would reach the 512-unit limit. The stopping row is saved for getENVIADOS,
 * so repeated calls walk the table in batches until that value comes back as 0.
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


public class metodoREMESSA
{

	static getEnv proxynfe = new getEnv();
	/**
	 * Fetched once at class load. The host and optional port feed the URL, the SOAPAction header
	 * and the namespace of the REMESSA element.
	 */
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfesbra.apw";
	public static final String SOAP_ACTION =  "http://"+PROXY_NFE+"/nfesbra.apw/REMESSA";
	private int countEnviados=0;
	/**
	 * Measured in blocks of 1024 characters, because the lengths below are divided by 1024 with
	 * integer division.
	 */
	public static int size=512;
	/**
	 * Grows by one for every note appended by this instance, across calls; a value above zero is
	 * what lets the response be read.
	 */
	public int flagEnvia=0;

	/**
	 * Rows use [0] for the note ID, [1] for the file path and [2] for the Base64 text filled in
	 * here.
	 */
	public String getREMESSA(String USERTOKEN, String ID_ENT, String[][] xml, int enviados )
	{

		String saida = "";
		String chave = "null";
		String porta = "";

		// The text "null" from the caller turns into an empty element.
		if(USERTOKEN.equals(chave)) {
			USERTOKEN = "";
		}

		if(ID_ENT.equals(chave)) {
			ID_ENT = "";
		}


		String server = DEFAULT_SERVER;

		// A colon after position 0 marks a port, e.g. host:8080 yields ":8080" for the Host
		// header.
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
			// The encoder inserts line breaks; removing them keeps each Base64 value on one line
			// inside its XML element.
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
			String sXml = " ";
			for(int x=enviados; x < xml.length; x++){


				sXml = "<NFES>"+
				"<ID>"+escaparXml(xml[x][0])+"</ID>"+
				"<XML>"+xml[x][2]+"</XML>"+
				"</NFES>";

				// For example, a 700,000-character note gives (700000+396)/1024 = 683, which
				// reaches 512, as does any note that would not fit in a request even alone, so it
				// is only reported and left out of every batch. Being the last row still resets
				// the resume index to 0.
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

						// With 510,000 characters queued, a 15,000-character note and the 396
						// reserve give 525,396/1024 = 513, which is at least 512, so this row is
						// left for the next call.
						countEnviados = x;
						break;
					}

					else{
						notafiscal += sXml;
                        flagEnvia = flagEnvia + 1;

						// The last row fitting means nothing is left, so the resume index is reset
						// to 0.
						if(x==(xml.length-1))
							countEnviados = 0;
					}

				}
			}
			String xml1 =

			"<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"+
			"<soapenv:Body>"+
			"<REMESSA xmlns='http://"+PROXY_NFE+"/nfesbra.apw'>"+
				"<USERTOKEN>"+ escaparXml(USERTOKEN) +"</USERTOKEN>"+
				"<ID_ENT>"+ escaparXml(ID_ENT) +"</ID_ENT>"+
				"<NFE>"+
					"<NOTAS>"+ notafiscal +"</NOTAS>"+
						"</NFE>"+
			"</REMESSA>"+
			"</soapenv:Body>"+
			"</soapenv:Envelope>";

			wout.write(xml1);
			wout.flush();
			wout.close();


            // With no note ever appended by this instance, the response stays unread and null is
            // returned.
            if(flagEnvia > 0) {
				InputStreamReader inStr = new InputStreamReader(connection.getInputStream());
				BufferedReader in = new BufferedReader(inStr);

				int c;
				int tamanho = 2048;
				char[] buffer = new char[tamanho];

				// A read error goes on to the outer catch.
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
	 * Row to start from on the next call, or 0 when the whole table has been sent.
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
