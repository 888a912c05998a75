/*
 * Sends an ADMEMPRESAS SOAP request carrying one company's registration fields and returns the raw
 * response body as a string. The endpoint host comes from the PROXY_NFE value read once when the
 * class loads, so every call in a run uses the same server. getADMEMPRESAS turns the literal text
 * null into empty values, derives a port suffix for the Host header, posts the hand-built envelope
 * and reads the reply. A failure to connect, send or read the reply prints "0" and throws to the caller.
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

public class metodoADMEMPRESAS {
    
	/**
	 * Static fields initialize in textual order, so proxynfe must come before PROXY_NFE, and
	 * PROXY_NFE must come before the two URL constants built from it.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	
	// endereco do servico e ACTION do metodo ADMEMPRESAS
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedadm.apw";
	
    public static final String SOAP_ACTION = "http://"+PROXY_NFE+"/nfe/spedadm.apw/ADMEMPRESAS";
   
    public String getADMEMPRESAS(String USERTOKEN,String BAIRRO,
	                               String CEP,String CEP_CP,String CNPJ,							
	                               String COD_MUN,String COD_PAIS,String COMPL,
								   String CP,String CPF,String DDD,
								   String EMAIL,String ENDERECO,String FANTASIA,
								   String FAX,String FONE,String ID_MATRIZ,String IE,
								   String IM,String INDSITESP,String MUN,
								   String NIRE,String DTRE,String NIT,
								   String NOME,String NUM,String SUFRAMA,
								   String UF,String CODE,String DESCRIPTION)
   {
    	        
     String saida = "";

     // Callers pass the word null as text for absent values, and each such parameter becomes an
     // empty element in the envelope. A real null argument throws NullPointerException at its
     // equals check.
     String chave="null";
     
     String porta = "";

     if (USERTOKEN.equals(chave)) USERTOKEN="";
     
     if (BAIRRO.equals(chave)) BAIRRO="";
     
     if (CEP.equals(chave)) CEP="";
     
     if (CEP_CP.equals(chave)) CEP_CP="";
     
     if (CNPJ.equals(chave)) CNPJ="";
     
     if (COD_MUN.equals(chave)) COD_MUN="";
     
     if (COD_PAIS.equals(chave)) COD_PAIS="";
     
     if (COMPL.equals(chave)) COMPL="";
          
     if (CP.equals(chave)) CP="";

     if (CPF.equals(chave)) CPF="";
     
     if (DDD.equals(chave)) DDD="";
     
     if (EMAIL.equals(chave)) EMAIL="";
     
     if (ENDERECO.equals(chave)) ENDERECO="";
     
     if (FANTASIA.equals(chave)) FANTASIA="";
     
     if (FAX.equals(chave)) FAX="";
     
     if (FONE.equals(chave)) FONE="";

     if (ID_MATRIZ.equals(chave)) ID_MATRIZ="";
     
     if (IE.equals(chave)) IE="";
     
     if (IM.equals(chave)) IM="";
     
     if (INDSITESP.equals(chave)) INDSITESP="";
     
     if (MUN.equals(chave)) MUN="";
     
     if (NIRE.equals(chave)) NIRE="";
     
     if (DTRE.equals(chave)) DTRE="";
     
     if (NIT.equals(chave)) NIT="";

     if (NOME.equals(chave)) NOME="";
     
     if (NUM.equals(chave)) NUM="";
     
     if (SUFRAMA.equals(chave)) SUFRAMA="";
     
     if (UF.equals(chave)) UF="";  
     
     if (CODE.equals(chave)) CODE="";
        
     if (DESCRIPTION.equals(chave)) DESCRIPTION="";         
     
     
            
    
     String server = DEFAULT_SERVER;

	 // A colon after the first character marks a port: a PROXY_NFE of host:8080 gives a porta of
	 // :8080, and the Host header becomes localhost:8080. Without a colon, porta stays empty.
	 if (PROXY_NFE.indexOf(":")>0){
 
		 int tamanhoEnd = PROXY_NFE.length();
		 
		 int abrePorta  = PROXY_NFE.indexOf(":");
		 
		 porta = PROXY_NFE.substring(abrePorta,tamanhoEnd);
	    
	 }
				
	       
    //vamos escrever o cabeçalho HTTP da mensagem        
    try {
       //Vamos criar uma conexão com o servidor a partir da sua URL         
    	URL u = new URL(server);        
    	// The cast relies on an http URL, which DEFAULT_SERVER always builds.
    	URLConnection uc = u.openConnection();		
		HttpURLConnection connection = (HttpURLConnection)uc;		
		// Output must be enabled and POST chosen before getOutputStream, since the envelope
		// travels in the request body. SOAPAction tells the server which operation to run.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");			
		connection.setRequestProperty("SOAPAction",SOAP_ACTION);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
		connection.setRequestProperty("User-Agent", "Axis/1.4");
		connection.setRequestProperty("Host", "localhost"+porta);
		connection.setRequestProperty("Pragma","no-cache");		   
		
    	
		 //Vamos escrever a mensagem SOAP
		 OutputStream out = connection.getOutputStream();					
		 Writer wout = new OutputStreamWriter(out, "UTF-8");
		
		 // The envelope is assembled by concatenation, and each value is escaped
		 // between its tags. EMPRESA holds the address and registry fields, while OUTRASINSCRICOES
		 // carries a single CODE and DESCRIPTION pair, so each call can send only one extra
		 // registration.
		 String xml  = ("<?xml version='1.0' encoding='UTF-8'?>\r\n"
		 		   	  + "\t\t <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n"
		 		   	  + "\t\t\t<soapenv:Body>\r\n"
		 		   	  + "\t\t\t   <ADMEMPRESAS xmlns='http://"+PROXY_NFE+"/spedadm.apw'>\r\n"
		 		   	  + "\t\t\t\t<USERTOKEN>"+escaparXml(USERTOKEN)+"</USERTOKEN>\r\n"		 		   	  
		 			  + "\t\t\t\t   <EMPRESA>\r\n"
		 			  + "\t\t\t\t\t  <BAIRRO>"+escaparXml(BAIRRO)+"</BAIRRO>\r\n"		 			  
		 			  + "\t\t\t\t\t  <CEP>"+escaparXml(CEP)+"</CEP>\r\n"		 			  
		 			  + "\t\t\t\t\t  <CEP_CP>"+escaparXml(CEP_CP)+"</CEP_CP>\r\n"
		 			  + "\t\t\t\t\t  <CNPJ>"+escaparXml(CNPJ)+"</CNPJ>\r\n"
		 			  + "\t\t\t\t\t  <COD_MUN>"+escaparXml(COD_MUN)+"</COD_MUN>\r\n"
		 			  + "\t\t\t\t\t  <COD_PAIS>"+escaparXml(COD_PAIS)+"</COD_PAIS>\r\n"
		 			  + "\t\t\t\t\t  <COMPL>"+escaparXml(COMPL)+"</COMPL>\r\n"
		 			  + "\t\t\t\t\t  <CP>"+escaparXml(CP)+"</CP>\r\n"
		 			  + "\t\t\t\t\t  <CPF>"+escaparXml(CPF)+"</CPF>\r\n"
		 			  + "\t\t\t\t\t  <DDD>"+escaparXml(DDD)+"</DDD>\r\n"
		 			  + "\t\t\t\t\t  <DTRE>"+escaparXml(DTRE)+"</DTRE>\r\n"
		 			  + "\t\t\t\t\t  <EMAIL>"+escaparXml(EMAIL)+"</EMAIL>\r\n"
		 			  + "\t\t\t\t\t  <ENDERECO>"+escaparXml(ENDERECO)+"</ENDERECO>\r\n"
		 			  + "\t\t\t\t\t  <FANTASIA>"+escaparXml(FANTASIA)+"</FANTASIA>\r\n"
		 			  + "\t\t\t\t\t  <FAX>"+escaparXml(FAX)+"</FAX>\r\n"
		 			  + "\t\t\t\t\t  <FONE>"+escaparXml(FONE)+"</FONE>\r\n"
		 			  + "\t\t\t\t\t  <ID_MATRIZ>"+escaparXml(ID_MATRIZ)+"</ID_MATRIZ>\r\n"
		 			  + "\t\t\t\t\t  <IE>"+escaparXml(IE)+"</IE>\r\n"
		 			  + "\t\t\t\t\t  <IM>"+escaparXml(IM)+"</IM>\r\n"
		 			  + "\t\t\t\t\t  <INDSITESP>"+escaparXml(INDSITESP)+"</INDSITESP>\r\n"
		 			  + "\t\t\t\t\t  <MUN>"+escaparXml(MUN)+"</MUN>\r\n"
		 			  + "\t\t\t\t\t  <NIRE>"+escaparXml(NIRE)+"</NIRE>\r\n"		 			  		 			     		 			  
		 			  + "\t\t\t\t\t  <NIT>"+escaparXml(NIT)+"</NIT>\r\n"		 			  		 			     		 			  		 			     
		 			  + "\t\t\t\t\t  <NOME>"+escaparXml(NOME)+"</NOME>\r\n"
		 			  + "\t\t\t\t\t  <NUM>"+escaparXml(NUM)+"</NUM>\r\n"		 			  		 			     		 			  
		 			  + "\t\t\t\t\t  <SUFRAMA>"+escaparXml(SUFRAMA)+"</SUFRAMA>\r\n"
		 			  + "\t\t\t\t\t  <UF>"+escaparXml(UF)+"</UF>\r\n"		 			  		 			     		 			  
		 			  + "\t\t\t\t   </EMPRESA>\r\n"		 			  		 			     		 			  
		 			  + "\t\t\t\t\t<OUTRASINSCRICOES>\r\n"		 			  		 			     		 			  
		 			  + "\t\t\t\t\t   <INSCRICAO xsi:type=\"ns1:ARRAYOFSPED_GENERICSTRUCT\" xmlns:ns1=\"http://proxynfe:80/spedadm.apw\">\r\n"
		 			  + "\t\t\t\t\t  <ns2:SPED_GENERICSTRUCT xsi:type=\"ns1:SPED_GENERICSTRUCT\" xmlns:ns2=\"http://webservices.totvs.com.br/spedadm.apw\">\r\n"
		 			  + "\t\t\t\t\t\t <ns2:CODE>"+escaparXml(CODE)+"</ns2:CODE>\r\n"
		 			  + "\t\t\t\t\t\t <ns2:DESCRIPTION>"+escaparXml(DESCRIPTION)+"</ns2:DESCRIPTION>\r\n"
		 			  + "\t\t\t\t\t  </ns2:SPED_GENERICSTRUCT>\r\n"		 			  		 			      		 			  
		 			  + "\t\t\t\t\t   </INSCRICAO>\r\n"		 		   	     
		 			  + "\t\t\t\t\t</OUTRASINSCRICOES>\r\n"		 			  		 			     
			 		   + "\t\t\t   </ADMEMPRESAS>\r\n"			 		   		    
							   			 		   
		 		   	  + "\t\t\t</soapenv:Body>\r\n"
		 		   	  + "\t\t </soapenv:Envelope>\r\n");
		 		   	   
	     // Closing the writer completes the request body. The following getInputStream sends the
	     // request and waits for the reply, throwing on an HTTP error status, which lands in the
	     // outer catch.
	     wout.write(xml);
		 wout.flush();
	     wout.close();

	     //Vamos ler o conteudo de resultado
	     InputStreamReader inStr = new InputStreamReader(connection.getInputStream());     
	     BufferedReader in = new BufferedReader(inStr);		
	    
	     
	    // The reply is read in 2048-character chunks, each appended to saida, until read returns
	    // -1; a read error goes on to the outer catch.
	    int c; 					
		int tamanho = 2048;
		
		char[] buffer = new char[tamanho];		
		
			
			while ((c = in.read(buffer, 0, tamanho)) != -1) {			   
				saida += String.copyValueOf(buffer, 0, c);		    
		    }

	        in.close();
	   

	    } catch(Exception e) {
	    
	    	// A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
	    	System.out.println("0");
	    	System.out.println("Aplication server nao\ufffdinicializado");
	    	throw new RuntimeException(e);
	    	
	    }
    	
	    //-----------------------------------------------------------------{
		// Retornando saida                                                {
		//-----------------------------------------------------------------{

	    return saida;
	           
    }
     

	// Escapa os caracteres especiais de XML dos valores enviados
	private static String escaparXml(String valor)
	{
		if (valor == null) {return valor;}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
