/*
 * Builds one combined XML file from a signed-document file and a protocol file, both named in
 * KEY;VALUE arguments. main parses the six arguments into the static table and reads both files
 * into strings. It then picks a wrapper from the version found in the signed text and from
 * SITUACAO, and writes the result under DIRETORIO. Results go to standard output as a status line,
 * 1| or 0|, followed by a message line ending in |.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;

public class GeraXMLvis {	
	static Hashtable hashtable = new Hashtable();
		
	public static void main( String[] args ){			
		int argumets = args.length;
		boolean isVersao2 = false;
		String xmlVis   = null;
		String nomArquivo = null;
		// Exactly six arguments are required; any other count prints 0| and a message, then exits
		// with status 0.
		if( args.length != 6 ){
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 6 parametros funcaoGERAXMLVIS|");
			System.exit(0);
		}
		String variavel[];
		
		// each argument has the form KEY;VALUE
		for ( int x=0; x<args.length; x++ ){
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel [1], variavel [0]);
		}	
		String ID               = (String) hashtable.get("ID");
		if (ID == null){ ID = " "; }		
		String DIR_XML_SIG      = (String)hashtable.get("DIR_XML_SIG");
		if (DIR_XML_SIG == null){ DIR_XML_SIG = " "; }
		String DIR_XML_PROT     = (String)hashtable.get("DIR_XML_PROT");
		if (DIR_XML_PROT == null){ DIR_XML_PROT = " "; }
		String SITUACAO     = (String)hashtable.get("SITUACAO");
		if (SITUACAO == null){ SITUACAO = " "; }
		String DIRETORIO     = (String)hashtable.get("DIRETORIO");
		if (DIRETORIO == null){ DIRETORIO = " "; }
		// Each double quote becomes a backslash, so C:"nfe" ends up as C:\nfe\; the output path
		// below appends the key directly, so DIRETORIO must end with a separator.
		DIRETORIO = DIRETORIO.replace('"','\\');
		String CHAVE_ACESSO     = (String)hashtable.get("CHAVE_ACESSO");
		if (CHAVE_ACESSO == null){ CHAVE_ACESSO = " "; }
		
		String xmlProt = "";
		String xmlSig 	= "";
		String linha = null;
			
			try{ 				
				File arquivoSig = new File(DIR_XML_SIG);
				if (arquivoSig.exists()){				
					FileReader reader1 = new FileReader(arquivoSig, StandardCharsets.UTF_8);
					BufferedReader leitor1 = new BufferedReader(reader1);
					// Lines are joined with no separator, so line breaks in the file are dropped;
					// a missing file leaves the text empty.
					while ((linha = leitor1.readLine()) != null) {							
						xmlSig = xmlSig + linha;
					}
					leitor1.close();
					reader1.close();
				}
			}catch(Exception e ){
				System.out.println("0|");
				System.out.println(e.getStackTrace());
				return;
			}
			
			try{ 				
				File arquivoProt = new File(DIR_XML_PROT);
				if (arquivoProt.exists()){				
					FileReader reader2 = new FileReader(arquivoProt, StandardCharsets.UTF_8);
					BufferedReader leitor2 = new BufferedReader(reader2);
					while ((linha = leitor2.readLine()) != null) {							
						xmlProt = xmlProt + linha;
					}
					leitor2.close();
					reader2.close();
				}
			}catch(Exception e ){
				// A read failure prints 0| and stops the run, so no incomplete file is written.
				System.out.println("0|");
				System.out.println(e.getStackTrace());
				return;
			}
				
			
			
			// Any position above zero counts, which holds when the signed text starts with a tag
			// before the versao attribute.
			if (xmlSig.indexOf("versao=\"2.00\"")>0){
				isVersao2 = true;
			}
			
			// N selects the normal file name and wrapper; every other SITUACAO value takes the
			// cancellation branch.
			if( SITUACAO.equals("N") ){
				
				nomArquivo = "-nfe_vis.xml";
				
				if (isVersao2){
					xmlVis = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">"+
					xmlSig.trim() + xmlProt.trim()+
					"\n</nfeProc>";
				}
				else{
					xmlVis = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" "+
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.portalfiscal.inf.br/nfe "+
					"procNFe_v1.00.xsd\" versao=\"1.10\">"+
					xmlSig.trim() + xmlProt.trim()+
					"\n</nfeProc>";
				}
			}
			else {
				
				nomArquivo = "-nfe_vis_canc.xml";
				
				if (isVersao2){
					// Version 2 cancellations place the two texts one after the other under the
					// XML declaration, with no nfeProc wrapper.
					xmlVis = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					xmlSig.trim() + xmlProt.trim();
				}
				else{
					
					xmlVis = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" "+
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.portalfiscal.inf.br/nfe "+
					"procNFe_v1.00.xsd\" versao=\"1.10\">"+
					xmlSig.trim() + xmlProt.trim()+
					"\n</nfeProc>";
				}
			}
			
			try{ 
				File arquivo = new File(DIRETORIO + CHAVE_ACESSO + nomArquivo);
				// Deleting first and then opening in append mode means each run writes a fresh
				// file.
				if(arquivo.exists()) { arquivo.delete(); }
				FileWriter x = new FileWriter( arquivo, StandardCharsets.UTF_8, true );			
				x.write( xmlVis + "\n");
				x.close();
				System.out.println("1|");
				System.out.println("XML vis gerado com sucesso.|");
			} catch (IOException e ){
				System.out.println("0|");
				System.out.println(e.getStackTrace()+"|");
			}

		}
	}
