/*
 * NF-e validation, sending, monitoring and return commands against the stand-in, on notes that
 * the tests write, each command run as its own java process.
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
import zenlafen.nfe.utils.metodoEXCLUINOTA;
import zenlafen.nfe.utils.metodoRETORNANOTA;
import zenlafen.nfe.utils.metodoVALIDANFE;

public class NotasNfeTest {

	/**
	 * Every command takes its arguments as NAME;value strings, so T is the USERTOKEN argument
	 * built from Comandos.TOKEN and is passed first to each command.
	 */
	static final String T = "USERTOKEN;" + Comandos.TOKEN;
	static final String CNPJ = "22333444000155";
	/**
	 * idEnt, ent and dir are set once in prepararEntidade and shared by all tests. Notes stay
	 * authorised across tests, so each test uses its own series or note numbers; reusing another
	 * test's IDs would meet the "ja autorizada" refusal checked in
	 * authorisedIdAndEntityWithoutCertificateAreRefused.
	 */
	static String idEnt;
	static String ent;
	static File dir;

	@BeforeClass
	public static void prepararEntidade() throws Exception {
		// The service must be started before any entity is registered or any command is run.
		Comandos.iniciarServico();
		idEnt = Comandos.entidade(CNPJ, "444444", "SP");
		ent = "ID_ENT;" + idEnt;
		// Every test writes its notes and error files into this one folder, so file names must not
		// repeat between tests.
		dir = Files.createTempDirectory("notas").toFile();
		File[] cert = Certificados.gerar("EMITENTE NOTAS LTDA", "senha1");
		// The certificate has to be configured here. funcaoREMESSA refuses an entity without one,
		// as the second half of authorisedIdAndEntityWithoutCertificateAreRefused shows.
		Comandos.rodar("funcaoCFGCERTIFICATEPFX", T, ent, "CERTIFICATE;" + cert[0], "PASSWORD;senha1");
	}

	/** Writes and sends notes first..last of series s (IDs s00000000n), the last one for production. */
	static String enviar(int serie, int primeira, int ultima, boolean ultimaProducao) throws Exception {
		// n is the note number, while i numbers the ID/XML argument pairs from 1. For example,
		// enviar(1, 2, 3, ...) sends ID1 for note 2 and ID2 for note 3.
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(T, ent));
		for (int n = primeira, i = 1; n <= ultima; n++, i++) {
			String id = id(serie, n);
			// The note number is serie * 1000 + n, so series 3, note 1 is number 3001, which is
			// why returnCommandsPrintProtocolsAndWriteNfeProc expects chave(CNPJ, 3001). tpAmb is
			// "1" only for the last note and only when ultimaProducao is set; every other note
			// gets "2".
			NotasTeste.escrever(dir, id, CNPJ, serie * 1000 + n, ultimaProducao && n == ultima ? "1" : "2", false);
			args.add("ID" + i + ";" + id);
			args.add("XML" + i + ";" + new File(dir, id + ".xml"));
		}
		return Comandos.rodar("funcaoREMESSA", args.toArray(new String[0]));
	}

	static String id(int serie, int n) {
		// Three digits of series and nine of number, zero-padded: id(1, 2) gives "001000000002".
		return String.format("%03d%09d", serie, n);
	}

	static String ler(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void schemaPassesGoodNoteAndExplainsWrongCheckDigit() throws Exception {
		String bom = "NFe" + NotasTeste.chave(CNPJ, 91);
		String ruim = "NFe" + NotasTeste.chave(CNPJ, 92);
		NotasTeste.escrever(dir, bom, CNPJ, 91, "2", false);
		NotasTeste.escrever(dir, ruim, CNPJ, 92, "2", true);
		// Each note's reply is its ID followed by 1 when it passes the schema check and 0 when it
		// fails. DIR_ERRO names the folder that receives the _err.txt and _err.html files.
		String saida = Comandos.rodar("funcaoSCHEMA", T, ent, "DIR_ERRO;" + dir, "ID1;" + bom, "XML1;" + new File(dir, bom + ".xml"), "ID2;"
				+ ruim, "XML2;" + new File(dir, ruim + ".xml"));
		assertEquals(bom + "|\n1|\n" + ruim + "|\n0|\n", saida);
		// Only the passing note gets a _retorno.txt, and it has no _err.txt.
		assertTrue(ler(new File(dir, bom + "_retorno.txt")).startsWith("<NFe xmlns"));
		assertFalse(new File(dir, bom + "_err.txt").exists());
		assertTrue(ler(new File(dir, ruim + "_err.txt")).startsWith("Digito verificador da chave de acesso invalido: "));
		String html = ler(new File(dir, ruim + "_err.html"));
		assertTrue(html, html.contains("<b>Resumo do erro: </b>Digito verificador da chave de acesso invalido")
				&& html.contains("modulo 11"));
	}

	@Test
	public void brokenXmlIsRejectedWithCatalogueHint() throws Exception {
		String id = "NFe" + NotasTeste.chave(CNPJ, 93);
		File f = new File(dir, id + ".xml");
		// The XML is cut off after the opening tags, so it is not well formed and fails before any
		// key check.
		Files.write(f.toPath(), "<NFe><infNFe>".getBytes(StandardCharsets.UTF_8));
		assertEquals(id + "|\n0|\n", Comandos.rodar("funcaoSCHEMA", T, ent, "DIR_ERRO;" + dir, "ID1;" + id, "XML1;" + f));
		assertTrue(ler(new File(dir, id + "_err.html")).contains("<b>Resumo do erro: </b>XML mal formado"));
	}

	@Test
	public void validaNfePublicCall() throws Exception {
		File f = NotasTeste.escrever(dir, "valida", CNPJ, 94, "2", false);
		String resposta = new metodoVALIDANFE().getVALIDANFE(Comandos.TOKEN, idEnt, "valida", ler(f));
		assertEquals("valida", new ReadXML().getXMLOutput(resposta, "NFES4", "ID"));
		// An empty MENSAGEM is how the direct call reports a valid note. A different root element
		// fills MENSAGEM instead.
		assertEquals("", new ReadXML().getXMLOutput(resposta, "NFES4", "MENSAGEM"));
		resposta = new metodoVALIDANFE().getVALIDANFE(Comandos.TOKEN, idEnt, "valida", "<Outra/>");
		assertTrue(new ReadXML().getXMLOutput(resposta, "NFES4", "MENSAGEM").startsWith("Elemento raiz invalido"));
	}

	@Test
	public void remessaAuthorisesAndMonitorShowsEachNoteInRange() throws Exception {
		assertEquals(id(1, 1) + "|\n" + id(1, 2) + "|\n" + id(1, 3) + "|\n", enviar(1, 1, 3, true));
		// The range starts at note 2, so note 1 must be missing from the output.
		String monitor = Comandos.rodar("funcaoMONITORFAIXA", T, ent, "IDINICIAL;" + id(1, 2), "IDFINAL;" + id(1, 3));
		assertFalse(monitor.contains(id(1, 1)));
		// Splitting on the NFE| separator leaves one block per note in the range, here two.
		String[] blocos = monitor.split("NFE\\|\n");
		assertEquals(2, blocos.length);
		// Note 2 was sent with tpAmb 2, gets a protocol and code 100. Note 3, the production note,
		// gets an empty protocol and code 252.
		assertTrue(blocos[0], blocos[0].startsWith("ID: " + id(1, 2) + "|\nPROTOCOLO: " + Comandos.PROTOCOLO.substring(0, 5)) && blocos[0].contains("CODRETNFE: 100|"));
		assertTrue(blocos[1], blocos[1].startsWith("ID: " + id(1, 3) + "|\nPROTOCOLO: |") && blocos[1].contains("CODRETNFE: 252|"));
		// (?s) lets . match across the newlines of the multi-line output.
		assertTrue(Comandos.rodar("funcaoMONITORTEMPO", T, ent, "INTERVALO;60").matches("(?s).*: 3 nota\\(s\\) em \\d+ ms\\|.*lote\\(s\\) nos ultimos 60 minuto\\(s\\).*"));
	}

	@Test
	public void authorisedIdAndEntityWithoutCertificateAreRefused() throws Exception {
		enviar(2, 1, 1, false);
		// The repeated send answers 0| followed by the refusal. replaceAll strips the 15-digit
		// protocol and its trailing | so the rest of the text can be compared exactly.
		assertEquals("0|\nNota " + id(2, 1) + " ja autorizada com o protocolo ", enviar(2, 1, 1, false).replaceAll("\\d{15}\\|$", ""));
		// This is a new CNPJ registered without a certificate, so REMESSA is refused at entity
		// level.
		String semCert = Comandos.entidade("33444555000166", "555555", "SP");
		File f = NotasTeste.escrever(dir, "sem", "33444555000166", 1, "2", false);
		assertEquals("0|\nEntidade " + semCert + " sem certificado digital configurado|",
				Comandos.rodar("funcaoREMESSA", T, "ID_ENT;" + semCert, "ID1;sem", "XML1;" + f));
	}

	@Test
	public void returnCommandsPrintProtocolsAndWriteNfeProc() throws Exception {
		enviar(3, 1, 2, true);
		String faixa = Comandos.rodar("funcaoRETORNAFAIXA", T, ent, "IDINICIAL;" + id(3, 1), "IDFINAL;" + id(3, 2), "DIASPARAEXCLUSAO;0");
		// Note 1 was sent with tpAmb 2 and is printed with its protocol, day of month and time.
		// Note 2, sent for production, shows 0 in both of those lines.
		assertTrue(faixa, faixa.matches(id(3, 1) + "\\|\n" + Comandos.PROTOCOLO + " " + Comandos.DIA_DO_MES + " \\d\\d:\\d\\d:\\d\\d\\|\n0\\|\n" + id(3, 2) + "\\|\n0\\|\n0\\|\n"));
		String nx = Comandos.rodar("funcaoRETORNANOTASNX", T, ent, "ID;" + id(3, 1), "DIASPARAEXCLUSAO;0");
		assertTrue(nx, nx.matches(id(3, 1) + "\\|\n" + Comandos.PROTOCOLO + "\\|\n0\\|\n"));
		File saida = Files.createTempDirectory("proc").toFile();
		// The XML argument is a path prefix, not a folder. The file written is that prefix
		// followed by the ID and -nfe_vis.xml.
		String status = Comandos.rodar("funcaoRETORNANFESTATUS", T, ent, "IDINICIAL;" + id(3, 1), "IDFINAL;" + id(3, 1), "FLAG;0",
				"XML;" + saida + "/");
		assertTrue(status, status.endsWith("0|\n0|\n" + NotasTeste.chave(CNPJ, 3001) + "|\n"));
		String proc = ler(new File(saida, id(3, 1) + "-nfe_vis.xml"));
		assertTrue(proc, proc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\"><NFe"));
		assertTrue(proc.contains("<SignatureValue>") && proc.contains("<Reference URI=\"#NFe" + NotasTeste.chave(CNPJ, 3001) + "\">"));
		assertTrue(proc.contains("<cStat>100</cStat>") && proc.trim().endsWith("</protNFe></nfeProc>"));
	}

	@Test
	public void flagFilterReturnsOnlyNotesNotYetReturned() throws Exception {
		enviar(4, 1, 2, false);
		File saida = Files.createTempDirectory("flag").toFile();
		// Returning note 1 with FLAG;0 marks it as already returned, so the flag filter below
		// leaves it out.
		Comandos.rodar("funcaoRETORNANFESTATUS", T, ent, "IDINICIAL;" + id(4, 1), "IDFINAL;" + id(4, 1), "FLAG;0", "XML;" + saida + "/");
		// filtro[6] is the DATAATE entry, replaced further down. The "/f" prefix makes the file
		// f<ID>-nfe_vis.xml.
		String[] filtro = {T, ent, "IDINICIAL;" + id(4, 1), "IDFINAL;" + id(4, 2), "DIASPARAEXCLUSAO;0", "DATADE;" + Comandos.DESDE, "DATAATE;" + Comandos.ATE,
				"CNPJDESTINICIAL;55666777000188", "CNPJDESTFINAL;55666777000188", "FLAG;0", "XML;" + saida + "/f"};
		String flag = Comandos.rodar("funcaoFLAGRETXMLAUTFX", filtro);
		assertTrue(flag, flag.startsWith(id(4, 2) + "|\n" + Comandos.PROTOCOLO.substring(0, 5)) && !flag.contains(id(4, 1)));
		assertTrue(ler(new File(saida, "f" + id(4, 2) + "-nfe_vis.xml")).contains("<nfeProc"));
		// An end date of yesterday excludes the notes sent today, so nothing is returned.
		filtro[6] = "DATAATE;" + Comandos.data(Comandos.HOJE.minusDays(1));
		assertEquals("", Comandos.rodar("funcaoFLAGRETXMLAUTFX", filtro));
	}

	@Test
	public void retornaNotaAndExcluiNotaPublicCalls() throws Exception {
		enviar(5, 1, 2, true);
		String todas = new metodoRETORNANOTA().getRETORNANOTA(Comandos.TOKEN, idEnt);
		assertTrue(todas.contains("<ID>" + id(5, 1) + "</ID>") && todas.contains("<ID>" + id(5, 2) + "</ID>"));
		ReadXML leitor = new ReadXML();
		// Note 2 was sent for production and not authorised, so it can be deleted, and the reply
		// echoes its ID.
		assertEquals(id(5, 2), leitor.getXMLOutput(new metodoEXCLUINOTA().getEXCLUINOTA(Comandos.TOKEN, idEnt, id(5, 2)), "ID", "STRING"));
		assertFalse(new metodoRETORNANOTA().getRETORNANOTA(Comandos.TOKEN, idEnt).contains("<ID>" + id(5, 2) + "</ID>"));
		// Note 1 is authorised, so deleting it gives a SOAP fault instead of an ID.
		assertEquals("Nota " + id(5, 1) + " autorizada nao pode ser excluida",
				leitor.getXMLOutput(new metodoEXCLUINOTA().getEXCLUINOTA(Comandos.TOKEN, idEnt, id(5, 1)), "SOAP-ENV:Fault", "faultstring"));
	}

	@Test
	public void idCleanFreesOnlyNotesNotAuthorised() throws Exception {
		enviar(6, 1, 2, true);
		// TYPE;2 frees each listed ID. The authorised note is kept, the unauthorised production
		// note is freed, and 999 matches no note.
		assertEquals(id(6, 1) + "|\nID nao liberado: nota autorizada|\n" + id(6, 2) + "|\nID liberado|\n999|\nID nao encontrado|\n",
				Comandos.rodar("funcaoNFEIDCLEAN", T, ent, "TYPE;2", "NFE_ID1;" + id(6, 1), "NFE_ID2;" + id(6, 2), "NFE_ID3;999"));
	}

	@Test
	public void statisticsCountNotesByStatus() throws Exception {
		// Same CNPJ but a different IE, so this is a separate entity. Its statistics count only
		// notes a and b, not those of the shared entity.
		String outra = Comandos.entidade(CNPJ, "777777", "SP");
		Comandos.rodar("funcaoCFGCERTIFICATEPFX", T, "ID_ENT;" + outra, "CERTIFICATE;" + Certificados.gerar("X", "segredo")[0], "PASSWORD;segredo");
		// Note b has a spoiled check digit, which accounts for the one REJEITADAS below.
		Comandos.rodar("funcaoREMESSA", T, "ID_ENT;" + outra, "ID1;a", "XML1;" + NotasTeste.escrever(dir, "a", CNPJ, 8001, "2", false),
				"ID2;b", "XML2;" + NotasTeste.escrever(dir, "b", CNPJ, 8002, "2", true));
		String est = Comandos.rodar("funcaoESTATISTICA", T, "ID_ENT;" + outra, "DATAINICIAL;" + Comandos.DESDE, "DATAFINAL;" + Comandos.ATE);
		assertTrue(est, est.startsWith("TOTAL: 2|\nAUTORIZADAS: 1|\nCANCELADAS: 0|\nREJEITADAS: 1|\nSTATUS: 100 - Autorizado o uso da NF-e|\nQUANTIDADE: 1|\n"));
		// A 2020 date range contains none of today's notes, so TOTAL is 0.
		assertTrue(Comandos.rodar("funcaoESTATISTICA", T, "ID_ENT;" + outra, "DATAINICIAL;20200101", "DATAFINAL;20201231").startsWith("TOTAL: 0|"));
	}
}
