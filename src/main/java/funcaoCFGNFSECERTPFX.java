/*
 * Command-line entry point that sends a certificate, its password and a USO value for an entity to
 * metodoCFGNFSECERTPFX.getCFGNFSECERTPFX. It prints a status line, 0| or 1|, followed by a message
 * ending in a pipe. The five NAME;value arguments go into the static hashtable, and each missing
 * name defaults to a single space. The raw reply is checked in order: a document.cookie match ends
 * the run with the reply text, a Fault match becomes a short error message, and anything else
 * prints the CFGNFSECERTPFXRESULT value.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCFGNFSECERTPFX;

/***********************************************************************
 * Chama o servico CFGNFSECERTPFX e imprime o retorno separado por "|".
 * Cada parametro chega no formato valor;NOME.
 *
 * param <USERTOKEN>
 *
 * <ID_ENT>
 *
 * <CERTIFICATE>
 *
 * <PASSWORD>
 *
 * <USO>
 * 
 *
 * @return <CFGNFSECERTPFXRESULT>
 */
 
public class funcaoCFGNFSECERTPFX
{
	static Hashtable hashtable = new Hashtable();
	
	public static void main(String[] args) 		
	{
		int argumets = args.length;
		
		if (args.length !=  5)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 5 parametros funcaoCFGNFSECERTPFX|");
			System.exit(0);
		}
		
		String[] variavel;		
		
		for (int x=0; x< args.length; x++)
		{
			// The text before the first ';' becomes the hashtable key and all after it its value.
			variavel = SeparaArgumento.separar(args[x]);		
			
			hashtable.put(variavel[1], variavel[0]);
		}
		
		String USERTOKEN	= (String) hashtable.get("USERTOKEN"); 	
		
		if (USERTOKEN == null)
		{
			USERTOKEN = " ";
		}
		
		String ID_ENT	= (String) hashtable.get("ID_ENT"); 	
		
		if (ID_ENT == null)
		{
			ID_ENT = " ";
		}		
		
		String CERTIFICATE	= (String) hashtable.get("CERTIFICATE"); 	
		
		if (CERTIFICATE == null)
		{
			CERTIFICATE = " ";
		}	
		
		String PASSWORD	= (String) hashtable.get("PASSWORD"); 	
		
		if (PASSWORD == null)
		{
			PASSWORD = " ";
		}	

		String USO	= (String) hashtable.get("USO"); 	
		
		if (USO == null)
		{
			USO = " ";
		}	
		
		ReadXML XmlReturn = new ReadXML();
		
		metodoCFGNFSECERTPFX metd = new metodoCFGNFSECERTPFX();		
		
		String xmlRetorno = metd.getCFGNFSECERTPFX(USERTOKEN, ID_ENT, CERTIFICATE, PASSWORD, USO);
		
		// The whole reply is printed after 0| with its newlines removed so it fits on one line,
		// and the process exits before any XML is extracted.
		if (xmlRetorno.indexOf("document.cookie") > 0)
		{
			String  xmlRetornoErro = xmlRetorno.replaceAll("\n","");
				
			System.out.println("0|");
			System.out.println("Ocorreu um erro no  arquivo de retorno: "+xmlRetornoErro+"|");
			System.exit(0);
		}
		
		String retornaXmlRetorno = XmlReturn.getXMLOutput(xmlRetorno,"CFGNFSECERTPFXRESPONSE", "CFGNFSECERTPFXRESULT" );
		
		if (xmlRetorno.indexOf("Fault") > 0) //Retorno de erro apresentando no XML 
		{
			XmlReturn.getXMLOutput(xmlRetorno,"SOAP-ENV:Fault", "faultstring" );
			
			System.out.println("0|");
			
			// Known fault texts are matched by substring and replaced with fixed messages, checked
			// in this order, so a reply that contains both words reports the password case.
			if (xmlRetorno.indexOf("Invalida") > 0)
			{
				System.out.print("Password - Invalida|");
			}			
			else if (xmlRetorno.indexOf("ausentes") > 0)				
			{
				System.out.print("Autoridades certificadoras - ausentes|");
			}
			else // AVISANDO ALGUM ERRO DESCONHECIDO - PASSANDO O ERRO Q APARECEU
			{
				// The offset 13 is the length of '<faultstring>', so the substring starts just
				// after the opening tag and stops before the closing one.
				int inierror = xmlRetorno.indexOf("<faultstring>"); //identifica tag faultstring				
								
				int fimerror = xmlRetorno.indexOf("</faultstring>");//identifica tag faultstring			
											
				String retornoError = xmlRetorno.substring(inierror+13,fimerror);//captura os caracteres entre <faultstring> e </faultstring>										
												
				// Line breaks become spaces so that the fault text stays on one output line after
				// the 0| status.
				retornoError = retornoError.replaceAll("\n"," ");							
											
				retornoError = retornoError.replaceAll("\r"," ");
				
				retornoError = retornoError.replaceAll("\r\n"," ");
								
				System.out.print(retornoError+"|");
				
			}
			
		}
		else // EXIBE RESPOSTA CORRETA (resposta diferente de erro)
		{
			System.out.println("1"+"|");
			
			// Each line of the result gets a pipe before its newline, and the print adds the last
			// one, so 'a\nb' comes out as 'a|' and 'b|'.
			retornaXmlRetorno=retornaXmlRetorno.replaceAll("\n","|\n");
				
			System.out.print(retornaXmlRetorno+"|");
		}
	}           
}
