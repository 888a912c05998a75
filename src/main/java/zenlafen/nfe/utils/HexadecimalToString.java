/*
 * Converts a hex string to text: call setConteudoHex, then converterHextToString, then read
 * getConteudoString. A null input or a non-hex pair throws during conversion.
 */
package zenlafen.nfe.utils;

public class HexadecimalToString {

	private String conteudoHex;
	private String conteudoString;

	public void converterHextToString()
	{

		// Each pair of hex digits becomes one char with a code from 0 to 255, so 4142 yields codes
		// 65 and 66. An odd trailing digit is dropped because the loop stops at length-1.
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		// convert hex to string
		for( int i=0; i<conteudoHex.length()-1; i+=2 ){

			// grab the hex in pairs
			String output = conteudoHex.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert char to string
			sb.append((char)decimal);
			// debug purposes 
			temp.append(decimal);
		}

		this.setConteudoString(sb.toString());
	}

	public String getConteudoHex() {
		return conteudoHex;
	}

	public void setConteudoHex(String conteudoHex) {
		this.conteudoHex = conteudoHex;
	}

	public void setConteudoString(String conteudoString) {
		this.conteudoString = conteudoString;
	}

	public String getConteudoString() {
		return conteudoString;
	}



}
