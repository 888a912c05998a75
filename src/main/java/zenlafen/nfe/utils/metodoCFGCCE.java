/*
 * Posts a SOAP CFGCCE request to spedcfgnfe.apw on the PROXY_NFE host and returns the reply body
 * as text. The host is fixed at class load into the URL, SOAPAction and the nfs namespace prefix.
 * getCFGCCE clears the nine arguments passed as the text "null", escapes them with escaparXml and
 * writes them as nfs-prefixed elements. Unlike the other request builders, it includes an empty
 * soapenv:Header and decodes the reply as UTF-8. A connection or read failure throws to the
 * caller.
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

public class metodoCFGCCE {
	/**
	 * Static fields are set once when the class loads, so every call uses the same host.
	 */
	static getEnv proxynfe = new getEnv();
	static String PROXY_NFE = proxynfe.pegarVariavel("PROXY_NFE");
	public static final String DEFAULT_SERVER = "http://"+PROXY_NFE+"/spedcfgnfe.apw";
	public static final String  SOAP_ACTION ="http://"+PROXY_NFE+"/spedcfgnfe.apw/CFGCCE";
	/**
	 * All nine arguments must be non-null, because equals is called on each before the try and a
	 * null throws NullPointerException to the caller.
	 */
	public String getCFGCCE(String USERTOKEN,String ID_ENT,String AMBIENTECCE,String VERCCELAYOUT,String VERCCELAYEVEN, String VERCCEEVEN, String VERCCE, String HORAVERAOCCE,String HORARIOCCE){
		String saida = "";
		// The text "null" stands for an absent value and is sent as an empty element.
		String chave = "null";
		String porta = "";

		if(USERTOKEN.equals(chave)){
			USERTOKEN="";
		}
		if(ID_ENT.equals(chave)){
			ID_ENT="";
		}
		if(AMBIENTECCE.equals(chave)){
			AMBIENTECCE="";
		}
		if(VERCCELAYOUT.equals(chave)){
			VERCCELAYOUT="";
		}
		if(VERCCELAYEVEN.equals(chave)){
			VERCCELAYEVEN="";
		}
		if(VERCCEEVEN.equals(chave)){
			VERCCEEVEN="";
		}
		if(VERCCE.equals(chave)){
			VERCCE="";
		}
		if(HORAVERAOCCE.equals(chave)){
			HORAVERAOCCE="";
		}
		if(HORARIOCCE.equals(chave)){
			HORARIOCCE="";
		}

		String server = DEFAULT_SERVER;

		// For "srv:8080" the colon sits at index 3 and porta becomes ":8080", giving Host
		// "localhost:8080"; without a colon Host is "localhost".
		if(PROXY_NFE.indexOf(":")>0){
			int tamanhoEnd=PROXY_NFE.length();
			int abrePorta=PROXY_NFE.indexOf(":");
			porta = PROXY_NFE.substring(abrePorta, tamanhoEnd);
		}
		// Failures while connecting, sending or reading the response print "0" and a message and
		// throw to the caller.
		try{
			URL u = new URL(server);
			URLConnection uc = u.openConnection();
			HttpURLConnection connection = (HttpURLConnection)uc;
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
			connection.setRequestProperty("User-Agent", "Axis/1.4");
			connection.setRequestProperty("Host", "localhost"+porta);
			connection.setRequestProperty("Pragma", "no-cache");
			OutputStream out = connection.getOutputStream();
			// The writer encodes as UTF-8, and the reply below is decoded as UTF-8 too.
			Writer wout = new OutputStreamWriter(out, "UTF-8");
			// Elements are qualified through the nfs prefix declared on the envelope rather than
			// through a default namespace on the operation element.
			String xml = "<?xml version='1.0' encoding='UTF-8'?>\r\n"+
					" <soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:nfs='http://"+PROXY_NFE+"/spedcfgnfe.apw'>\r\n"+
					"    <soapenv:Header/>\r\n"+
					"\t <soapenv:Body>\r\n"+
					"\t   <nfs:CFGCCE>\r\n" +
					"\t\t<nfs:USERTOKEN>"+escaparXml(USERTOKEN)+"</nfs:USERTOKEN>\r\n" +
					"\t\t<nfs:ID_ENT>"+escaparXml(ID_ENT)+"</nfs:ID_ENT>\r\n" +
					"\t\t<nfs:AMBIENTECCE>"+escaparXml(AMBIENTECCE)+"</nfs:AMBIENTECCE>\r\n" +
					"\t\t<nfs:VERCCELAYOUT>"+escaparXml(VERCCELAYOUT)+"</nfs:VERCCELAYOUT>\r\n" +
					"\t\t<nfs:VERCCELAYEVEN>"+escaparXml(VERCCELAYEVEN)+"</nfs:VERCCELAYEVEN>\r\n" +
					"\t\t<nfs:VERCCEEVEN>"+escaparXml(VERCCEEVEN)+"</nfs:VERCCEEVEN>\r\n" +
					"\t\t<nfs:VERCCE>"+escaparXml(VERCCE)+"</nfs:VERCCE>\r\n" +
					"\t\t<nfs:HORAVERAOCCE>"+escaparXml(HORAVERAOCCE)+"</nfs:HORAVERAOCCE>\r\n" +
					"\t\t<nfs:HORARIOCCE>"+escaparXml(HORARIOCCE)+"</nfs:HORARIOCCE>\r\n" +
					"\t   </nfs:CFGCCE>\r\n" +
					"\t</soapenv:Body>\r\n"+
					" </soapenv:Envelope>\r\n";
			// The exchange happens when getInputStream is called, which throws IOException on an
			// HTTP error status.
			wout.write(xml); wout.flush(); wout.close();
			InputStreamReader inStr = new InputStreamReader( connection.getInputStream(),"UTF-8");
			BufferedReader in = new BufferedReader(inStr);
			int c;
			// The reply is read in chunks of up to 2048 chars and joined until read returns -1.
			int tamanho=2048;
			char[] buffer = new char[tamanho];
			// A read error goes on to the outer catch.
				while ((c = in.read(buffer, 0, tamanho)) != -1)
					saida = saida + String.copyValueOf(buffer, 0, c);
				in.close();
				return saida;
		}catch(Exception e){System.out.println("0");System.out.println("Aplication server nao\ufffdinicializado");throw new RuntimeException(e);}
	}

	/**
	 * Replaces &, <, >, double quote and apostrophe with entities so values cannot change the
	 * element structure; "1<2" becomes "1&lt;2". A null input returns null.
	 */
	private static String escaparXml(String valor){
		if(valor == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for(int i = 0; i < valor.length(); i++){
			char ch = valor.charAt(i);
			switch(ch){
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
