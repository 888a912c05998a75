/*
 * danfePDF and GeraXMLvis, the commands that work on files alone, each run as its own java
 * process on input that the tests write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class DanfeXmlVisTest {

	/**
	 * Writes the text as UTF-8 and returns the path as a string ready to use as a command
	 * argument.
	 */
	static String escrever(File f, String texto) throws Exception {
		Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void danfePdfDrawsEveryCommandAndConcatenates() throws Exception {
		File dir = Files.createTempDirectory("danfe").toFile();
		File logo = new File(dir, "logo.png");
		// A blank 20x10 PNG is enough for adicionaImagem to place.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", logo);
		File pdf = new File(dir, "danfe.pdf");
		// The configuration has key=value lines, and each easypdf line is one drawing command with
		// its arguments separated by ';'; concatenar=sim makes a later run append to the existing
		// PDF instead of replacing it.
		String cfg = escrever(new File(dir, "danfe.cfg"), "caminho=" + pdf + "\nconcatenar=sim\ndebug=false\nheight=790\nweight=560\n"
				+ "easypdf=criarNovaPagina()\neasypdf=adicionaGrade()\neasypdf=defineFonte(\"Helvetica-Bold\";9)\neasypdf=defineCor(\"azul\")\n"
				+ "easypdf=adicionaTexto(\"DANFE TESTE\";100;700;0)\neasypdf=defineCorRGB(10;120;30)\n"
				+ "easypdf=adicionaTextoVertical(\"VERTICAL\";30;400)\neasypdf=adicionaImagem(\"" + logo + "\";40;20;50;600)\n"
				+ "easypdf=codigobarras(650;50;35;35261211222333000181550010000000011000000077)\n"
				+ "easypdf=criarNovaPagina()\neasypdf=adicionaTexto(\"SEGUNDA PAGINA\";100;700)\n");
		assertTrue(Comandos.rodar("danfePDF", cfg).contains("Danfe gerada com sucesso"));
		assertEquals(0, Comandos.codigoSaida);
		PdfReader leitor = new PdfReader(pdf.getPath());
		assertEquals(2, leitor.getNumberOfPages());
		String pagina1 = new PdfTextExtractor(leitor).getTextFromPage(1);
		// The text from both the horizontal and the vertical text commands must be extractable
		// from page 1.
		assertTrue(pagina1, pagina1.contains("DANFE TESTE") && pagina1.contains("VERTICAL") && pagina1.contains("580"));
		// " Do" is the PDF content operator that paints an XObject, so its presence shows that the
		// image was drawn on page 1.
		assertTrue(new String(leitor.getPageContent(1), StandardCharsets.ISO_8859_1).contains(" Do"));
		leitor.close();
		// Same configuration again: the two new pages are appended after the existing two, giving
		// four, with the new first page at position 3.
		Comandos.rodar("danfePDF", cfg);
		leitor = new PdfReader(pdf.getPath());
		assertEquals(4, leitor.getNumberOfPages());
		assertTrue(new PdfTextExtractor(leitor).getTextFromPage(3).contains("DANFE TESTE"));
		assertTrue(new PdfTextExtractor(leitor).getTextFromPage(4).contains("SEGUNDA PAGINA"));
		leitor.close();
	}

	@Test
	public void danfePdfKeepsBothReportsWhenTheMergeFails() throws Exception {
		File dir = Files.createTempDirectory("danfe").toFile();
		File pdf = new File(dir, "danfe.pdf");
		// The first run has no concatenar line, so it simply writes a valid two-page-free
		// single-page PDF.
		String corpo = "caminho=" + pdf + "\ndebug=false\nheight=790\nweight=560\neasypdf=criarNovaPagina()\neasypdf=adicionaTexto(\"NOVA\";100;700)\n";
		Comandos.rodar("danfePDF", escrever(new File(dir, "sem.cfg"), corpo));
		assertEquals(0, Comandos.codigoSaida);
		// Replacing the PDF with plain text makes the following merge fail.
		escrever(pdf, "nao e um pdf");
		Comandos.rodar("danfePDF", escrever(new File(dir, "com.cfg"), corpo + "concatenar=sim\n"));
		// A failed merge exits with 5, and the previous file's bytes are kept as
		// danfe.pdf.temp.pdf.
		assertEquals(5, Comandos.codigoSaida);
		assertEquals("nao e um pdf", new String(Files.readAllBytes(new File(dir, "danfe.pdf.temp.pdf").toPath())));
	}

	@Test
	public void danfePdfWithoutConfigurationExits4() throws Exception {
		// A configuration path that does not exist gives exit code 4, and the message reports that
		// value.
		assertTrue(Comandos.rodar("danfePDF", "/nao/existe.cfg").contains("Para o sistema operacional foi retorno o valor 4"));
		assertEquals(4, Comandos.codigoSaida);
	}

	@Test
	public void geraXmlVisJoinsSignedNoteAndProtocol() throws Exception {
		File dir = Files.createTempDirectory("vis").toFile();
		String sig = escrever(new File(dir, "sig.xml"), "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">\n<infNFe versao=\"2.00\" Id=\"NFe1\"/></NFe>\n");
		String prot = escrever(new File(dir, "prot.xml"), "<protNFe versao=\"2.00\"><infProt><cStat>100</cStat></infProt></protNFe>\n");
		// args[1], args[3] and args[4] are replaced below to vary the signed file, the situation
		// and the directory; the output file name is CHAVE_ACESSO plus a suffix.
		String[] args = {"ID;1", "DIR_XML_SIG;" + sig, "DIR_XML_PROT;" + prot, "SITUACAO;N", "DIRETORIO;" + dir + "/", "CHAVE_ACESSO;3526"};
		assertEquals("1|\nXML vis gerado com sucesso.|\n", Comandos.rodar("GeraXMLvis", args));
		// The newlines inside the signed note are dropped, while the protocol's trailing newline
		// is kept before </nfeProc>.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">"
				+ "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"2.00\" Id=\"NFe1\"/></NFe><protNFe versao=\"2.00\">"
				+ "<infProt><cStat>100</cStat></infProt></protNFe>\n</nfeProc>\n", new String(Files.readAllBytes(new File(dir, "3526-nfe_vis.xml").toPath())));
		escrever(new File(dir, "sig.xml"), "<cancNFe versao=\"1.07\"><infCanc/></cancNFe>");
		// Situation C with a cancNFe writes the "_canc" file, wrapped in version 1.10.
		args[3] = "SITUACAO;C";
		assertEquals("1|\nXML vis gerado com sucesso.|\n", Comandos.rodar("GeraXMLvis", args));
		String canc = new String(Files.readAllBytes(new File(dir, "3526-nfe_vis_canc.xml").toPath()));
		assertTrue(canc, canc.contains("versao=\"1.10\"><cancNFe versao=\"1.07\"><infCanc/></cancNFe><protNFe"));
		args[4] = "DIRETORIO;" + dir + "/nao/existe/";
		// A target directory that does not exist fails with 0.
		assertTrue(Comandos.rodar("GeraXMLvis", args).startsWith("0|\n"));
		escrever(new File(dir, "sig.xml"), "<cancNFe versao=\"1.07\"><xJust>Emissão indevida</xJust></cancNFe>");
		args[4] = "DIRETORIO;" + dir + "/";
		// With an ISO-8859-1 default charset the accented justification must still reach the file
		// as UTF-8.
		Comandos.rodarCom(new String[] {"-Dfile.encoding=ISO-8859-1"}, "GeraXMLvis", args);
		canc = new String(Files.readAllBytes(new File(dir, "3526-nfe_vis_canc.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(canc, canc.contains("<xJust>Emissão indevida</xJust>"));
		// A directory given as the signed XML must fail without any "1|" appearing in the output.
		args[1] = "DIR_XML_SIG;" + dir;
		String saida = Comandos.rodar("GeraXMLvis", args);
		assertTrue(saida, saida.startsWith("0|\n") && !saida.contains("1|"));
	}
}
