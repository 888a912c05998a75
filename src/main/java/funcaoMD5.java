/*
 * Prints 1| and the MD5 hash of its single argument in hex, or 0| with a message when the argument
 * count is wrong or the algorithm is missing.
 */
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * Metodo que Codificar em MD5
 * 
 */

public class funcaoMD5 {

	public static void main(String args[])
	{
		String textoMD5;
		String textoNormal = "";

		if (args.length != 1)
		{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( " + args.length + " ) de 1 parametros " + "funcaoMD5" + "|");
			System.exit(0);
		}

		try
		{
			textoNormal = args[0];

			MessageDigest md = MessageDigest.getInstance("MD5"); //Escolha do "MessageDigest" para MD5
			BigInteger hash = new BigInteger(1, md.digest(textoNormal.getBytes()));
			// Signum 1 keeps the value non-negative, and %032x keeps its leading zeros, so the hex
			// always has 32 digits.
			textoMD5 = String.format("%032x", hash);

			System.out.println("1|");
			System.out.println(textoMD5 + "|");
		} catch (NoSuchAlgorithmException e)
		{
			System.out.println("0|");
			System.out.println("ERRO NA EXECUCAO DO METODO|");
			e.printStackTrace();
		}
	}

}
