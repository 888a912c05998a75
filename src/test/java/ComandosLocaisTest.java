/*
 * The commands that need no web service, each run as its own java process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ComandosLocaisTest {

	@Test
	public void md5PrintsHashOfItsArgument() throws Exception {
		// Replies start with the status line "1|" before the hex digest.
		assertEquals("1|\n900150983cd24fb0d6963f7d28e17f72|\n", Comandos.rodar("funcaoMD5", "abc"));
		assertEquals("1|\n02e74f10e0327ad868d138f2b4fdd6f0|\n", Comandos.rodar("funcaoMD5", "27"));
	}

	@Test
	public void md5WithoutArgumentPrintsCountMessage() throws Exception {
		// With no argument the status is 0, and the message carries no trailing newline.
		assertEquals("0|\nNumero incorreto de parametros ( 0 ) de 1 parametros funcaoMD5|", Comandos.rodar("funcaoMD5"));
	}

	@Test
	public void sha1PrintsHexDigest() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d\n", Comandos.rodar("funcaoSHA1", "abc"));
	}

	@Test
	public void encriptAndDecriptRoundTrip() throws Exception {
		String codificado = Comandos.rodar("EncriptNfe", "senha secreta");
		// trim drops the newline the command prints, and the trimmed text is what the decrypt
		// command receives.
		assertEquals("c2VuaGEgc2VjcmV0YQ==", codificado.trim());
		assertEquals("senha secreta", Comandos.rodar("DecriptNfe", codificado.trim()));
	}

	@Test
	public void validaBaseBinaryDecodesItsLiteral() throws Exception {
		// The export opens an internal JDK XML package to classpath code, which the command needs
		// to run on current JDKs.
		String saida = Comandos.rodarCom(new String[] {"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED"},
				"ValidaBaseBinary");
		assertEquals("Id=\"43081200940956000173550020001004150021004155\"\n", saida);
	}

	@Test
	public void fileSizeCommandsPrintByteCount() throws Exception {
		File f = File.createTempFile("tamanho", ".txt");
		f.deleteOnExit();
		// 1234 zero bytes are written, so both size commands must print exactly that count.
		Files.write(f.toPath(), new byte[1234]);
		assertEquals("1234\n", Comandos.rodar("funcaoFILESIZE", f.getPath()));
		assertEquals("1234\n", Comandos.rodar("tamanho_arquivo", f.getPath()));
		assertEquals("Numero incorreto de parametros ( 0 ) de 1 argumento\n", Comandos.rodar("tamanho_arquivo"));
	}

	@Test
	public void versionAndHelpCommands() throws Exception {
		assertEquals("Execute: java funcaoGETVERSAO\n", Comandos.rodar("nfe_version"));
		String ajuda = Comandos.rodar("funcaoGETHELP");
		assertTrue(ajuda, ajuda.contains("funcaoREMESSA") && ajuda.contains("PROXY_NFE"));
	}

	@Test
	public void getVarPrintsProxyFromEnvironment() throws Exception {
		// rodarEm sets the child's PROXY_NFE from this process's own variable, so the two must
		// match.
		assertEquals(System.getenv("PROXY_NFE") + "\n", Comandos.rodar("zenlafen.nfe.utils.getVar"));
	}
}
