/*
 * Base64-encodes the bytes of the first argument and prints the encoded text without adding a
 * newline.
 */
import zenlafen.nfe.utils.BASE64Encoder;

public class EncriptNfe{
	public static void main(java.lang.String[] args){
		
		String senha = args[0];
		byte[] encodesenha = senha.getBytes();
		BASE64Encoder enc = new BASE64Encoder();
		String endSenha=enc.encodeBuffer(encodesenha);
		System.out.print(endSenha);
		
	}
}
