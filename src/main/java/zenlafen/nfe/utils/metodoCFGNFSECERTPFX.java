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


public class metodoCFGNFSECERTPFX {
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/nfse001.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfse001.apw/CFGNFSECERTPFX";

	// Metodo principal que realiza a requisição SOAP
	public String getCFGNFSECERTPFX(String USERTOKEN, String ID_ENT, String CERTIFICATE, String XMLpassword, String USO)
	{
		String saida="";
		String chave="null";
		String porta="";
		
		if (USERTOKEN.equals(chave)) {USERTOKEN="";}
		if (ID_ENT.equals(chave)) {ID_ENT="";}
		if (CERTIFICATE.equals(chave)) {CERTIFICATE="";}
		if (XMLpassword.equals(chave)) {XMLpassword="";}	


		String server = DEFAULT_SERVER;

		// Define a porta do SOAPAction
		if ( PROXY_NFE.indexOf(":")>0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		} 
		
		byte[] certificate = null;
		
		ReadFileIntoByteArray readfileintoinputarray = new ReadFileIntoByteArray();
		try {
			certificate = readfileintoinputarray.getBytesFromFile(new File(CERTIFICATE));
		} catch (IOException e1) {
			e1.printStackTrace();
			certificate = new byte[0];
		}
		

		String XMLcertificate =  new BASE64Encoder().encode(certificate);
	
		XMLcertificate = XMLcertificate.replaceAll("\r\n", ""); 
		XMLcertificate = XMLcertificate.replaceAll("\r", ""); 
		XMLcertificate = XMLcertificate.replaceAll("\n", ""); 
		
		// Inicia o processo de comunicacao SOAP
		try
		{
		
			// Declara um objeto como o endereco
			URL u = new URL(server);       
			// Aponta para o endereco do webservice
			URLConnection uc = u.openConnection();
			// Trata a conexao como HTTP
			HttpURLConnection connection = (HttpURLConnection) uc;

			//Insere as propriedades necessarias
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host","localhost"+porta);
			connection.setRequestProperty("Pragma", "no-cache");

			// Informa que sera utilizado a stream para envio
			OutputStream out = connection.getOutputStream();

			// Estabelece o writer para envio
			Writer wout = new OutputStreamWriter(out, "UTF-8");

			// String que vai conter o XML de envio, padrão SOAP
			
			String xml = 
						 "<?xml version='1.0' encoding='UTF-8'?>" +
						 "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"+
						 "<soapenv:Body>" +
						 "<CFGNFSECERTPFX xmlns='http://"+PROXY_NFE+"/nfse001.apw'>" +
						 "<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>" +
						 "<ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>" +
						 "<CERTIFICATE>"+XMLcertificate+"</CERTIFICATE>" +
						 "<PASSWORD>"+escaparXml(XMLpassword)+"</PASSWORD>" +
						 "<USO>"+escaparXml(USO)+"</USO>" +
						 "</CFGNFSECERTPFX>"+
						 "</soapenv:Body>"+
						 "</soapenv:Envelope>";
			
			// Transmite a string de requicao SOAP
			wout.write(xml);
			wout.flush();
			wout.close();

		
			// Pega o retorno da requisicao SOAP
			InputStreamReader inStr = new
					InputStreamReader(connection.getInputStream());
			BufferedReader in = new BufferedReader(inStr);

			// Define o tamanho do buffer de leitura
			int tamanho = 2048;
			// Declara um buffer para minimizar o processamento.
			char[] buffer = new char[tamanho];


				// Faz a leitura da resposta recebida
				int c;
				// Preenche o buffer, onde aponta o tamanho para minimizar o processamento.
				while ((c = in.read(buffer, 0, tamanho)) != -1)
				{
					// Acrescenta a saida os caracteres lidos neste bloco
					saida += String.copyValueOf(buffer, 0, c);
				}
				// Fecha o buffer
				in.close();

				return saida;
		}
		catch (Exception e)
		{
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
