/*
 * Sends one MONITORX SOAP request by HTTP POST and returns the raw reply text. The server address
 * in both constants comes from proxynfe.pegarVariavel("PROXY_NFE") once, when the class loads, so
 * every call in the process goes to the same host. getMONITORX blanks any argument that reads
 * "null", derives a port for the Host header, writes the envelope, then reads the whole reply. A
 * failure to connect, send or read throws to the caller.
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

public class metodoMONITORX {
	
    static getEnv proxynfe = new getEnv();
    static String PROXY_NFE = metodoMONITORX.proxynfe.pegarVariavel("PROXY_NFE");
    public static final String DEFAULT_SERVER = "http://" + PROXY_NFE + "/nfse001.apw";
    public static final String SOAP_ACTION    = "http://" + PROXY_NFE + "/nfse001.apw/MONITORX";
	
	
	public String getMONITORX( String USERTOKEN, String ID_ENT, String TIPOMONITOR, String IDINICIAL, String IDFINAL, 
					   String DATADE, String DATAATE, String HORADE, String HORAATE, String TEMPO ) 
	{
		String saida = "";
		
		String chave = "null";
		String porta = "";
		
	    // Each argument has equals called on it, so none may be a Java null. Only the text "null"
	    // becomes an empty string, which leaves that element empty.
	    if(USERTOKEN.equals(chave)){USERTOKEN = "";}
	    if(ID_ENT.equals(chave)){ID_ENT = "";}
	    if(IDFINAL.equals(chave)){IDFINAL = "";}
	    if(IDINICIAL.equals(chave)){IDINICIAL = "";}
	    if(TIPOMONITOR.equals(chave)){TIPOMONITOR = "";}
	    if(DATADE.equals(chave)){DATADE = "";}
	    if(DATAATE.equals(chave)){DATAATE = "";}
	    if(HORADE.equals(chave)){HORADE = "";}
	    if(HORAATE.equals(chave)){HORAATE = "";}
	    if(TEMPO.equals(chave)){TEMPO = "";}
	    
		String server = DEFAULT_SERVER;
		
		//---Caso o PROXY_NFE contenha algum numero de porta
		if (PROXY_NFE.indexOf(":") > 0){
			int tamanhoEnd = PROXY_NFE.length();
			int abrePorta = PROXY_NFE.indexOf(":");
			porta  = PROXY_NFE.substring(abrePorta,tamanhoEnd);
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
            connection.setRequestProperty("Host","localhost"+porta);
            connection.setRequestProperty("Pragma", "no-cache");
			
            OutputStream out = connection.getOutputStream();
            Writer wout = new OutputStreamWriter(out, "UTF-8");
            
            // Each argument is escaped before it goes between its tags.
            String xml = 
"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfs=\"http://webservices.totvs.com.br/nfsebra.apw\">\r\n" +
"   <soapenv:Header/>\r\n" +
"   <soapenv:Body>\r\n" +
"      <nfs:MONITORX>\r\n" +
"         <nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n" +
"         <nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>\r\n" +
"         <nfs:IDINICIAL>"+escaparXml(IDINICIAL)+"</nfs:IDINICIAL>\r\n" +
"         <nfs:IDFINAL>"+escaparXml(IDFINAL)+"</nfs:IDFINAL>\r\n" +
"         <nfs:TIPOMONITOR>"+escaparXml(TIPOMONITOR)+"</nfs:TIPOMONITOR>\r\n" +
"         <nfs:DATADE>"+escaparXml(DATADE)+"</nfs:DATADE>\r\n" +
"         <nfs:DATAATE>"+escaparXml(DATAATE)+"</nfs:DATAATE>\r\n" +
"         <nfs:HORADE>"+escaparXml(HORADE)+"</nfs:HORADE>\r\n" +
"         <nfs:HORAATE>"+escaparXml(HORAATE)+"</nfs:HORAATE>\r\n" +
"         <nfs:TEMPO>"+escaparXml(TEMPO)+"</nfs:TEMPO>\r\n" +
"      </nfs:MONITORX>\r\n"+
"   </soapenv:Body>\r\n"+
"</soapenv:Envelope>";
                  
            wout.write(xml);
            wout.flush();
            wout.close();
            // The body is written and closed first; getInputStream then waits for the reply, which
            // is decoded as UTF-8.
            InputStreamReader inStr = new InputStreamReader( connection.getInputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(inStr);
            int c;
       
            int tamanho = 2048;
            char[] buffer = new char[tamanho];
            	// Appends chunks of at most 2048 chars until read returns -1. A 5000-char reply
            	// needs at least three reads.
            	while ((c = in.read(buffer, 0, tamanho)) != -1) {
            		saida += String.copyValueOf(buffer, 0, c);
                }
            	in.close();
            	
            	return saida;
            	
		}
        catch (Exception e) {
            
        // A failure to connect, send or read the reply prints "0" and a message, then throws to the caller.
        System.out.println("0");
        System.out.println("Aplication server nao\ufffdinicializado" );
 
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
