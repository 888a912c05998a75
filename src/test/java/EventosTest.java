/*
 * NF-e cancellation, consultation, service status and event commands against the stand-in, on
 * notes that the tests send and have authorised first, each command run as its own java process.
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
import zenlafen.nfe.utils.metodoMONITORWF;

public class EventosTest {

	/**
	 * Passed first to nearly every command, as a "NAME;value" argument.
	 */
	static final String T = "USERTOKEN;" + Comandos.TOKEN;
	static final String CNPJ = "44555666000177";
	static String ent;
	static File dir;

	@BeforeClass
	public static void prepararEntidade() throws Exception {
		Comandos.iniciarServico();
		ent = "ID_ENT;" + Comandos.entidade(CNPJ, "666666", "SP");
		dir = Files.createTempDirectory("eventos").toFile();
		File[] cert = Certificados.gerar("EMITENTE EVENTOS LTDA", "senha2");
		// Registers a PFX certificate for the entity so that notes can be sent and events signed.
		Comandos.rodar("funcaoCFGCERTIFICATEPFX", T, ent, "CERTIFICATE;" + cert[0], "PASSWORD;senha2");
	}

	/** Sends notes n of series s as IDs s00000000n; the ones in producao go for the wrong environment. */
	static void enviar(int serie, int quantas, int... producao) throws Exception {
		// Arguments start with the token and the entity, followed by an ID and an XML pair for
		// each note, numbered from 1.
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(T, ent));
		for (int n = 1; n <= quantas; n++) {
			final int nota = n;
			// A note listed in producao is written with "1" instead of "2", matching the
			// 1-Producao and 2-Homologacao codes that the commands report.
			boolean errada = java.util.Arrays.stream(producao).anyMatch(x -> x == nota);
			// The note number is serie * 1000 + n, so series 2 note 3 becomes 2003, which keeps
			// the keys of different series distinct.
			File f = NotasTeste.escrever(dir, id(serie, n), CNPJ, serie * 1000 + n, errada ? "1" : "2", false);
			args.add("ID" + n + ";" + id(serie, n));
			args.add("XML" + n + ";" + f);
		}
		// The output is not checked here; tests inspect the results through monitor and
		// consultation commands.
		Comandos.rodar("funcaoREMESSA", args.toArray(new String[0]));
	}

	static String id(int serie, int n) {
		// Three digits of series plus nine of number, for example id(2, 3) is "002000000003".
		return String.format("%03d%09d", serie, n);
	}

	static String chave(int serie, int n) {
		// Uses the same serie * 1000 + n number as enviar, so the key matches the note that was
		// sent.
		return NotasTeste.chave(CNPJ, serie * 1000 + n);
	}

	static String monitor(int serie, int de, int ate) throws Exception {
		return Comandos.rodar("funcaoMONITORFAIXA", T, ent, "IDINICIAL;" + id(serie, de), "IDFINAL;" + id(serie, ate));
	}

	@Test
	public void cancellingShowsInStatusAndMonitor() throws Exception {
		enviar(1, 2, 2);
		// Note 2 was sent for the wrong environment, and cancelling it returns "0|".
		assertEquals("0|", Comandos.rodar("funcaoCANCELANOTA", T, ent, "ID;" + id(1, 2), "XML;Id=NFe" + chave(1, 2)));
		// The justification holds & and accented letters under an ISO-8859-1 default charset; the
		// cancellation file checked below must contain them escaped and intact.
		assertEquals(id(1, 1) + "|", Comandos.rodarCom(new String[] {"-Dfile.encoding=ISO-8859-1"}, "funcaoCANCELANOTAS", T, ent,
				"ID;" + id(1, 1), "XML;Id=NFe" + chave(1, 1), "XJUST;Pedido cancelado pelo cliente & devolução"));
		// Cancelling a note that is already cancelled returns "0|" again.
		assertEquals("0|", Comandos.rodar("funcaoCANCELANOTA", T, ent, "ID;" + id(1, 1), "XML;Id=NFe" + chave(1, 1)));
		assertTrue(monitor(1, 1, 1).contains("CODRETNFE: 101|\nMSGRETNFE: Cancelamento de NF-e homologado|"));
		File saida = Files.createTempDirectory("canc").toFile();
		String status = Comandos.rodar("funcaoRETORNANFESTATUS", T, ent, "IDINICIAL;" + id(1, 1), "IDFINAL;" + id(1, 1), "FLAG;0", "XML;" + saida + "/");
		// Status lines are the id, two protocol lines each followed by text, a 0, and the access
		// key.
		assertTrue(status, status.matches(id(1, 1) + "\\|\n" + Comandos.PROTOCOLO + " [^|]*\\|\n" + Comandos.PROTOCOLO + " [^|]*\\|\n0\\|\n" + chave(1, 1) + "\\|\n"));
		String canc = new String(Files.readAllBytes(new File(saida, id(1, 1) + "-nfe_vis_canc.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(canc, canc.contains("<procCancNFe") && canc.contains("<xJust>Pedido cancelado pelo cliente &amp; devolução</xJust>")
				&& canc.contains("<SignatureValue>") && canc.contains("<cStat>101</cStat>"));
		// The range also includes note 2, which was never cancelled, and no cancellation file is
		// written for it.
		Comandos.rodar("funcaoRETORNANFESTATUS", T, ent, "IDINICIAL;" + id(1, 1), "IDFINAL;" + id(1, 2), "FLAG;0", "XML;" + saida + "/");
		assertFalse(new File(saida, id(1, 2) + "-nfe_vis_canc.xml").exists());
	}

	@Test
	public void cancelaFaixaCancelsOnlyItsRange() throws Exception {
		enviar(2, 3);
		assertEquals(id(2, 1) + "|\n", Comandos.rodar("funcaoCANCELAFAIXA", T, ent, "IDINICIAL;" + id(2, 1), "IDFINAL;" + id(2, 2)));
		// The monitor output is split on each "NFE|\n" marker into one block per note; notes 1 and
		// 2 in the range are cancelled (101), and note 3 is still authorised (100).
		String[] blocos = monitor(2, 1, 3).split("NFE\\|\n");
		assertTrue(blocos[0].contains("CODRETNFE: 101|") && blocos[1].contains("CODRETNFE: 101|") && blocos[2].contains("CODRETNFE: 100|"));
	}

	@Test
	public void consultationByAccessKey() throws Exception {
		enviar(3, 1);
		String c = Comandos.rodar("funcaoCONSULTACHAVENFE", T, ent, "NFECONSULTAPROTOCOLOID;" + chave(3, 1));
		// Fields are status, code 100, id, message, protocol, a date value, version 3.10, and a
		// 28-character base64 digest ending in '='.
		assertTrue(c, c.matches("2\\|\n100\\|\n" + id(3, 1) + "\\|\nAutorizado o uso da NF-e\\|\n" + Comandos.PROTOCOLO + "\\|\n" + Comandos.DIA_DO_MES + "\\|\n3\\.10\\|\n[A-Za-z0-9+/]{27}=\\|"));
		String dt = Comandos.rodar("funcaoCONSULTADTCHAVENFE", T, ent, "NFECONSULTAPROTOCOLOID;" + chave(3, 1));
		assertTrue(dt, dt.matches("(?s)2\\|\n100\\|\n" + id(3, 1) + "\\|\n.*\\|\n\\d\\d:\\d\\d:\\d\\d\\|\n3\\.10\\|\n.*"));
		// Note 9 of series 3 was never sent, so the answer is 217 with an empty id.
		String nenhuma = Comandos.rodar("funcaoCONSULTACHAVENFE", T, ent, "NFECONSULTAPROTOCOLOID;" + chave(3, 9));
		assertTrue(nenhuma.startsWith("2|\n217|\n|\nRejeicao: NF-e nao consta na base de dados da SEFAZ|"));
	}

	@Test
	public void contributorByUfAndDocument() throws Exception {
		assertEquals(CNPJ + "|\n|\n666666|\nEmpresa Exemplo " + CNPJ + "|\n1-Habilitado|\nSP|\n",
				Comandos.rodar("funcaoCONSULTACONTRIBUIENTE", T, ent, "UF;SP", "CNPJ;" + CNPJ, "CPF;null", "IE;null"));
		// The same CNPJ asked in RJ gives no output at all.
		assertEquals("", Comandos.rodar("funcaoCONSULTACONTRIBUIENTE", T, ent, "UF;RJ", "CNPJ;" + CNPJ, "CPF;null", "IE;null"));
	}

	@Test
	public void serviceStatusFollowsTheModality() throws Exception {
		// A second entity under the same CNPJ in PR starts in normal modality, separate from ent.
		String outra = "ID_ENT;" + Comandos.entidade(CNPJ, "888888", "PR");
		assertEquals("normal|\n", Comandos.rodar("funcaoMONITORSEFAZ", T, outra));
		assertEquals("normal|\n", Comandos.rodar("funcaoMONITORSEFAZMODELO", T, outra));
		String ex = Comandos.rodar("funcaoMONITORSEFAZEX", T, outra);
		assertTrue(ex, ex.startsWith("LOG AUDITORIA: |\nUF ORIGEM: PR|\nUF RESPOSTA: PR|\nAMBIENTE: 2-Homologacao|\nCODIGO STATUS: 107|"));
		// Modality 6 switches this entity to contingency, after which status code 108 replaces
		// 107.
		Comandos.rodar("funcaoCFGMODALIDADE", T, outra, "MODALIDADE;6", "MODELO;55");
		assertEquals("contingencia|\n108|\n", Comandos.rodar("funcaoMONITORSEFAZMODELO", T, outra));
		assertTrue(Comandos.rodar("funcaoMONITORSEFAZ", T, outra).startsWith("contingencia|\nAmbiente 2-Homologacao UF PR Status 108"));
		// Called in-process, not as a separate java process; it returns XML whose
		// MONITORWFRESPONSE/MONITORWFRESULT text carries the same status line.
		String wf = new metodoMONITORWF().getMONITORWF(Comandos.TOKEN, outra.substring(7));
		assertTrue(wf, new ReadXML().getXMLOutput(wf, "MONITORWFRESPONSE", "MONITORWFRESULT").startsWith("Ambiente 2-Homologacao UF PR Status 108"));
	}

	@Test
	public void monitorSefazExLogsTheLots() throws Exception {
		enviar(4, 2);
		String ex = Comandos.rodar("funcaoMONITORSEFAZEX", T, ent);
		// Each lot is logged with a 15-digit receipt, a time with a -03:00 offset, its note count
		// and its duration.
		assertTrue(ex, ex.matches("(?s)LOG AUDITORIA: .*Lote \\d+ recibo \\d{15} em [^:]+:\\d\\d:\\d\\d-03:00: 2 nota\\(s\\), \\d+ ms; \\|\n.*TEMPO MEDIO SEFAZ: \\d+\\|.*"));
	}

	/**
	 * The event Id is "ID" + type + key + two-digit sequence, for example "ID110110" + key + "01".
	 */
	static String evento(String tp, String chave, int seq, String det) {
		return "<evento versao=\"1.00\"><infEvento Id=\"ID" + tp + chave + String.format("%02d", seq) + "\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>"
				+ CNPJ + "</CNPJ><chNFe>" + chave + "</chNFe><dhEvento>" + Comandos.HOJE + "T10:00:00-03:00</dhEvento><tpEvento>" + tp + "</tpEvento><nSeqEvento>"
				+ seq + "</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\">" + det + "</detEvento></infEvento></evento>";
	}

	/**
	 * Writes the events into an envEvento file in dir and sends it, returning the command's
	 * output.
	 */
	static String lote(String... eventos) throws Exception {
		File f = File.createTempFile("lote", ".xml", dir);
		Files.write(f.toPath(), ("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote>" + String.join("", eventos)
				+ "</envEvento>").getBytes(StandardCharsets.UTF_8));
		return Comandos.rodar("funcaoNFEREMESSAEVENTO", T, ent, "XML_LOTE;" + f);
	}

	@Test
	public void correctionLettersAreCheckedRegisteredAndReturned() throws Exception {
		enviar(5, 1);
		String cce = "<descEvento>Carta de Correcao</descEvento><xCorrecao>Endereco do destinatario corrigido</xCorrecao>";
		String k = chave(5, 1);
		// Three events: a valid one, an exact duplicate with the same type, key and sequence, and
		// one for note 8, which was never sent.
		String resposta = lote(evento("110110", k, 1, cce), evento("110110", k, 1, cce), evento("110110", chave(5, 8), 1, cce));
		String[] linhas = resposta.split("\n");
		assertTrue(resposta, linhas[0].equals("1|") && linhas[1].matches("LOTE \\d+\\|"));
		assertEquals("ID110110" + k + "01 - 135 - Evento registrado e vinculado a NF-e|", linhas[2]);
		assertEquals("ID110110" + k + "01 - 573 - Rejeicao: Duplicidade de Evento|", linhas[3]);
		assertEquals("ID110110" + chave(5, 8) + "01 - 494 - Rejeicao: Chave de Acesso inexistente para a entidade|", linhas[4]);
		String lote = linhas[1].replaceAll("\\D", "");
		String monitor = Comandos.rodar("funcaoNFEMONITORLOTEEVENTO", T, ent, "LOTE_INICIAL;" + lote, "LOTE_FINAL;" + lote);
		assertTrue(monitor, monitor.startsWith("1|\n" + lote + "|\nID110110" + k + "01|\n" + k + "|\n110110|\n1|\n135|\n"));
		// Counts the record headers for the lot: every event, including the rejected ones, has its
		// own record.
		assertEquals(3, monitor.split("1\\|\n" + lote + "\\|\n").length - 1);
		File saida = Files.createTempDirectory("cce").toFile();
		String ret = Comandos.rodar("funcaoNFERETORNAEVENTO", T, ent, "ID_EVENTO;ID110110" + k + "01", "EVENCHVNFE;" + k, "DIR_XML;" + saida + "/");
		assertTrue(ret, ret.startsWith("1|\nID110110" + k + "01|\n" + k + "|\n110110|\n1|\n" + lote + "|\n" + Comandos.PROTOCOLO.substring(0, 5)));
		String sig = new String(Files.readAllBytes(new File(saida, "ID110110" + k + "01cce_vis.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(sig, sig.startsWith("<procEventoNFe") && sig.contains("<SignatureValue>") && sig.contains("<cStat>135</cStat>"));
		// With one letter registered, the next sequence returned for the key is 2.
		assertEquals("1|\n2|\n", Comandos.rodar("funcaoNFERETORNASEQEVENTO", T, ent, "CHVNFE;" + k));
	}

	@Test
	public void cancellationByEventNeedsTheProtocolAndCancelsTheNote() throws Exception {
		enviar(6, 1);
		String k = chave(6, 1);
		// The protocol is the fifth "|\n"-separated field of the consultation output.
		String protocolo = Comandos.rodar("funcaoCONSULTACHAVENFE", T, ent, "NFECONSULTAPROTOCOLOID;" + k).split("\\|\n")[4];
		String just = "<xJust>Venda desfeita pelo cliente</xJust>";
		// An nProt that does not match the note's protocol is rejected with 222; the retry uses
		// sequence 2.
		assertTrue(lote(evento("110111", k, 1, "<nProt>999</nProt>" + just)).contains(" - 222 - "));
		assertTrue(lote(evento("110111", k, 2, "<nProt>" + protocolo + "</nProt>" + just)).contains(" - 135 - "));
		assertTrue(monitor(6, 1, 1).contains("CODRETNFE: 101|"));
		// A correction letter after the note has been cancelled is refused with 580.
		assertTrue(lote(evento("110110", k, 1, "<xCorrecao>Correcao depois do cancelamento</xCorrecao>")).contains(" - 580 - "));
	}
}
