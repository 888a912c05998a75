/*
 * Generates a PDF report from a key=value configuration file and can place an existing PDF at the
 * same path in front of it. main reads the configuration into parametros and linhas, removes stale
 * temporary files, keeps a copy of any existing output when concatenar is sim, runs GerarPDFNFE,
 * then merges the kept copy with the new file. The exit code reports the outcome: 0 on success, 4
 * when the configuration file is missing or unreadable, 5 when the first copy or the merge fails, 9
 * when a copy cannot close its streams.
 */
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class danfePDF {
	private Hashtable parametros = new Hashtable();
	/**
	 * Accepted config lines in file order, normalised to key=value; entries whose value is (null)
	 * are left out.
	 */
	private Vector linhas = new Vector();
	/**
	 * Set from the concatenar setting and cleared again when there is no existing file at caminho
	 * to merge with.
	 */
	private static boolean concatenar = false;
	
	public static void main(String[] args) {
		System.out.println("Versao danfePDF 3.0 PM - 03/09/2025");
		System.out.println("Versao Java "+System.getProperty("java.version"));
		System.out.println("Versao "+Document.getVersion());		
		System.out.println("Use: java danfePDF caminho_do_arquivo_de_configuracao");
		danfePDF danfe = new danfePDF();
		if (args.length==0){
			System.out.println("Não encontrei na linha de comando do java danfePDF o parâmetro com o caminho do arquivo de configuração para a geração do pdf.");
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 4");
			Runtime.getRuntime().exit(4);
		}
		else {
			File configuracao = new File(args[0]);
			if (configuracao.canRead()){
				System.out.println("Lendo o arquivo de configuracao do local "+args[0]);
				danfe.readConfig(args[0],danfe.parametros);
				System.out.println("O relatorio pdf será gerado em "+danfe.getParameter("caminho"));
			}
			else{
				System.out.println("Não encontrei na linha de comando do java danfePDF o parâmetro com o caminho do arquivo de configuração para a geração do pdf.");
				System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 4");
				Runtime.getRuntime().exit(4);
			}
		}
		
		if ("sim".equalsIgnoreCase(danfe.getParameter("concatenar")))
			concatenar = true;
		
		boolean success = false;
		
		File d = new File(danfe.getParameter("caminho")+".temp.pdf");
		// delete returns false when the file is absent, so the message only appears for a leftover
		// file.
		success = d.delete();
		if (success){
			System.out.println("*** O Arquivo "+danfe.getParameter("caminho")+".temp.pdf apagado com sucesso.");
		}
		
		File d1 = new File(danfe.getParameter("caminho")+".temp1.pdf");
		success = d1.delete();
		if (success){
			System.out.println("*** O Arquivo "+danfe.getParameter("caminho")+".temp1.pdf apagado com sucesso.");
		}		
		
		if (concatenar) {
			File f = new File(danfe.getParameter("caminho"));	
			if ( f.isFile() ){
				// The existing report at caminho is kept as .temp.pdf so its pages can be merged
				// in after the new report is generated.
				if (!danfe.copyFile(danfe.getParameter("caminho"),danfe.getParameter("caminho")+".temp.pdf"))
				{
					System.out.println("Erro na cópia do arquivo "+danfe.getParameter("caminho")+
							" para o arquivo temporario "+
							danfe.getParameter("temporario")+"/"+danfe.getParameter("caminho")+
							".temp.pdf");
					System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 5");
					Runtime.getRuntime().exit(5);
				}
			}
			else {
				concatenar = false;	
			}
		}
			
		// The generator receives both the parsed table and the line list; processaPDF runs before
		// finalizaPDF.
		GerarPDFNFE pdf = new GerarPDFNFE(danfe.parametros, danfe.linhas);
		pdf.processaPDF(danfe.linhas);
		pdf.finalizaPDF();
		String [] argumentos = {"","",""};
		argumentos[0] = danfe.getParameter("caminho");
		argumentos[1] = danfe.getParameter("caminho")+".temp.pdf";
		argumentos[2] = danfe.getParameter("caminho")+".temp1.pdf";
		
		if (concatenar) {
			File f = new File(argumentos[0]);
			if (f.length() > 0 ){
				if (f.isFile()) {
				try {
			      // The freshly generated caminho is copied to .temp1.pdf so caminho itself can be
			      // overwritten by the merge.
			      success = danfe.copyFile(argumentos[0],argumentos[2]);
			      PdfReader reader1 = null,reader2=null;
			      PdfCopyFields copy = null;
			       try {
			    	   reader1 = new PdfReader(argumentos[1]);
			    	   reader2 = new PdfReader(argumentos[2]);
			    	   copy = new PdfCopyFields(new FileOutputStream(argumentos[0]));
			       } catch (IOException e) {
			           e.printStackTrace();
			           throw e;
			       }
			            // Pages of the older report from .temp.pdf come first, followed by the new
			            // report from .temp1.pdf, all written back to caminho.
			            copy.addDocument(reader1);
			            copy.addDocument(reader2);
			       copy.close();
				} catch (DocumentException | IOException e) {
					// Both temporary copies are kept, so neither report is lost.
					e.printStackTrace();
					System.out.println("Erro na concatenação no arquivo "+danfe.getParameter("caminho")+"; os relatorios ficam em "+
							argumentos[1]+" e "+argumentos[2]);
					System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 5");
					Runtime.getRuntime().exit(5);
				}
				System.out.println("*** Concatenação no arquivo "+		
						danfe.getParameter("caminho")+" efetuada");
				// Temporary files are removed only when the copy to .temp1.pdf succeeded.
				if (success){
					File d2 = new File(danfe.getParameter("caminho")+".temp1.pdf");
					success = d2.delete();
					File d3 = new File(danfe.getParameter("caminho")+".temp.pdf");
					success = d3.delete();					
					System.out.println("*** O Arquivo "+argumentos[1]+" apagado com sucesso.");
					System.out.println("*** O Arquivo "+argumentos[2]+" apagado com sucesso.");
					}
				}
			}
		}		
	System.out.println("Danfe gerada com sucesso para o sistema operacional foi retorno o valor 0");
	Runtime.getRuntime().exit(0);
	}

	private String getParameter(String chave) {
		return (String)parametros.get(chave);
	}
	
	private void readConfig(String arquivo, Hashtable tabela){
		try{
			String linha;
			BufferedReader leitor = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo)));
			while((linha = leitor.readLine()) != null){
				int igual;
				linha = linha.trim();
				// After trimming, a line counts only if it is not a # or // comment and has an =
				// that is neither its first nor its last character; port = 80 gives key port and
				// value 80.
				if(linha.length() > 0 && (igual = linha.indexOf("=")) > 0 && igual < linha.length() - 1 && linha.charAt(0) != '#' && !linha.startsWith("//"))
					if(linha.substring(igual + 1).trim().equals("(null)")){
						tabela.put(linha.substring(0, igual).trim(), "");
					}else{
						tabela.put(linha.substring(0, igual).trim(), linha.substring(igual + 1).trim());
						linhas.addElement(linha.substring(0, igual).trim() + "=" + linha.substring(igual + 1).trim());
					}
				
			}
			leitor.close();
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	
	public Hashtable getDefaults(){
		return parametros;
	}

	public void setDefaults(Hashtable hashtable){
		parametros = hashtable;
	}

	public boolean renameFile(String inFile, String outFile) {
		File file = new File(inFile);
		File file2 = new File(outFile);
		boolean success = file.renameTo(file2);
		if (!success) return false;
		return true;
	}

	public boolean copyFile(String inFile, String outFile) {
		InputStream is = null;
		OutputStream os = null;
		boolean success = true;
		try
		{
			is = new FileInputStream(inFile);
			os = new FileOutputStream(outFile);
			// The whole file is read in one call into a buffer sized by available(), so a large
			// file needs matching heap; an OutOfMemoryError is caught and returned as false.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			os.write(buffer);
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
			return (!success);
		}
		catch (OutOfMemoryError ooe)
		{
			System.out.println(ooe.getMessage());
			return (!success);
		}
		finally
		{
			try
			{
				if (is != null) is.close();
				if (os != null) os.close();
			}
			catch (IOException ioe)
			{
				System.out.println(ioe.getMessage());
				System.out.println("Problema na tentativa de copiar o arquivo da Danfe para um local temporario! ");
				System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 9");
				// A failure while closing either stream ends the process with code 9 instead of
				// returning.
				Runtime.getRuntime().exit(9);
			}
		}

		return success;

	}
}
