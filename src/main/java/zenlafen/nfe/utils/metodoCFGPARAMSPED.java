package zenlafen.nfe.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class metodoCFGPARAMSPED {
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");

	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedcfgnfe.apw";
	public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/spedcfgnfe.apw/CFGPARAMSPED";

	// Metodo principal que realiza a requisição SOAP
	public String getCFGPARAMSPED(	String USERTOKEN, 
									String ID_ENT, 
									String USACOLAB, 
									String NUMRETNF, 
									String AMBIENTE,
									String MODALIDADE,
									String VERSAONFE,
									String VERSAONSE,
									String VERSAODPEC,
									String VERSAOCTE,
									String USERNEOG,
									String PASSWORD,
									String CONFALL,
									String DOCSCOL,
									String AMBNFECOLAB,
									String AMBCTECOLAB,
									String NFECANCEVENTO, 
									String NFEDISTRDANFE, 
									String docs[][])
	{
		String saida="";
		String chave="null";
		String porta="";
		
		if (USERTOKEN.equals(chave)) {USERTOKEN="";}
		if (ID_ENT.equals(chave)) {ID_ENT="";}
		if (USACOLAB.equals(chave)) {USACOLAB="";}
		if (NUMRETNF.equals(chave)) {NUMRETNF="";}
		if (AMBIENTE.equals(chave)) {AMBIENTE="";}
		if (MODALIDADE.equals(chave)) {MODALIDADE="";}
		if (VERSAONFE.equals(chave)) {VERSAONFE="";}
		if (VERSAONSE.equals(chave)) {VERSAONSE="";}
		if (VERSAODPEC.equals(chave)) {VERSAODPEC="";}
		if (VERSAOCTE.equals(chave)) {VERSAOCTE="";}		
		if (USERNEOG.equals(chave)) {USERNEOG="";}
		if (PASSWORD.equals(chave)) {PASSWORD="";}
		if (CONFALL.equals(chave)) {CONFALL="";}
		if (DOCSCOL.equals(chave)) {DOCSCOL="";}
		if (AMBNFECOLAB.equals(chave)) {AMBNFECOLAB="";}
		if (AMBCTECOLAB.equals(chave)) {AMBCTECOLAB="";}
		if (NFECANCEVENTO.equals(chave)) {NFECANCEVENTO="";}
		if (NFEDISTRDANFE.equals(chave)) {NFEDISTRDANFE="";}

		String server = DEFAULT_SERVER;

		// Define a porta do SOAPAction
		if ( PROXY_NFE.indexOf(":")>0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		} 

		// Inicia o processo de comunicacao SOAP
		try
		{
			// Declara um objeto como o endereco
			URL u = new URL(server);       
			// Aponta para o webservice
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
			
			String xmlCompl=""; 
			// LOOP para montar a informação dos Documentos Eletronicos e seus ambientes
			if (docs.length > 0){
				if (xmlCompl.equals("")){
					xmlCompl=xmlCompl+"    <CFGPARAMDOC>\r\n"; 
					xmlCompl=xmlCompl+"     <PARAMDOC>\r\n"; 
				}
				for(int x=0; x<docs.length; x++){
					xmlCompl=xmlCompl+"      <CFGDOC>\r\n"; 
					xmlCompl=xmlCompl+"       <DOCUMENTOAMBIENTE>"+escaparXml(docs[x][1])+"</DOCUMENTOAMBIENTE>\r\n";
					xmlCompl=xmlCompl+"       <DOCUMENTOMODELO>"+escaparXml(docs[x][0])+"</DOCUMENTOMODELO>\r\n"; 
					xmlCompl=xmlCompl+"      </CFGDOC>\r\n"; 
				}
			}
			if (docs.length > 0){
				xmlCompl=xmlCompl+"     </PARAMDOC>\r\n"; 
				xmlCompl=xmlCompl+"    </CFGPARAMDOC>\r\n"; 
			}
			String xml =			 	 
						 "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
						 "  <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"+
						 "	<soapenv:Body>\r\n" +
						 "    <CFGPARAMSPED xmlns='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n"+
						 "	 <USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"+
						 "	 <ID_ENT>"+escaparXml(ID_ENT)+"</ID_ENT>\r\n"+		 
						 "	 <USACOLAB>"+escaparXml(USACOLAB)+"</USACOLAB>\r\n"+
						 "    <NUMRETNF>"+escaparXml(NUMRETNF)+"</NUMRETNF>\r\n"+
						 "    <AMBIENTE>"+escaparXml(AMBIENTE)+"</AMBIENTE>\r\n"+
						 "    <MODALIDADE>"+escaparXml(MODALIDADE)+"</MODALIDADE>\r\n"+
						 "    <VERSAONFE>"+escaparXml(VERSAONFE)+"</VERSAONFE>\r\n"+						 
						 "    <VERSAONSE>"+escaparXml(VERSAONSE)+"</VERSAONSE>\r\n"+
						 "    <VERSAODPEC>"+escaparXml(VERSAODPEC)+"</VERSAODPEC>\r\n"+
						 "    <VERSAOCTE>"+escaparXml(VERSAOCTE)+"</VERSAOCTE>\r\n"+
						 "    <USERNEOG>"+escaparXml(USERNEOG)+"</USERNEOG>\r\n"+
						 "    <PASSWORD>"+escaparXml(PASSWORD)+"</PASSWORD>\r\n"+
						 "    <CONFALL>"+escaparXml(CONFALL)+"</CONFALL>\r\n"+
						 "    <DOCSCOL>"+escaparXml(DOCSCOL)+"</DOCSCOL>\r\n"+
						 "    <AMBNFECOLAB>"+escaparXml(AMBNFECOLAB)+"</AMBNFECOLAB>\r\n"+
						 "    <AMBCTECOLAB>"+escaparXml(AMBCTECOLAB)+"</AMBCTECOLAB>\r\n"+		
						  xmlCompl	+
						 "    <NFECANCEVENTO>"+escaparXml(NFECANCEVENTO)+"</NFECANCEVENTO>\r\n" +						 
						 "    <NFEDISTRDANFE>"+escaparXml(NFEDISTRDANFE)+"</NFEDISTRDANFE>\r\n"+
						 "   </CFGPARAMSPED>\r\n"+
						 "  </soapenv:Body>\r\n"+
						 "</soapenv:Envelope>\r\n";
			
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
