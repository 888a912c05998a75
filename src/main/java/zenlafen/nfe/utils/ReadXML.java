/*
 * Reads one value out of a service reply: the text of the first element named child inside the
 * first element named parent. Names are compared as they stand in the reply, prefix included
 * ("SOAP-ENV:Fault"). Escaped markup comes back unescaped, and an absent element gives "".
 */
package zenlafen.nfe.utils;

public class ReadXML {

	public String getXMLOutput(String xml, String parent, String child)
	{
		if (xml == null) {return "";}
		int[] pai = elemento(xml, parent, 0, xml.length());
		if (pai == null) {return "";}
		int[] filho = elemento(xml, child, pai[0], pai[1]);
		if (filho == null) {return "";}
		return desescapar(xml.substring(filho[0], filho[1]));
	}

	// Start and end of the content of the first element named nome between inicio and fim
	private static int[] elemento(String xml, String nome, int inicio, int fim)
	{
		int pos = inicio;
		while ((pos = xml.indexOf("<" + nome, pos)) >= 0 && pos < fim) {
			int depois = pos + nome.length() + 1;
			char c = depois < xml.length() ? xml.charAt(depois) : '>';
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				int abre = xml.indexOf('>', depois);
				if (abre < 0) {return null;}
				if (xml.charAt(abre - 1) == '/') {return new int[] {abre + 1, abre + 1};}
				int fecha = fechamento(xml, nome, abre + 1);
				return fecha < 0 ? null : new int[] {abre + 1, fecha};
			}
			pos = depois;
		}
		return null;
	}

	// Position of the closing tag that matches an element opened before desde
	private static int fechamento(String xml, String nome, int desde)
	{
		int nivel = 1;
		int pos = desde;
		while (true) {
			int fecha = xml.indexOf("</" + nome + ">", pos);
			if (fecha < 0) {return -1;}
			int abre = xml.indexOf("<" + nome, pos);
			if (abre >= 0 && abre < fecha) {
				int tag = xml.indexOf('>', abre);
				char c = xml.charAt(abre + nome.length() + 1);
				if ((c == '>' || Character.isWhitespace(c)) && xml.charAt(tag - 1) != '/') {nivel++;}
				pos = tag + 1;
			} else {
				if (--nivel == 0) {return fecha;}
				pos = fecha + 1;
			}
		}
	}

	private static String desescapar(String texto)
	{
		if (texto.startsWith("<![CDATA[") && texto.endsWith("]]>")) {
			return texto.substring(9, texto.length() - 3);
		}
		return texto.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
