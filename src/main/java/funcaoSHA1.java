/*
 * Prints the SHA-1 digest of the first argument's bytes, in the platform charset, as 40 lowercase
 * hex digits.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class funcaoSHA1 
{

	public static void main(String[] args)
	{
		MessageDigest md;
		byte newHash[];
		StringBuffer newHashStringBuffer;
		
		try 
		{
			md = MessageDigest.getInstance("SHA1");
			md.update(args[0].getBytes());
			newHash = md.digest();
			newHashStringBuffer = new StringBuffer();
			for (int i = 0; i < newHash.length; i++) 
 		    {
				// Masking with 0xFF maps a signed byte to 0..255, so -1 prints ff and 10 is padded
				// from a to 0a.
				String append = Integer.toHexString(0xFF & newHash[i]);
				if (append.length() == 1)
				    append = "0" + append;
			    newHashStringBuffer.append(append); 
 		    }
 		    System.out.println(newHashStringBuffer.toString()); 
		}
		catch (NoSuchAlgorithmException e) 
		{e.printStackTrace();}

	}
}
