/*
 * Rewrites a file in place so its markup sits on one line. getCorrigeArquivos reads every byte,
 * and if a < appears anywhere it strips all CR and LF characters and runs of two to six spaces,
 * then overwrites the same path. Files without < are left untouched. Read or write errors are
 * printed rather than thrown.
 */
package zenlafen.nfe.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CorrigeArquivo {

	String saida = "";

	public String getCorrigeArquivos(String caminho_arquivo){

		BufferedInputStream in;
		BufferedOutputStream out;

		ByteArrayOutputStream baos;


		try{

			// --- recuperando o conteudo do arquivo a importar ---
			in = new BufferedInputStream(new java.io.FileInputStream(new File(caminho_arquivo)));	
			baos = new ByteArrayOutputStream();

			int x;
			while ((x = in.read()) != -1)
				baos.write(x);

			in.close();   

			// Bytes are decoded here, and later re-encoded, with the platform default charset.
			String fileContent = new String(baos.toByteArray());

			int tag_inicio = fileContent.indexOf("<");

			if (tag_inicio!= -1)
			{

				fileContent = fileContent.replace("\n\r","");
				fileContent = fileContent.replace("\r\n","");
				fileContent = fileContent.replace("\n","");
				fileContent = fileContent.replace("\r","");
				// Longer runs go first. Eight spaces lose six, and the remaining two vanish in the
				// last step, while seven spaces leave one behind.
				fileContent = fileContent.replace("      ","");
				fileContent = fileContent.replace("     ","");			   
				fileContent = fileContent.replace("    ","");
				fileContent = fileContent.replace("   ","");
				fileContent = fileContent.replace("  ","");

				// --- gravando o conteudo corrigido no mesmo arquivo ---
				out = new BufferedOutputStream(new java.io.FileOutputStream(new File(caminho_arquivo)));

				out.write(fileContent.getBytes());
				out.flush();
				out.close();			   

			} else
				System.out.println("Arquivo fora de padr\ufffdo.");		        		 	
		}
		catch(FileNotFoundException fnfe){
			System.out.println("Erro: O arquivo "+caminho_arquivo+" n\ufffdo foi encontrado.");
		}
		catch(IOException ioe){
			System.out.println("Erro: Falhou ao ler/gravar o arquivo "+caminho_arquivo+".");
		}
		catch (Exception e)
		{
			System.out.println("Erro desconhecido: "+e);		   
		}

		// Returns the saida field, which nothing in this class changes from its initial empty
		// string.
		return saida;
	}

}
