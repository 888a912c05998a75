/*
 * Entity registration and configuration commands against the stand-in, each run as its own
 * java process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfiguracaoTest {

	/**
	 * Passed first to nearly every command; each argument is a "NAME;value" pair that the command
	 * is given as text.
	 */
	static final String T = "USERTOKEN;" + Comandos.TOKEN;
	/**
	 * Holds "ID_ENT;" followed by the six-digit id registered once in registrar, so tests use
	 * substring(7) to get the bare id, as the prefix is seven characters.
	 */
	static String ent;

	@BeforeClass
	public static void registrar() throws Exception {
		// The service has to be running before the entity is registered, and every test in this
		// class depends on that entity.
		Comandos.iniciarServico();
		ent = "ID_ENT;" + Comandos.entidade("11222333000181", "111111", "SP");
	}

	/**
	 * Runs the named command through Comandos.rodar and returns its output, so each assertion
	 * compares the whole text that the command produced.
	 */
	static String rodar(String classe, String... args) throws Exception {
		return Comandos.rodar(classe, args);
	}

	@Test
	public void connectAndVersion() throws Exception {
		assertTrue(rodar("funcaoCFGCONNECT", T).startsWith("1|\nConexao estabelecida com " + StandInNfe.VERSAO));
		assertEquals("1|\n" + StandInNfe.VERSAO + "|", rodar("funcaoCFGTSSVERSAO", T));
		// GETVERSAO is the one command here that is called with no token, and its version line
		// ends with a newline instead of "|".
		assertTrue(rodar("funcaoGETVERSAO").startsWith("Versao TSS: " + StandInNfe.VERSAO + "\n"));
	}

	@Test
	public void sameDocumentIeAndUfUpdateTheSameEntity() throws Exception {
		// Strips the seven-character "ID_ENT;" prefix, for example "ID_ENT;000123" becomes
		// "000123".
		String id = ent.substring(7);
		// Registering again with the same CNPJ, IE and UF returns the existing id, even when a
		// name containing &, < and > is added.
		assertEquals(id, Comandos.entidade("11222333000181", "111111", "SP"));
		assertEquals(id, Comandos.entidade("11222333000181", "111111", "SP", "Silva & Filhos <Ltda>"));
		// A different IE under the same CNPJ produces a separate six-digit id.
		String outra = Comandos.entidade("11222333000181", "222222", "SP");
		assertTrue(!outra.equals(id) && outra.matches("\\d{6}"));
		assertEquals("1|\n" + id + "|\n", rodar("funcaoGETADMEMPRESAS", T, "CNPJ;11222333000181", "CPF;null", "IE;111111", "UF;SP"));
		// Changing only UF to RJ makes the lookup fail, so all four fields together must match.
		assertTrue(rodar("funcaoGETADMEMPRESAS", T, "CNPJ;11222333000181", "CPF;null", "IE;111111", "UF;RJ").startsWith("0|\n"));
	}

	/**
	 * Registers a participant under the given entity argument and returns the raw output, which is
	 * "1|\n" plus a six-digit id plus "|\n" on success.
	 */
	static String participante(String entidade) throws Exception {
		// The literal word null is sent for the fields left empty, the same way these tests pass
		// null elsewhere.
		String n = "null";
		return rodar("funcaoADMPARTICIPANTES", T, entidade, "CNPJ;null", "CPF;12345678909", "IE;ISENTO", "NOME;Contador",
				"BAIRRO;b", "CEP;1", "CEP_CP;" + n, "COD_MUN;3550308", "COD_PAIS;1058", "COD_REL;1", "COMPL;" + n, "CP;" + n, "DDD;11",
				"DTFIM;" + n, "DTINI;" + Comandos.DESDE, "ENDERECO;r", "FAX;" + n, "FONE;1", "IE_ST;" + n, "IM;1", "MUN;m", "NIT;" + n, "NUM;1",
				"SUFRAMA;" + n, "UF;SP");
	}

	@Test
	public void participantAndSignatory() throws Exception {
		String part = participante(ent);
		assertTrue(part, part.matches("1\\|\n\\d{6}\\|\n"));
		assertEquals("0|\nEntidade 999999 nao cadastrada|\n", participante("ID_ENT;999999"));
		// The output "1|\n123456|\n" has three characters before the id, so substring(3, 9) picks
		// exactly the six digits.
		String idPart = part.substring(3, 9);
		// A signatory can only be attached to a participant that belongs to the same entity; the
		// next assertion shows an unknown participant being refused.
		assertTrue(rodar("funcaoADMSIGNATARIOS", T, ent, "ID_PART;" + idPart, "COD_ASSIN;900", "CRC;SP1", "IDENT_QUALIF;Contador")
				.matches("1\\|\n\\d{6}\\|\n"));
		assertEquals("0|\nParticipante 999999 nao cadastrado para a entidade " + ent.substring(7) + "|\n",
				rodar("funcaoADMSIGNATARIOS", T, ent, "ID_PART;999999", "COD_ASSIN;900", "CRC;SP1", "IDENT_QUALIF;Contador"));
	}

	@Test
	public void ambienteIsStoredAndReadBack() throws Exception {
		assertEquals("1|\n1-Producao|\n", rodar("funcaoCFGAMBIENTE", T, ent, "AMBIENTE;1"));
		// Sending null reads the stored value back without changing it.
		assertEquals("1|\n1-Producao|\n", rodar("funcaoCFGAMBIENTE", T, ent, "AMBIENTE;null"));
		assertEquals("2|\n2-Homologacao|\n", rodar("funcaoCFGAMBIENTENSE", T, ent, "AMBIENTENSE;2"));
		// The EX variant reads back the value stored by CFGAMBIENTENSE, so both commands share one
		// setting.
		assertEquals("2|\n2-Homologacao|\n", rodar("funcaoCFGAMBIENTENSEEX", T, ent, "AMBIENTENSE;null"));
	}

	@Test
	public void modalidadeAndContingencyReason() throws Exception {
		assertEquals("5|\n5-Contingencia FS-DA|\n", rodar("funcaoCFGMODALIDADE", T, ent, "MODALIDADE;5", "MODELO;55"));
		// A null query echoes "null" in the first line but still reports the modality stored
		// above.
		assertEquals("null|\n5-Contingencia FS-DA|\n", rodar("funcaoCFGMODALIDADE", T, ent, "MODALIDADE;null"));
		// "curto" has 5 characters, under the 15 required, and this rejection has no status line
		// at all.
		assertEquals("Motivo da contingencia deve ter ao menos 15 caracteres|\n",
				rodar("funcaoCFGMODALIDGRV", T, ent, "MODALIDADE;6", "MOTIVO;curto"));
		// Runs the JVM with an ISO-8859-1 default charset; the read-back below, run with the usual
		// charset, still shows the accents, so the stored reason does not depend on the platform
		// encoding.
		Comandos.rodarCom(new String[] {"-Dfile.encoding=ISO-8859-1"}, "funcaoCFGMODALIDGRV", T, ent, "MODALIDADE;2", "MOTIVO;Queda de energia elétrica no CPD");
		assertEquals("null|\nModalidade 2-Contingencia FS em vigor: Queda de energia elétrica no CPD|\n",
				rodar("funcaoCFGMODALIDGRV", T, ent, "MODALIDADE;null", "MOTIVO;null"));
		// Switching back to modality 1 reports no reason text.
		assertEquals("1|\nModalidade 1-Normal em vigor|\n", rodar("funcaoCFGMODALIDGRV", T, ent, "MODALIDADE;1", "MOTIVO;null"));
	}

	@Test
	public void layoutVersions() throws Exception {
		// Each document kind keeps its own layout version, and null reads back the stored one.
		assertEquals("1|\n4.00|\n", rodar("funcaoCFGVERSAO", T, ent, "VERSAO;4.00"));
		assertEquals("1|\n4.00|\n", rodar("funcaoCFGVERSAO", T, ent, "VERSAO;null"));
		assertEquals("1|\n3.00|\n", rodar("funcaoCFGVERSAOCTE", T, ent, "VERSAO;3.00"));
		assertEquals("1|\n1.01|\n", rodar("funcaoCFGVERSAODPEC", T, ent, "VERSAO;1.01"));
		assertEquals("1|\n1.00|\n", rodar("funcaoCFGVERSAONSE", T, ent, "VERSAO;1.00"));
	}

	@Test
	public void correctionLetterSettings() throws Exception {
		// Stores every correction-letter setting first; the call below sends all nulls to read
		// them back.
		rodar("funcaoCFGCCE", T, ent, "AMBIENTECCE;2", "VERCCELAYOUT;1.00", "VERCCELAYEVEN;1.01", "VERCCEEVEN;1.02", "VERCCE;1.03",
				"HORAVERAOCCE;2", "HORARIOCCE;3");
		// Read-back order differs from argument order: status, AMBIENTECCE 2, HORARIOCCE 3,
		// HORAVERAOCCE 2, then VERCCE 1.03, VERCCEEVEN 1.02, VERCCELAYEVEN 1.01 and VERCCELAYOUT
		// 1.00.
		assertEquals("1|\n2|\n3|\n2|\n1.03|\n1.02|\n1.01|\n1.00|\n", rodar("funcaoCFGCCE", T, ent, "AMBIENTECCE;null",
				"VERCCELAYOUT;null", "VERCCELAYEVEN;null", "VERCCEEVEN;null", "VERCCE;null", "HORAVERAOCCE;null", "HORARIOCCE;null"));
	}

	@Test
	public void serviceNoteParameters() throws Exception {
		// The first line echoes the INCCULT value 2 instead of a 1 status.
		assertEquals("2|\nParametros NFS-e gravados: INCCULT=2 REGTRIB=1 SIMPNAC=1|\n",
				rodar("funcaoCFGPARAMNSE", T, ent, "INCCULT;2", "REGTRIB;1", "SIMPNAC;1"));
		// Values come back in argument order: INCCULT 2, REGTRIB 1, SIMPNAC 1.
		assertEquals("2|\n1|\n1|\n", rodar("funcaoGETPARAMNSE", T, ent));
	}

	@Test
	public void spedParameters() throws Exception {
		String saida = rodar("funcaoCFGPARAMSPED", T, ent, "USACOLAB;0", "NUMRETNF;10", "AMBIENTE;2", "MODALIDADE;1", "VERSAONFE;4.00",
				"VERSAONSE;1.00", "VERSAODPEC;1.01", "VERSAOCTE;3.00", "USERNEOG;null", "PASSWORD;null", "CONFALL;0", "DOCSCOL;null",
				"AMBNFECOLAB;2", "AMBCTECOLAB;2", "NFECANCEVENTO;1", "NFEDISTRDANFE;0", "DOCUMENTOMODELO1;57", "DOCUMENTOAMBIENTE1;1");
		// Output is one "NAME: value|" line per parameter, with environment and modality codes
		// expanded into their labels.
		assertTrue(saida, saida.startsWith("USACOLAB: 0|\nNUMRETNF: 10|\nAMBIENTE: 2-Homologacao|\nMODALIDADE: 1-Normal|\n"));
		// The DOCUMENTOMODELO1/DOCUMENTOAMBIENTE1 pair becomes a single "DOCUMENTO 57: 1-Producao"
		// line at the end.
		assertTrue(saida, saida.endsWith("DOCUMENTO 57: 1-Producao|\n"));
	}

	@Test
	public void mailSettingsAreReadBackByGetTwins() throws Exception {
		assertTrue(rodar("funcaoCFGPOPMAIL", T, ent, "LOGINACCOUNT;nfe", "MAILPASSWORD;pw", "MAILSERVER;pop.ex.com").startsWith("1|\n"));
		assertEquals("1|\nnfe|\npw|\npop.ex.com|\n", rodar("funcaoGETPOPMAIL", T, ent));
		// An empty LOGINACCOUNT keeps the stored login "nfe", and "MAILPASSWORD;p;w" stores "p;w",
		// so only the first ';' separates the name from the value.
		rodar("funcaoCFGPOPMAIL", T, ent, "LOGINACCOUNT;", "MAILPASSWORD;p;w", "MAILSERVER;pop.ex.com");
		assertEquals("1|\nnfe|\np;w|\npop.ex.com|\n", rodar("funcaoGETPOPMAIL", T, ent));
		rodar("funcaoCFGSMTPMAIL", T, ent, "AUTHENTICATIONREQUERED;1", "LOGINACCOUNT;envio", "MAILACCOUNT;nfe@ex.com",
				"MAILADMIN;adm@ex.com", "MAILPASSWORD;pw2", "MAILSERVER;smtp.ex.com", "SSL;1", "TLS;0");
		// SMTP read-back gives status, authentication flag, login, account, password and server,
		// with no trailing newline; MAILADMIN, SSL and TLS are not echoed.
		assertEquals("1|\n1|\nenvio|\nnfe@ex.com|\npw2|\nsmtp.ex.com|", rodar("funcaoGETSMTPMAIL", T, ent));
	}

	@Test
	public void waitTime() throws Exception {
		assertEquals("1|\n30|\n", rodar("funcaoCFGTEMPOESPERA", T, ent, "TEMPOESPERA;30"));
	}

	@Test
	public void certificatesMakeTheEntityReady() throws Exception {
		// A fresh entity without a certificate is used so that the not-ready state can be observed
		// first.
		String outra = "ID_ENT;" + Comandos.entidade("99888777000166", "333333", "RS");
		assertTrue(rodar("funcaoCFGREADY", T, outra).startsWith("0|\nEntidade " + outra.substring(7) + " nao esta pronta"));
		// arq[0] is used as the PFX file with its password, arq[1] as the certificate and arq[2]
		// as the private key.
		File[] arq = Certificados.gerar("EMPRESA TESTE LTDA", "segredo");
		// Pointing PRIVATEKEY at a path that does not exist makes the registration fail with 0.
		assertTrue(rodar("funcaoCFGCERTIFICATE", T, outra, "CERTIFICATE;" + arq[1], "PRIVATEKEY;" + arq[1] + ".falta", "PASSWORD;null").startsWith("0|\n"));
		assertEquals("1|\nCertificado - Ok|\nPrivateKey - Ok|\nPassword - Ok|\nCertificado registrado para a empresa: EMPRESA TESTE LTDA|",
				rodar("funcaoCFGCERTIFICATE", T, outra, "CERTIFICATE;" + arq[1], "PRIVATEKEY;" + arq[2], "PASSWORD;null"));
		// A wrong PFX password fails with no trailing newline after the message.
		assertEquals("0|\nPassword - Invalida|", rodar("funcaoCFGCERTIFICATEPFX", T, outra, "CERTIFICATE;" + arq[0], "PASSWORD;errada"));
		assertTrue(rodar("funcaoCFGCERTIFICATEPFX", T, outra, "CERTIFICATE;" + arq[0], "PASSWORD;segredo")
				.startsWith("1|\nCertificado - Ok|\nPassword - Ok|\nEmpresa: EMPRESA TESTE LTDA|\n"));
		// After the PFX is registered, the same entity reports that it is ready.
		assertTrue(rodar("funcaoCFGREADY", T, outra).startsWith("1|\nEntidade " + outra.substring(7) + " pronta para transmissao"));
	}

	@Test
	public void unreachableOrCutServiceIsReportedAsAFailure() throws Exception {
		// Port 0 takes any free port; the listener binds only to loopback and has a backlog of one
		// connection.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accepts one connection, reads until the SOAP envelope's closing tag has arrived,
			// then sends a chunked 200 whose first chunk declares 0x400 = 1024 bytes but carries
			// only a few, and closes the socket, cutting the body short.
			Thread corte = new Thread(() -> {
				try (Socket c = s.accept()) {
					StringBuilder pedido = new StringBuilder();
					byte[] b = new byte[8192];
					// The loop also stops if the client closes before the envelope is complete.
					for (int n; !pedido.toString().contains(":Envelope>") && (n = c.getInputStream().read(b)) > 0;) {
						pedido.append(new String(b, 0, n, StandardCharsets.UTF_8));
					}
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<soap:Envelope><soap:Body>".getBytes());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			corte.start();
			String proxy = "127.0.0.1:" + s.getLocalPort();
			String saida = Comandos.rodarEm(proxy, new String[0], "funcaoGETSMTPMAIL", T, ent);
			// A cut response yields output starting with "0\n", with no pipe, and a nonzero exit
			// code.
			assertTrue(saida, saida.startsWith("0\n") && Comandos.codigoSaida != 0);
			// Waits for the first exchange to finish and then closes the listener, so the second
			// run finds nothing listening on that port.
			corte.join();
			s.close();
			saida = Comandos.rodarEm(proxy, new String[0], "funcaoCFGCONNECT", T);
			assertTrue(saida, saida.startsWith("0\n") && Comandos.codigoSaida != 0);
		}
	}

	@Test
	public void faultsForTokenEntityDomainAndArgumentCount() throws Exception {
		assertEquals("0|\nUSERTOKEN invalido|\n", rodar("funcaoCFGCONNECT", "USERTOKEN;outro"));
		assertEquals("0|\nEntidade 999999 nao cadastrada|\n", rodar("funcaoCFGTEMPOESPERA", T, "ID_ENT;999999", "TEMPOESPERA;5"));
		assertEquals("0|\nValor invalido para TEMPOESPERA: muito|\n", rodar("funcaoCFGTEMPOESPERA", T, ent, "TEMPOESPERA;muito"));
		// An out-of-range AMBIENTE is reported without a status line.
		assertEquals("Valor invalido para AMBIENTE: 3|\n", rodar("funcaoCFGAMBIENTE", T, ent, "AMBIENTE;3"));
		// The argument-count error counts the token as 1 of the 2 expected arguments and ends
		// without a newline.
		assertEquals("0|\nNumero incorreto de parametros ( 1 ) de 2 parametros funcaoCFGREADY|", rodar("funcaoCFGREADY", T));
	}
}
