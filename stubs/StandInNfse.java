/*
 * Part of the stand-in for the electronic-invoice web service (see StandInNfe): service notes
 * (NFS-e). It stores an entity's settings per city, checks and sends RPS files and does the
 * city system's part too: a valid RPS becomes an NFS-e with a number and a protocol, an invalid
 * one is rejected with a code and message. The RPS read is the usual municipal layout: Rps /
 * InfRps with IdentificacaoRps/Numero, Servico/Valores/ValorServicos, Servico/Discriminacao,
 * Servico/CodigoMunicipio and Prestador/Cnpj.
 */
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInNfse {

	static final String[] CAMPOS = {"AMBIENTENFSE", "MODNFSE", "VERSAONFSE", "CODSIAFI", "USO", "MAXLOTE", "CNPJAUT", "ENVSINC", "LOGIN",
			"PASS", "AUTORIZACAO", "CHAVEAUTENTICACAO"};

	/** An RPS as sent and judged by the city. */
	static class Rps {
		String id;
		String codMun;
		String xml;
		String numero = "";
		String protocolo = "";
		String codigo = "";
		String mensagem = "";
		OffsetDateTime recebimento;
		OffsetDateTime cancelamento;
		String protCanc = "";
		List<StandInNotas.Lote> lotes = new ArrayList<>();
	}

	final StandInNfe s;
	final Map<String, TreeMap<String, Rps>> porEntidade = new LinkedHashMap<>();
	final Map<String, List<StandInNotas.Lote>> lotes = new LinkedHashMap<>();
	final Map<String, Integer> numeros = new LinkedHashMap<>();
	/** The layout version set last for each city, by any entity. */
	final Map<String, String> versoes = new LinkedHashMap<>();

	StandInNfse(StandInNfe s) {
		this.s = s;
	}

	TreeMap<String, Rps> rps(StandInNfe.Entidade e) {
		return porEntidade.computeIfAbsent(e.id, k -> new TreeMap<>());
	}

	String responder(StandInNfe.Pedido p) throws Exception {
		switch (p.operacao) {
			case "CFGAMBNFSE001":
				return configurar(p);
			case "CFGNFSECERTPFX":
				return certificado(p);
			case "VERSAONFSE001":
				return versao(p.campo("CODMUN"));
			case "CFGREADYX":
				return pronto(s.entidade(p), p.campo("CODMUN"));
			case "SCHEMAX":
				return validar(p, "NF001");
			case "SCHEMANSE":
				return validar(p, "NFES");
			case "REMESSANFSE001":
				return remessa(p);
			case "MONITORX":
				return monitorX(p);
			case "MONITORFXNSE":
				return monitorFaixa(p);
			case "RETORNANFSE":
			case "RETORNANFSERVICOS":
				return retornar(p);
			case "CANCELANFSE001":
				return cancelar(p);
			default:
				return null;
		}
	}

	String configurar(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		String codMun = municipio(p.campo("CODMUN"));
		String prefixo = "NFSE_" + codMun + "_";
		StandInCfg cfg = s.cfg;
		cfg.gravar(p, "AMBIENTENFSE", prefixo + "AMBIENTENFSE", "[12]");
		String versao = cfg.gravar(p, "VERSAONFSE", prefixo + "VERSAONFSE", "\\d{1,2}(\\.\\d{1,2})?");
		if (!p.campo("VERSAONFSE").isEmpty()) {
			versoes.put(codMun, versao);
		}
		cfg.gravar(p, "MAXLOTE", prefixo + "MAXLOTE", "\\d{1,4}");
		for (String campo : CAMPOS) {
			cfg.gravar(p, campo, prefixo + campo, ".*");
		}
		return StandInNfe.esc("SUCESSO - Municipio " + codMun + " ambiente "
				+ StandInCfg.descricao(StandInCfg.AMBIENTES, e.cfg.getOrDefault(prefixo + "AMBIENTENFSE", "")) + " modelo "
				+ e.cfg.getOrDefault(prefixo + "MODNFSE", "") + " versao " + e.cfg.getOrDefault(prefixo + "VERSAONFSE", "") + " lote maximo "
				+ e.cfg.getOrDefault(prefixo + "MAXLOTE", ""));
	}

	static String municipio(String codMun) {
		if (!codMun.matches("\\d{7}")) {
			throw new StandInNfe.Falha("Codigo de municipio invalido: " + codMun);
		}
		return codMun;
	}

	String certificado(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		e.certificadoNfse = StandInCfg.lerPfx(p.campo("CERTIFICATE"), p.campo("PASSWORD"));
		e.cfg.put("NFSE_USO", p.campo("USO"));
		return StandInNfe.esc(StandInCfg.descrever(e.certificadoNfse) + "\nUso: " + p.campo("USO"));
	}

	/** The layout version set last for the city. */
	String versao(String codMun) {
		return versoes.getOrDefault(municipio(codMun), "");
	}

	String pronto(StandInNfe.Entidade e, String codMun) {
		configurada(e, codMun);
		if (e.certificadoNfse == null && e.certificado == null) {
			throw new StandInNfe.Falha("Entidade " + e.id + " nao esta pronta: certificado digital nao configurado");
		}
		return StandInNfe.esc("Entidade " + e.id + " pronta para transmitir NFS-e ao municipio " + codMun + " - ambiente "
				+ StandInCfg.descricao(StandInCfg.AMBIENTES, e.cfg.get("NFSE_" + codMun + "_AMBIENTENFSE")));
	}

	static void configurada(StandInNfe.Entidade e, String codMun) {
		if (!e.cfg.containsKey("NFSE_" + municipio(codMun) + "_AMBIENTENFSE")) {
			throw new StandInNfe.Falha("Municipio " + codMun + " nao configurado para a entidade " + e.id);
		}
	}

	/** SCHEMAX and SCHEMANSE: per RPS its ID, the error or nothing, and the XML in Base64. */
	String validar(StandInNfe.Pedido p, String item) {
		StandInNfe.Entidade e = s.entidade(p);
		if (!p.campo("CODMUN").isEmpty()) {
			configurada(e, p.campo("CODMUN"));
		}
		StringBuilder sb = new StringBuilder();
		for (Element nf : p.todos(item)) {
			String b64 = StandInCfg.texto(nf, "XML");
			String erro = "";
			try {
				conferir(StandInNfe.base64(b64));
			} catch (StandInNfe.Falha f) {
				erro = f.getMessage();
			}
			sb.append("<NFSES4>").append(StandInNfe.tags("ID", StandInCfg.texto(nf, "ID"), "MENSAGEM", erro, "XML", b64)).append("</NFSES4>");
		}
		return sb.toString();
	}

	/** The RPS checks; gives InfRps. */
	static Element conferir(byte[] xml) {
		Document d = StandInNotas.ler(xml);
		List<Element> inf = new ArrayList<>();
		StandInNfe.coletar(d.getDocumentElement(), "InfRps", inf);
		if (inf.isEmpty()) {
			throw new StandInNfe.Falha("Elemento obrigatorio ausente: InfRps");
		}
		Element rps = inf.get(0);
		if (!StandInCfg.texto(rps, "Numero").matches("\\d{1,15}")) {
			throw new StandInNfe.Falha("Numero do RPS invalido: " + StandInCfg.texto(rps, "Numero"));
		}
		if (!StandInCfg.texto(rps, "ValorServicos").matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(StandInCfg.texto(rps, "ValorServicos")) <= 0) {
			throw new StandInNfe.Falha("ValorServicos invalido: " + StandInCfg.texto(rps, "ValorServicos"));
		}
		if (StandInCfg.texto(rps, "Discriminacao").isEmpty()) {
			throw new StandInNfe.Falha("Elemento obrigatorio ausente: Discriminacao");
		}
		if (!StandInCfg.texto(rps, "Cnpj").matches("\\d{14}")) {
			throw new StandInNfe.Falha("CNPJ do prestador invalido: " + StandInCfg.texto(rps, "Cnpj"));
		}
		return rps;
	}

	String remessa(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		if (e.certificadoNfse == null && e.certificado == null) {
			throw new StandInNfe.Falha("Entidade " + e.id + " sem certificado digital configurado");
		}
		List<Element> itens = p.todos("NFSES1");
		for (Element item : itens) {
			configurada(e, StandInCfg.texto(item, "CODMUN"));
			Rps ja = rps(e).get(StandInCfg.texto(item, "ID"));
			if (ja != null && !ja.numero.isEmpty()) {
				throw new StandInNfe.Falha("RPS " + ja.id + " ja convertido na NFS-e " + ja.numero);
			}
		}
		StandInNotas.Lote lote = StandInNotas.novoLote(lotes.computeIfAbsent(e.id, k -> new ArrayList<>()),
				String.format("%015d", ++s.notas.sequencia));
		StringBuilder ids = new StringBuilder();
		for (Element item : itens) {
			Rps r = new Rps();
			r.id = StandInCfg.texto(item, "ID");
			r.codMun = StandInCfg.texto(item, "CODMUN");
			r.recebimento = lote.data;
			Rps anterior = rps(e).put(r.id, r);
			if (anterior != null) {
				r.lotes.addAll(anterior.lotes);
			}
			r.lotes.add(lote);
			processar(e, r, StandInNfe.base64(StandInCfg.texto(item, "XML")));
			ids.append("<STRING>").append(StandInNfe.esc(r.id)).append("</STRING>");
		}
		return "<ID>" + ids + "</ID>";
	}

	void processar(StandInNfe.Entidade e, Rps r, byte[] xml) {
		r.xml = new String(xml, StandardCharsets.UTF_8);
		Element inf;
		try {
			inf = conferir(xml);
		} catch (StandInNfe.Falha f) {
			rejeitar(r, "E160", "Arquivo em desacordo com o XML Schema: " + f.getMessage());
			return;
		}
		String municipio = StandInCfg.texto(inf, "CodigoMunicipio");
		if (!StandInCfg.texto(inf, "Cnpj").equals(e.dados.get("CNPJ"))) {
			rejeitar(r, "E46", "CNPJ do prestador nao corresponde a entidade");
		} else if (!municipio.isEmpty() && !municipio.equals(r.codMun)) {
			rejeitar(r, "E31", "Municipio da prestacao " + municipio + " difere do municipio de envio " + r.codMun);
		} else {
			// The NFS-e number is made here from the receipt year and an 11-digit counter per
			// entity and city, and the protocol from the shared sequence; a real city system
			// assigns both itself.
			int numero = numeros.merge(e.id + "/" + r.codMun, 1, Integer::sum);
			r.numero = String.valueOf(r.recebimento.getYear()) + String.format("%011d", numero);
			r.protocolo = String.format("%015d", ++s.notas.sequencia);
			r.codigo = "";
			r.mensagem = "";
		}
	}

	static void rejeitar(Rps r, String codigo, String mensagem) {
		r.codigo = codigo;
		r.mensagem = mensagem;
	}

	/** The NFS-e made of an accepted RPS. */
	static String nfse(Rps r) {
		if (r.numero.isEmpty()) {
			return "";
		}
		String rps = r.xml.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
		// CodigoVerificacao is the upper-case hex of the Java hash of the RPS text, not a code
		// issued by the city.
		return "<CompNfse><Nfse><InfNfse><Numero>" + r.numero + "</Numero><CodigoVerificacao>" + Integer.toHexString(r.xml.hashCode()).toUpperCase()
				+ "</CodigoVerificacao><DataEmissao>" + r.recebimento.toLocalDateTime() + "</DataEmissao>" + rps + "</InfNfse></Nfse></CompNfse>";
	}

	static String protocoloXml(Rps r) {
		return r.protocolo.isEmpty() ? "" : "<ProtocoloNfse><Protocolo>" + r.protocolo + "</Protocolo><DataRecebimento>"
				+ r.recebimento.toLocalDateTime() + "</DataRecebimento><NumeroNfse>" + r.numero + "</NumeroNfse></ProtocoloNfse>";
	}

	String retornar(StandInNfe.Pedido p) {
		Rps r = rps(s.entidade(p)).get(p.campo("ID"));
		if (r == null) {
			throw new StandInNfe.Falha("RPS " + p.campo("ID") + " nao encontrado");
		}
		StringBuilder sb = new StringBuilder("<NFSES5>");
		sb.append(StandInNfe.tags("ID", r.id, "NUMNSE", r.numero)).append("<NFE>")
				.append(StandInNfe.tags("PROTOCOLO", r.protocolo, "XML", nfse(r), "XMLPROT", protocoloXml(r))).append("</NFE>");
		if (r.cancelamento != null) {
			sb.append("<NFECANCELADA>").append(StandInNfe.tags("PROTOCOLO", r.protCanc, "XML", "", "XMLPROT", "<CancelamentoNfse><NumeroNfse>"
					+ r.numero + "</NumeroNfse><DATAHORACANCELAMENTO>" + r.cancelamento.toLocalDateTime() + "</DATAHORACANCELAMENTO></CancelamentoNfse>"))
					.append("</NFECANCELADA>");
		}
		return sb.append("</NFSES5>").toString();
	}

	String cancelar(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		StringBuilder ids = new StringBuilder();
		for (Element item : p.todos("NFSES1")) {
			Rps r = rps(e).get(StandInCfg.texto(item, "ID"));
			if (r != null && !r.numero.isEmpty() && r.cancelamento == null && r.codMun.equals(StandInCfg.texto(item, "CODMUN"))) {
				// The cancellation is recorded at once with a protocol from the shared sequence;
				// no reason or signature is asked for, and no city system is consulted.
				r.cancelamento = StandInEventos.agora();
				r.protCanc = String.format("%015d", ++s.notas.sequencia);
				ids.append("<STRING>").append(StandInNfe.esc(r.id)).append("</STRING>");
			}
		}
		return "<ID>" + ids + "</ID>";
	}

	/** MONITORX: TIPOMONITOR 1 by ID range, 2 by date and time window. */
	String monitorX(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		List<Rps> lista = new ArrayList<>();
		String tipo = p.campo("TIPOMONITOR");
		if (tipo.equals("1")) {
			lista.addAll(faixa(e, p.campo("IDINICIAL"), p.campo("IDFINAL")));
		} else if (tipo.equals("2")) {
			LocalDateTime de = momento(p.campo("DATADE"), p.campo("HORADE"), "00:00:00");
			LocalDateTime ate = momento(p.campo("DATAATE"), p.campo("HORAATE"), "23:59:59");
			for (Rps r : rps(e).values()) {
				LocalDateTime quando = r.recebimento.toLocalDateTime();
				if ((de == null || !quando.isBefore(de)) && (ate == null || !quando.isAfter(ate))) {
					lista.add(r);
				}
			}
		} else {
			throw new StandInNfe.Falha("Valor invalido para TIPOMONITOR: " + tipo);
		}
		StringBuilder sb = new StringBuilder();
		for (Rps r : lista) {
			sb.append("<MONITORNFSE>").append(StandInNfe.tags("ID", r.id, "PROTOCOLO", r.protocolo, "NUMNSE", r.numero, "CODMUN", r.codMun));
			sb.append("<ERRO>");
			if (!r.codigo.isEmpty()) {
				sb.append("<ERROSLOTE>").append(StandInNfe.tags("CODIGO", r.codigo, "MENSAGEM", r.mensagem)).append("</ERROSLOTE>");
			}
			sb.append("</ERRO>").append(StandInNfe.tags("RECOMENDACAO", recomendacao(r))).append("</MONITORNFSE>");
		}
		return sb.toString();
	}

	static LocalDateTime momento(String data, String hora, String padrao) {
		LocalDate dia = StandInNotas.data(data);
		if (dia == null) {
			return null;
		}
		return LocalDateTime.of(dia, java.time.LocalTime.parse(hora.isEmpty() ? padrao : hora));
	}

	static String recomendacao(Rps r) {
		if (r.cancelamento != null) {
			return "NFS-e cancelada";
		}
		return r.numero.isEmpty() ? "Corrija o RPS e transmita novamente" : "NFS-e autorizada";
	}

	List<Rps> faixa(StandInNfe.Entidade e, String de, String ate) {
		return StandInNfe.faixa(rps(e), de, ate);
	}

	String monitorFaixa(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		StringBuilder sb = new StringBuilder();
		for (Rps r : faixa(e, p.campo("IDINICIAL"), p.campo("IDFINAL"))) {
			sb.append("<MONITORNSE>").append(StandInNfe.tags("ID", r.id, "PROTOCOLO", r.protocolo, "NUMNSE", r.numero)).append("<ERRO>");
			for (StandInNotas.Lote l : r.lotes) {
				boolean ultimo = l == r.lotes.get(r.lotes.size() - 1);
				sb.append("<LOTENSE>").append(StandInNfe.tags("LOTE", String.valueOf(l.numero), "DATALOTE", l.data.format(DateTimeFormatter
						.ofPattern("dd/MM/yyyy")), "HORALOTE", l.data.format(DateTimeFormatter.ofPattern("HH:mm:ss")), "CODRETNSE", ultimo ? situacao(r)
						: "", "MSGRETNSE", ultimo ? mensagem(r) : "Substituido por novo envio")).append("</LOTENSE>");
			}
			sb.append("</ERRO>").append(StandInNfe.tags("RECOMENDACAO", recomendacao(r))).append("</MONITORNSE>");
		}
		return sb.toString();
	}

	static String situacao(Rps r) {
		return r.cancelamento != null ? "CANCELADA" : r.codigo.isEmpty() ? "100" : r.codigo;
	}

	static String mensagem(Rps r) {
		if (r.cancelamento != null) {
			return "NFS-e " + r.numero + " cancelada";
		}
		return r.codigo.isEmpty() ? "RPS convertido na NFS-e " + r.numero : r.mensagem;
	}
}
