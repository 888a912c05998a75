/*
 * Prints the size in bytes of the single file path argument; File.length reports 0 for a missing
 * path.
 */
import java.io.File;

public class tamanho_arquivo {

	public static void main(String[] args) {
		
        int arguments = args.length;

		// A wrong argument count exits with status 0.
		if ( args.length != 1 ) {
						
			System.out.println("Numero incorreto de parametros ( "+arguments+" ) de 1 argumento");
			
			System.exit(0);						
			
		} else {
		    
		    String caminho = args[0]; 
		    
			java.io.File f = new java.io.File(caminho);
            
			System.out.println(f.length());
			
		}
			
	}

}
