/*
 * Decodes the Base64 first argument and prints its bytes as text, with no trailing newline.
 */
import java.io.IOException;

import zenlafen.nfe.utils.BASE64Decoder;

public class DecriptNfe{
	public static void main(java.lang.String[] args) throws IOException{
		String senha = args[0];
		BASE64Decoder dec = new BASE64Decoder();
		String decode=new String(dec.decodeBuffer(senha));
		System.out.print(decode);		
	}
}
