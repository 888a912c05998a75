/*
 * Asks the service for its version with a fixed argument and prints it along with a fixed client
 * version line, or prints an update prompt on a fault.
 */
import zenlafen.nfe.utils.metodoCFGTSSVERSAO;

public class funcaoGETVERSAO {

public static void main(String[] args) {
		
	String versao = "";
	
	metodoCFGTSSVERSAO cfgTssVersion = new metodoCFGTSSVERSAO();
	
	String cfgTssVersionXmlRetorno = cfgTssVersion.getCFGTSSVERSAO("TOTVS");
	
	String newLine = System.getProperty("line.separator");
	
	
	
	if (cfgTssVersionXmlRetorno.indexOf("Fault") >0){
		System.out.println("METODO NAO SUPORTADO > ATUALIZE O TSS");
	}
		else {
			// Cuts from the start through the result's opening tag, then from the first closing
			// tag through the envelope's end.
			String versaoTss = cfgTssVersionXmlRetorno.replaceAll("<?.*?<CFGTSSVERSAORESULT>","");
			versaoTss = versaoTss.replaceAll("</.*?Envelope>","");
			
			System.out.print("Versao TSS: "+versaoTss+newLine);
			System.out.print("Versao JAVANFE: 5.0.03 - 23/11/2026");
						
	}
}
}
