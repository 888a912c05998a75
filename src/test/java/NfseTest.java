/*
 * Service-note (NFS-e) commands against the stand-in, on RPS files that the tests write, each
 * command run as its own java process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class NfseTest {

	/**
	 * Passed first to nearly every command, as a "NAME;value" argument.
	 */
	static final String T = "USERTOKEN;" + Comandos.TOKEN;
	static final String CNPJ = "55666777000188";
	/**
	 * Passed as is to the commands that take a city code.
	 */
	static final String MUN = "CODMUN;4106902";
	static String ent;
	static File dir;

	@BeforeClass
	public static void configurarMunicipio() throws Exception {
		Comandos.iniciarServico();
		ent = "ID_ENT;" + Comandos.entidade(CNPJ, "999999", "PR");
		dir = Files.createTempDirectory("rps").toFile();
		// Configures the city for environment 2 and ABRASF version 2.03 before any test runs.
		assertEquals("1|\nSUCESSO - Municipio 4106902 ambiente 2-Homologacao modelo ABRASF versao 2.03 lote maximo 50|\n", configurar("2", "2.03"));
		File[] cert = Certificados.gerar("PRESTADOR LTDA", "senha3");
		// The trailing Validade and Uso lines are removed so that the comparison does not depend
		// on the generated certificate's dates.
		assertEquals("1|\nCertificado - Ok|\nPassword - Ok|\nEmpresa: PRESTADOR LTDA|\n", Comandos.rodar("funcaoCFGNFSECERTPFX", T, ent,
				"CERTIFICATE;" + cert[0], "PASSWORD;senha3", "USO;1").replaceAll("Validade: [^|]*\\|\nUso: 1\\|$", ""));
	}

	static String configurar(String ambiente, String versao) throws Exception {
		// Only the environment and the version change between calls; the literal null is sent for
		// the credential fields.
		return Comandos.rodar("funcaoCFGAMBNFSE001", T, ent, "AMBIENTENFSE;" + ambiente, "MODNFSE;ABRASF", "VERSAONFSE;" + versao, MUN,
				"CODSIAFI;7535", "USO;1", "MAXLOTE;50", "CNPJAUT;null", "ENVSINC;1", "LOGIN;null", "PASS;null", "AUTORIZACAO;null",
				"CHAVEAUTENTICACAO;null");
	}

	/** Writes an RPS; a wrong provider CNPJ or an empty description spoils it. */
	static File rps(String id, String prestador, String discriminacao) throws Exception {
		File f = new File(dir, id + ".xml");
		// Numero takes the digits of the id, for example "R101" gives 101; the description is
		// inserted unescaped, so "&amp;" stays an escaped ampersand in the XML.
		Files.write(f.toPath(), ("<Rps><InfRps Id=\"" + id + "\"><IdentificacaoRps><Numero>" + id.replaceAll("\\D", "") + "</Numero><Serie>A</Serie>"
				+ "</IdentificacaoRps><Servico><Valores><ValorServicos>150.00</ValorServicos></Valores><Discriminacao>" + discriminacao
				+ "</Discriminacao><CodigoMunicipio>4106902</CodigoMunicipio></Servico><Prestador><Cnpj>" + prestador + "</Cnpj></Prestador>"
				+ "</InfRps></Rps>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String enviar(String... ids) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(T, ent));
		for (int i = 0; i < ids.length; i++) {
			// Ids ending in 9 get a different provider CNPJ, which is rejected with E46 in the
			// monitor.
			File f = rps(ids[i], ids[i].endsWith("9") ? "11111111000191" : CNPJ, "Consultoria &amp; Manutenção");
			// Four arguments are sent per note, each numbered from 1.
			args.addAll(java.util.Arrays.asList("ID" + (i + 1) + ";" + ids[i], "XML" + (i + 1) + ";" + f, "CODMUN" + (i + 1) + ";4106902",
					"NFSECANCELADA" + (i + 1) + ";N"));
		}
		return Comandos.rodar("funcaoREMESSANFSE001", args.toArray(new String[0]));
	}

	@Test
	public void settingsVersionAndReadiness() throws Exception {
		// Sending null keeps the stored environment and version, so the same success line comes
		// back.
		assertEquals("1|\nSUCESSO - Municipio 4106902 ambiente 2-Homologacao modelo ABRASF versao 2.03 lote maximo 50|\n", configurar("null", "null"));
		assertEquals("1|\n2.03|\n", Comandos.rodar("funcaoVERSAONFSE001", T, MUN));
		// A city without settings reports version 0.
		assertEquals("1|\n0|\n", Comandos.rodar("funcaoVERSAONFSE001", T, "CODMUN;1100015"));
		assertTrue(Comandos.rodar("funcaoCFGREADYX", T, ent, MUN).startsWith("1|\nEntidade " + ent.substring(7) + " pronta"));
		assertEquals("0|\nMunicipio 1100015 nao configurado para a entidade " + ent.substring(7) + "|\n",
				Comandos.rodar("funcaoCFGREADYX", T, ent, "CODMUN;1100015"));
	}

	@Test
	public void schemaChecksWriteFilesBesideEachRps() throws Exception {
		File bom = rps("S1", CNPJ, "Consultoria");
		File ruim = rps("S2", CNPJ, "");
		// Each id is followed by 1 for a valid RPS or 0 for an invalid one; an empty description
		// makes S2 invalid.
		assertEquals("S1|\n1|\nS2|\n0|\n", Comandos.rodar("funcaoSCHEMAX", T, ent, MUN, "ID1;S1", "XML1;" + bom, "ID2;S2", "XML2;" + ruim));
		assertEquals("S2|\n0|\n", Comandos.rodar("funcaoSCHEMANSE", T, ent, "ID1;S2", "XML1;" + ruim));
		File falta = new File(dir, "nao-existe.xml");
		// An XML path that does not exist also yields 0 for that id.
		assertEquals("S1|\n1|\nS3|\n0|\n", Comandos.rodar("funcaoSCHEMAX", T, ent, MUN, "ID1;S1", "XML1;" + bom, "ID2;S3", "XML2;" + falta));
		assertEquals("S3|\n0|\n", Comandos.rodar("funcaoSCHEMANSE", T, ent, "ID1;S3", "XML1;" + falta));
		File maiusculo = new File(dir, "S5.XML");
		Files.copy(rps("S5", CNPJ, "Consultoria").toPath(), maiusculo.toPath());
		// The file has an uppercase .XML extension and still gets S5_retorno.txt beside it.
		assertEquals("S5|\n1|\n", Comandos.rodar("funcaoSCHEMAX", T, ent, MUN, "ID1;S5", "XML1;" + maiusculo));
		assertTrue(new File(dir, "S5_retorno.txt").exists());
		assertTrue(new String(Files.readAllBytes(new File(dir, "S1_retorno.txt").toPath())).startsWith("<Rps>"));
		// The error file starts with the message, then a blank line, then the RPS itself.
		assertTrue(new String(Files.readAllBytes(new File(dir, "S2_err.txt").toPath())).startsWith("Elemento obrigatorio ausente: Discriminacao\n\n<Rps>"));
	}

	@Test
	public void sendingMonitoringAndReturn() throws Exception {
		// Every id is echoed, including R109, which the monitor later shows as rejected.
		assertEquals("R101|\nR102|\nR109|\n", enviar("R101", "R102", "R109"));
		String faixa = Comandos.rodar("funcaoMONITORFXNSE", T, ent, "IDINICIAL;R102", "IDFINAL;R109");
		String[] blocos = faixa.split("NFE\\|\n");
		// The range R102 to R109 leaves out R101, so only two blocks come back.
		assertEquals(2, blocos.length);
		// The protocol has 15 digits, and NUMNSE is the current year followed by 11 digits.
		assertTrue(blocos[0], blocos[0].matches("(?s)ID: R102\\|\nPROTOCOLO: \\d{15}\\|\nNUMNSE: " + Comandos.HOJE.getYear() + "\\d{11}\\|\n.*CODRETNSE: 100\\|.*"));
		assertTrue(blocos[1], blocos[1].contains("CODRETNSE: E46|\nMSGRETNSE: CNPJ do prestador nao corresponde a entidade|"));
		// TIPOMONITOR 2 selects by date range, so R101 appears too; the rejected R109 has an empty
		// protocol and an empty number.
		String x = Comandos.rodar("funcaoMONITORX", T, ent, "TIPOMONITOR;2", "IDINICIAL;null", "IDFINAL;null", "DATADE;" + Comandos.DESDE, "DATAATE;" + Comandos.ATE,
				"HORADE;null", "HORAATE;null", "TEMPO;null");
		assertTrue(x, x.contains("ID: R101|") && x.contains("ID: R109|\nPROTOCOLO: |\nNUMNSE: |\nCODMUN: 4106902|\nCODIGO: E46|"));
		String r = Comandos.rodar("funcaoRETORNANFSE", T, ent, "ID;R101", "DIASPARAEXCLUSAO;0");
		// Fields are id, protocol, note number, and an empty last field while the note is not
		// cancelled.
		assertTrue(r, r.matches("R101\\|\n\\d{15}\\|\n" + Comandos.HOJE.getYear() + "\\d{11}\\|\n\\|\n"));
		File saida = new File(dir, "R101-nfse.xml");
		Comandos.rodar("funcaoRETORNANFSERVICOS", T, ent, "ID;R101", "DIASPARAEXCLUSAO;0", "XML;" + saida);
		// Decoding as ISO-8859-1 and still finding ç and ã intact shows that the file stores them
		// as single ISO-8859-1 bytes.
		String nota = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(nota, nota.contains("<CompNfse><Nfse><InfNfse><Numero>" + Comandos.HOJE.getYear()) && nota.contains("<ProtocoloNfse><Protocolo>"));
		assertTrue(nota, nota.contains("<Discriminacao>Consultoria &amp; Manutenção</Discriminacao>"));
	}

	@Test(timeout = 60000)
	public void aNoteTooLargeForARequestIsReportedAndNotSent() throws Exception {
		// The description alone is 393000 characters; the output flags G102 as too large while
		// still listing G101.
		File grande = rps("G102", CNPJ, "x".repeat(393000));
		String saida = Comandos.rodar("funcaoREMESSANFSE001", T, ent, "ID1;G101", "XML1;" + rps("G101", CNPJ, "Consultoria"), "CODMUN1;4106902",
				"NFSECANCELADA1;N", "ID2;G102", "XML2;" + grande, "CODMUN2;4106902", "NFSECANCELADA2;N");
		assertTrue(saida, saida.contains("G101|\n") && saida.contains("G102# NOTA COM TAMANHO MAIOR QUE 500KB"));
	}

	@Test
	public void cancellingKnownAndUnknownIds() throws Exception {
		enviar("C201");
		assertEquals("C201|\n", Comandos.rodar("funcaoCANCELANFSE001", T, ent, "CODMUN1;4106902", "ID1;C201", "NFSECANCELADA1;S", "XML1;" + rps("C201", CNPJ, "x")));
		// An unknown id returns a bare "0" with no pipe.
		assertEquals("0", Comandos.rodar("funcaoCANCELANFSE001", T, ent, "CODMUN1;4106902", "ID1;C299", "NFSECANCELADA1;S", "XML1;" + rps("C299", CNPJ, "x")));
		// After cancellation, the last field holds the day and time instead of being empty.
		assertTrue(Comandos.rodar("funcaoRETORNANFSE", T, ent, "ID;C201", "DIASPARAEXCLUSAO;0").matches("(?s).*\\|\n" + Comandos.DIA_DO_MES + " \\d\\d:\\d\\d:\\d\\d\\|\n"));
		// After cancellation, the fourth field is a 15-digit value instead of empty.
		assertTrue(Comandos.rodar("funcaoRETORNANFSERVICOS", T, ent, "ID;C201", "DIASPARAEXCLUSAO;0", "XML;" + new File(dir, "C201-nfse.xml")).matches("C201\\|\n\\d{15}\\|\n" + Comandos.HOJE.getYear() + "\\d{11}\\|\n\\d{15}\\|\n"));
	}

	@Test
	public void cityWithoutSettingsIsRefused() throws Exception {
		File f = rps("M1", CNPJ, "Consultoria");
		// A note for a city with no settings for this entity is refused, with no trailing newline.
		assertEquals("0|\nMunicipio 1100015 nao configurado para a entidade " + ent.substring(7) + "|",
				Comandos.rodar("funcaoREMESSANFSE001", T, ent, "ID1;M1", "XML1;" + f, "CODMUN1;1100015", "NFSECANCELADA1;N"));
	}
}
