/*
 * Test helper: starts the web-service stand-in once at PROXY_NFE (surefire hands it a reserved
 * port) and runs each command as its own java process, as the README runs it.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Comandos {

	static final String TOKEN = "token-dos-testes";
	static StandInNfe servico;
	/** Today where the stand-in keeps its clock, at -03:00. */
	static final LocalDate HOJE = LocalDate.now(ZoneOffset.ofHours(-3));
	/** A protocol the stand-in gives an SP note today: 1, the UF 35, the year's last two digits and ten more. */
	static final String PROTOCOLO = "135" + HOJE.format(DateTimeFormatter.ofPattern("yy")) + "\\d{10}";
	/** A day of this month as the commands print it, dd/MM/yyyy. */
	static final String DIA_DO_MES = "\\d\\d/" + HOJE.format(DateTimeFormatter.ofPattern("MM/yyyy"));
	/** A window of days, as yyyyMMdd, that holds today. */
	static final String DESDE = data(HOJE.minusYears(1)), ATE = data(HOJE.plusYears(4));
	/** The exit code of the last command run. */
	static int codigoSaida;

	static synchronized void iniciarServico() throws Exception {
		if (servico == null) {
			String proxy = System.getenv("PROXY_NFE");
			servico = StandInNfe.iniciar(Integer.parseInt(proxy.substring(proxy.indexOf(':') + 1)), TOKEN);
		}
	}

	/** Runs a command class with its arguments and gives what it printed. */
	static String rodar(String classe, String... args) throws Exception {
		return rodarCom(new String[0], classe, args);
	}

	static String rodarCom(String[] opcoesJvm, String classe, String... args) throws Exception {
		return rodarEm(System.getenv("PROXY_NFE"), opcoesJvm, classe, args);
	}

	/** Runs a command with PROXY_NFE pointing at the given host:port. */
	static String rodarEm(String proxy, String[] opcoesJvm, String classe, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(opcoesJvm));
		cmd.add("-cp");
		cmd.add("target/classes" + File.pathSeparator + "target/lib/*");
		cmd.add(classe);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("PROXY_NFE", proxy);
		Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] saida = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(classe + " did not end");
		}
		codigoSaida = p.exitValue();
		return new String(saida, StandardCharsets.UTF_8);
	}

	static String data(LocalDate dia) {
		return dia.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** Registers an entity through funcaoADMEMPRESAS and gives its ID_ENT. */
	static String entidade(String cnpj, String ie, String uf) throws Exception {
		return entidade(cnpj, ie, uf, "Empresa Exemplo " + cnpj);
	}

	static String entidade(String cnpj, String ie, String uf, String nome) throws Exception {
		String saida = rodar("funcaoADMEMPRESAS", "USERTOKEN;" + TOKEN, "CNPJ;" + cnpj, "CPF;null", "IE;" + ie, "UF;" + uf,
				"BAIRRO;Centro", "CEP;01001000", "CEP_CP;null", "COD_MUN;3550308", "COD_PAIS;1058", "COMPL;null", "CP;null", "DDD;11",
				"EMAIL;fiscal@exemplo.com", "ENDERECO;Rua Um", "FANTASIA;Exemplo", "FAX;null", "FONE;30000000", "ID_MATRIZ;null",
				"IM;123", "INDSITESP;null", "MUN;Sao Paulo", "NIRE;null", "DTRE;null", "NIT;null", "NOME;" + nome, "NUM;10",
				"SUFRAMA;null", "CODE;null", "DESCRIPTION;null");
		String[] linhas = saida.split("\\R");
		if (!linhas[0].equals("1|")) {
			throw new AssertionError("ADMEMPRESAS failed: " + saida);
		}
		return linhas[1].replace("|", "");
	}
}
