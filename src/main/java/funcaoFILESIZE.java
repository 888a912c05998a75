/*
 * Prints the byte length of the single path argument, else nothing.
 */
import java.io.File;

public class funcaoFILESIZE {

	public static void main(String[] args) {
		if (args.length == 1) {
			File arquivo = new File(args[0]);
			System.out.println(arquivo.length());
		}
	}
}
