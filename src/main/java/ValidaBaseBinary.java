/*
 * Decodes a fixed Base64 literal and prints its bytes read as UTF-8, as a quick check of the
 * decoder.
 */
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.UnsupportedEncodingException;

public class ValidaBaseBinary{
	
	public static void main(String args[]) throws UnsupportedEncodingException{		
		String xml = "SWQ9IjQzMDgxMjAwOTQwOTU2MDAwMTczNTUwMDIwMDAxMDA0MTUwMDIxMDA0MTU1Ig==";
		byte[] xmlbyte = Base64.decode(xml);	
		String strAux = new String(xmlbyte, "UTF-8");	
		System.out.println (strAux);
		
	}

}
