/*
 * Base64 decoder with the call the commands make of the old sun.misc coder, handed on to
 * java.util.Base64's MIME coder, which skips line breaks as that one did.
 */
package zenlafen.nfe.utils;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String texto) throws IOException
	{
		try {
			return Base64.getMimeDecoder().decode(texto);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
