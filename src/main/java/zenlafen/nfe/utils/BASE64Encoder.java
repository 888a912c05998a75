/*
 * Base64 encoder with the calls the commands make of the old sun.misc coder, handed on to
 * java.util.Base64's MIME coder, which breaks lines at 76 characters as that one did.
 */
package zenlafen.nfe.utils;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] dados)
	{
		return Base64.getMimeEncoder().encodeToString(dados);
	}

	// Like encode, with a line break after the last line
	public String encodeBuffer(byte[] dados)
	{
		return encode(dados) + "\r\n";
	}
}
