/*
 * Prints the help text read from the stream that erroSchema supplies.
 */
import java.io.InputStream;
import java.util.Scanner;

import zenlafen.nfe.utils.erroSchema;

public class funcaoGETHELP {

	
	public static void main(String[] args) {
		
		
		String versao_tss = "";
	
		String newLine = System.getProperty("line.separator");
		
		erroSchema erroMatriz = new erroSchema();
		InputStream in = erroMatriz.arquivoHelp();
		
		Scanner scan = new Scanner(in);
		String line = "";
				
		
		// Each line gets the platform separator, and println adds one more at the end.
		while (scan.hasNextLine()){
			line = line + scan.nextLine() + newLine;
		}
		
		System.out.println(line);
}
}
