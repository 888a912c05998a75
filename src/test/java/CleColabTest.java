/*
 * CLE documents, the COLAB exchange and the balance-sheet call against the stand-in, on documents
 * that the tests write, each command run as its own java process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoCTBBALANCOPATRIMONIAL;

public class CleColabTest {

	/**
	 * Commands take their arguments as "NAME;value" pairs, so the token is kept here already in
	 * that form.
	 */
	static final String T = "USERTOKEN;" + Comandos.TOKEN;
	static final String CNPJ = "66777888000199";
	static String ent;
	static File dir;

	@BeforeClass
	public static void prepararEntidade() throws Exception {
		// The service is started only once per JVM, however many test classes call this.
		Comandos.iniciarServico();
		// ent holds the whole "ID_ENT;<id>" argument and not the bare ID.
		ent = "ID_ENT;" + Comandos.entidade(CNPJ, "121212", "MG");
		dir = Files.createTempDirectory("cle").toFile();
		// gerar returns the PFX, the certificate and the key, so index 0 is the PFX file that the
		// command loads with the same password.
		Comandos.rodar("funcaoCFGCERTIFICATEPFX", T, ent, "CERTIFICATE;" + Certificados.gerar("COLAB LTDA", "senha4")[0], "PASSWORD;senha4");
	}

	/**
	 * Every document goes into the one temp folder made for this class, so a repeated name
	 * overwrites the earlier file.
	 */
	static File documento(String nome, String conteudo) throws Exception {
		File f = new File(dir, nome);
		Files.write(f.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String ler(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void configCleIsStoredAndReadBack() throws Exception {
		assertEquals("1|\nCONFIGURA\ufffd\ufffdO EFETUADA COM SUCESSO|\n1|\n1.01|\n", Comandos.rodar("funcaoCONFIGCLE", T, ent, "NAMBIENTECLE;1", "CVERSAOCLE;1.01"));
		// The second call passes the text "null" for both values and expects the same reply, so
		// the ambient 1 and version 1.01 stored by the first call are still reported.
		assertEquals("1|\nCONFIGURA\ufffd\ufffdO EFETUADA COM SUCESSO|\n1|\n1.01|\n", Comandos.rodar("funcaoCONFIGCLE", T, ent, "NAMBIENTECLE;null", "CVERSAOCLE;null"));
	}

	@Test
	public void schemaCleChecksTheDocument() throws Exception {
		assertEquals("Documento L1 valido: Livro|\n", Comandos.rodar("funcaoSCHEMACLE", T, ent, "ID;L1", "XML;" + documento("l1.xml", "<Livro><Tipo>Diario</Tipo></Livro>")));
		// Only the prefix is checked, because the parser's message follows it.
		assertTrue(Comandos.rodar("funcaoSCHEMACLE", T, ent, "ID;L2", "XML;" + documento("l2.xml", "<Livro><Tipo>")).startsWith("XML mal formado: "));
		// This reply has no trailing newline, unlike the valid case.
		assertEquals("Documento CLE sem conteudo: elemento Livro vazio|", Comandos.rodar("funcaoSCHEMACLE", T, ent, "ID;L3", "XML;" + documento("l3.xml", "<Livro/>")));
	}

	@Test
	public void sentCleDocumentsComeBackByIdAndRange() throws Exception {
		for (String id : new String[] {"D1", "D2", "D3"}) {
			// Each accepted send prints back just its own ID.
			assertEquals(id + "|\n", Comandos.rodar("funcaoREMESSACLE", T, ent, "ID;" + id, "XML;" + documento(id + ".xml", "<Livro><Nome>" + id + "</Nome></Livro>")));
		}
		File saida = Files.createTempDirectory("clevis").toFile();
		String porId = Comandos.rodar("funcaoRETORNACLE", T, ent, "XML;" + saida + "/", "ID1;D1", "ID2;D3");
		// The pattern needs the status 1, a 1 or 2, a 34-digit field, then D1's description and
		// status lines. (?s) lets the final .* run across newlines, so D3 may appear anywhere
		// after.
		assertTrue(porId, porId.matches("1\\|\n[12]\\|\n\\d{34}\\|\nDocumento Livro\\|\nD1\\|\n100 - Documento registrado\\|\n2 - Documento recebido\\|\n1\\|\n(?s).*D3\\|.*"));
		assertEquals("<Livro><Nome>D1</Nome></Livro>\n", ler(new File(saida, "D1-cle_vis.xml")));
		String faixa = Comandos.rodar("funcaoRETORNAFAIXACLE", T, ent, "ID_INI;D2", "ID_FIN;D3", "XML;" + saida + "/");
		// The range D2 to D3 must list both ends and leave D1 out.
		assertTrue(faixa.contains("D2|") && faixa.contains("D3|") && !faixa.contains("D1|"));
		assertTrue(new File(saida, "D2-cle_vis.xml").exists());
	}

	@Test
	public void cleFileOutsideTheFolderIsRefused() throws Exception {
		// The ID contains "../", so the test checks that the ID is echoed but that no file is
		// written into the parent of the output folder.
		Comandos.rodar("funcaoREMESSACLE", T, ent, "ID;../fora", "XML;" + documento("fora.xml", "<Livro><Nome>x</Nome></Livro>"));
		File saida = Files.createTempDirectory("clepasta").toFile();
		assertTrue(Comandos.rodar("funcaoRETORNACLE", T, ent, "XML;" + saida + "/", "ID1;../fora").contains("../fora|"));
		assertFalse(new File(saida.getParentFile(), "fora-cle_vis.xml").exists());
	}

	@Test
	public void colabDocumentsAreSignedAndMonitored() throws Exception {
		File n1 = NotasTeste.escrever(dir, "colab1", CNPJ, 7001, "2", false);
		File n2 = NotasTeste.escrever(dir, "colab2", CNPJ, 7002, "2", false);
		// The second pair is not an NF-e, so only XC1 is expected back.
		assertEquals("XC1|\n", Comandos.rodar("funcaoREMESSATOTVSCOLAB", T, ent, "ID1;XC1", "XML1;" + n1, "ID2;XC9", "XML2;" + documento("x9.xml", "<Outro/>")));
		assertEquals("XC2|\n", Comandos.rodar("funcaoREMESSADOCSCOLAB", T, ent, "ID;x", "ID1;XC2", "XML1;" + n2, "ID2;XC8", "XML2;" + documento("x8.xml", "<a/>")));
		File saida = Files.createTempDirectory("colab").toFile();
		String[] filtro = {T, ent, "CNPJDESTINICIAL;55666777000188", "CNPJDESTFINAL;55666777000188", "DATADE;" + Comandos.DESDE, "DATAATE;" + Comandos.ATE, "FLAGCOLAB;0",
				"XML;" + saida + "/"};
		assertEquals("N|\n" + CNPJ + "|\nXC1|\nDocumento recebido e assinado|\n1|\n100|\nN|\n" + CNPJ + "|\nXC2|\nDocumento recebido e assinado|\n1|\n100|\n",
				Comandos.rodar("funcaoMONITORTOTVSCOLAB", filtro));
		String proc = ler(new File(saida, "XC1-nfe_proc_vis.xml"));
		assertTrue(proc, proc.startsWith("<nfeProc") && proc.contains("<SignatureValue>"));
		// A second query with the same filter returns nothing, so each document is expected to be
		// reported only once.
		assertEquals("", Comandos.rodar("funcaoMONITORTOTVSCOLAB", filtro));
	}

	@Test
	public void balanceSheetPublicCall() throws Exception {
		// substring(7) drops the "ID_ENT;" prefix, which is seven characters, leaving the bare ID.
		String r = new metodoCTBBALANCOPATRIMONIAL().getCTBBALANCOPATRIMONIAL(Comandos.TOKEN, ent.substring(7));
		assertEquals(CNPJ, new ReadXML().getXMLOutput(r, "DEMONSTRATIVO", "CNPJ"));
		assertEquals("", new ReadXML().getXMLOutput(r, "DEMONSTRATIVO", "DEMONSTRACAO"));
		// An ID that was never registered gives a SOAP fault whose faultstring names it.
		r = new metodoCTBBALANCOPATRIMONIAL().getCTBBALANCOPATRIMONIAL(Comandos.TOKEN, "999999");
		assertEquals("Entidade 999999 nao cadastrada", new ReadXML().getXMLOutput(r, "SOAP-ENV:Fault", "faultstring"));
	}
}
