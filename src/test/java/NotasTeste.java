/*
 * Test helper: writes NF-e notes with a right or wrong access key, one line each, for the
 * sending and return commands.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NotasTeste {

	/** The access key of a note of this issuer and number, with its check digit. */
	static String chave(String cnpj, int numero) {
		String base = "35" + Comandos.HOJE.format(java.time.format.DateTimeFormatter.ofPattern("yyMM")) + cnpj + "55" + "001" + String.format("%09d", numero) + "1" + String.format("%08d", numero * 7);
		return base + StandInNotas.digito(base);
	}

	/** Writes the note into dir as ID.xml; tpAmb and the key's check digit may be spoiled. */
	static File escrever(File dir, String id, String cnpj, int numero, String tpAmb, boolean digitoErrado) throws Exception {
		String chave = chave(cnpj, numero);
		if (digitoErrado) {
			chave = chave.substring(0, 43) + ((chave.charAt(43) - '0' + 1) % 10);
		}
		String xml = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"3.10\" Id=\"NFe" + chave + "\"><ide><cUF>35</cUF>"
				+ "<cNF>" + String.format("%08d", numero * 7) + "</cNF><natOp>Venda</natOp><mod>55</mod><serie>1</serie><nNF>" + numero
				+ "</nNF><dhEmi>" + Comandos.HOJE + "T10:00:00-03:00</dhEmi><tpEmis>1</tpEmis><cDV>" + chave.charAt(43) + "</cDV><tpAmb>" + tpAmb
				+ "</tpAmb></ide><emit><CNPJ>" + cnpj + "</CNPJ><xNome>Emitente</xNome></emit><dest><CNPJ>55666777000188</CNPJ>"
				+ "<xNome>Cliente</xNome></dest><total><ICMSTot><vNF>100.00</vNF></ICMSTot></total></infNFe></NFe>";
		File f = new File(dir, id + ".xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
