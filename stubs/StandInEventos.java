/*
 * Part of the stand-in for the electronic-invoice web service (see StandInNfe): NF-e
 * cancellation, consultation by key, the authority's service status and the events (correction
 * letter, cancellation by event). It acts on the notes that StandInNotas holds.
 */
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInEventos {

	/** A registered or rejected event. */
	static class Evento {
		String id = "";
		String chave = "";
		String tpEvento = "";
		int nSeq;
		int lote;
		int cStat;
		String xMotivo;
		String protocolo = "";
		OffsetDateTime registro;
		String xmlSig = "";
		String xmlRet = "";
	}

	final StandInNfe s;
	final Map<String, List<Evento>> porEntidade = new LinkedHashMap<>();
	final Map<String, Integer> lotes = new LinkedHashMap<>();

	StandInEventos(StandInNfe s) {
		this.s = s;
	}

	String responder(StandInNfe.Pedido p) throws Exception {
		switch (p.operacao) {
			case "CANCELANOTAS":
				return cancelarNotas(p);
			case "CANCELAFAIXA":
				return cancelarFaixa(p);
			case "CONSULTACHAVENFE":
			case "CONSULTADTCHAVENFE":
				return consultar(p);
			case "CONSULTACONTRIBUINTE":
				return contribuinte(p);
			case "MONITORSEFAZ":
			case "MONITORWF":
				return StandInNfe.esc(statusTexto(s.entidade(p)));
			case "MONITORSEFAZMODELO":
				return statusModelo(s.entidade(p));
			case "MONITORSEFAZEX":
				return statusEx(s.entidade(p));
			case "NFEREMESSAEVENTO":
				return remessaEvento(p);
			case "NFEMONITORLOTEEVENTO":
				return monitorLote(p);
			case "NFERETORNAEVENTO":
				return retornaEvento(p);
			case "NFERETORNASEQEVENTO":
				return proximaSequencia(p);
			default:
				return null;
		}
	}

	static OffsetDateTime agora() {
		return OffsetDateTime.now(ZoneOffset.ofHours(-3)).withNano(0);
	}

	String cancelarNotas(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		StringBuilder ids = new StringBuilder();
		for (Element nfes : p.todos("NFES")) {
			String id = StandInCfg.texto(nfes, "ID");
			String pedido = StandInCfg.texto(nfes, "XML");
			if (!pedido.startsWith("Id=")) {
				pedido = new String(StandInNfe.base64(pedido), StandardCharsets.UTF_8);
			}
			Matcher chave = Pattern.compile("\\d{44}").matcher(pedido);
			Matcher just = Pattern.compile("(?:<xJust>\\s*)?xJust=\"([^\"]*)\"|<xJust>([^<]*)</xJust>").matcher(pedido);
			StandInNotas.Nota n = s.notas.notas(e).porId.get(id);
			if (n != null && (!chave.find() || chave.group().equals(n.chave))) {
				if (cancelar(e, n, !just.find() ? "Cancelamento solicitado pelo emitente"
						: StandInNfe.desescapar(just.group(1) != null ? just.group(1) : just.group(2)))) {
					ids.append("<STRING>").append(StandInNfe.esc(id)).append("</STRING>");
				}
			}
		}
		return "<ID>" + ids + "</ID>";
	}

	String cancelarFaixa(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		StringBuilder ids = new StringBuilder();
		for (StandInNotas.Nota n : s.notas.faixa(p)) {
			if (cancelar(e, n, "Cancelamento da faixa " + p.campo("IDINICIAL") + " a " + p.campo("IDFINAL"))) {
				ids.append("<STRING>").append(StandInNfe.esc(n.id)).append("</STRING>");
			}
		}
		return "<ID>" + ids + "</ID>";
	}

	/** Cancels an authorised note: its own protocol, a signed cancNFe and the authority's answer. */
	boolean cancelar(StandInNfe.Entidade e, StandInNotas.Nota n, String justificativa) throws Exception {
		if (n.cStat != 100 || n.dhCanc != null) {
			return false;
		}
		if (justificativa.trim().length() < 15) {
			throw new StandInNfe.Falha("Rejeicao: Justificativa do cancelamento deve ter ao menos 15 caracteres");
		}
		n.dhCanc = agora();
		n.protCanc = protocolo(n.chave);
		String pedido = "<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + n.versao + "\"><infCanc Id=\"ID" + n.chave
				+ "\"><tpAmb>" + n.tpAmb + "</tpAmb><xServ>CANCELAR</xServ><chNFe>" + n.chave + "</chNFe><nProt>" + n.protocolo
				+ "</nProt><xJust>" + StandInNfe.esc(justificativa.trim()) + "</xJust></infCanc></cancNFe>";
		Document d = StandInNotas.ler(pedido.getBytes(StandardCharsets.UTF_8));
		Element inf = StandInNotas.filho(d.getDocumentElement(), "infCanc");
		inf.setIdAttribute("Id", true);
		n.xmlCanc = StandInNotas.assinar(d, inf, e.certificado);
		n.xmlRetCanc = "<retCancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + n.versao + "\"><infCanc><tpAmb>" + n.tpAmb
				+ "</tpAmb><verAplic>" + StandInNfe.VERSAO + "</verAplic><cStat>101</cStat><xMotivo>Cancelamento de NF-e homologado"
				+ "</xMotivo><cUF>" + n.chave.substring(0, 2) + "</cUF><chNFe>" + n.chave + "</chNFe><dhRecbto>" + n.dhCanc.format(StandInNotas.DH)
				+ "</dhRecbto><nProt>" + n.protCanc + "</nProt></infCanc></retCancNFe>";
		return true;
	}

	String protocolo(String chave) {
		return "1" + chave.substring(0, 2) + agora().format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", ++s.notas.sequencia);
	}

	String consultar(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		String chave = p.campo("CHVNFE");
		StandInNotas.Nota n = null;
		for (StandInNotas.Nota uma : s.notas.notas(e).porId.values()) {
			if (uma.chave.equals(chave) && uma.cStat == 100) {
				n = uma;
			}
		}
		if (n == null) {
			return StandInNfe.tags("ID", "", "AMBIENTE", e.cfg.get("AMBIENTE"), "CODRETNFE", "217", "MSGRETNFE",
					"Rejeicao: NF-e nao consta na base de dados da SEFAZ", "PROTOCOLO", "", "RECBTO", "", "RECBTOTM", "", "DIGVAL", "", "VERSAO", "");
		}
		OffsetDateTime quando = n.dhCanc != null ? n.dhCanc : n.recebimento;
		return StandInNfe.tags("ID", n.id, "AMBIENTE", n.tpAmb, "CODRETNFE", String.valueOf(StandInNotas.situacao(n)), "MSGRETNFE",
				StandInNotas.motivo(n), "PROTOCOLO", n.dhCanc != null ? n.protCanc : n.protocolo, "RECBTO",
				quando.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "RECBTOTM", quando.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
				"DIGVAL", n.digVal, "VERSAO", n.versao);
	}

	String contribuinte(StandInNfe.Pedido p) {
		s.entidade(p);
		String uf = p.campo("UF");
		String[] docs = {p.campo("CNPJ"), p.campo("CPF"), p.campo("IE")};
		if (docs[0].isEmpty() && docs[1].isEmpty() && docs[2].isEmpty()) {
			throw new StandInNfe.Falha("Informe o CNPJ, o CPF ou a IE do contribuinte");
		}
		List<Map<String, String>> cadastros = new ArrayList<>();
		for (StandInNfe.Entidade e : s.entidades.values()) {
			cadastros.add(e.dados);
			cadastros.addAll(e.participantes.values());
		}
		StringBuilder sb = new StringBuilder();
		List<String> vistos = new ArrayList<>();
		for (Map<String, String> c : cadastros) {
			String chave = c.get("CNPJ") + c.get("CPF") + c.get("IE") + c.get("UF");
			boolean confere = uf.equals(c.get("UF")) && (docs[0].isEmpty() || docs[0].equals(c.get("CNPJ")))
					&& (docs[1].isEmpty() || docs[1].equals(c.get("CPF"))) && (docs[2].isEmpty() || docs[2].equals(c.get("IE")));
			if (confere && !vistos.contains(chave)) {
				vistos.add(chave);
				sb.append("<CONTRIBUINTE>").append(StandInNfe.tags("CNPJ", c.get("CNPJ"), "CPF", c.get("CPF"), "IE", c.get("IE"),
						"RAZAOSOCIAL", c.get("NOME"), "SITUACAO", "1-Habilitado", "UF", c.get("UF"))).append("</CONTRIBUINTE>");
			}
		}
		return sb.toString();
	}

	/** 107 while the entity works in the normal modality; the contingency in force otherwise. */
	static String[] status(StandInNfe.Entidade e) {
		String modalidade = e.cfg.getOrDefault("MODALIDADE_55", "1");
		if (modalidade.equals("1")) {
			return new String[] {"107", "Servico em Operacao"};
		}
		return new String[] {"108", "Servico Paralisado Momentaneamente - emissao em " + StandInCfg.descricao(StandInCfg.MODALIDADES, modalidade)};
	}

	static String statusTexto(StandInNfe.Entidade e) {
		String[] st = status(e);
		return "Ambiente " + StandInCfg.descricao(StandInCfg.AMBIENTES, e.cfg.get("AMBIENTE")) + " UF " + e.dados.get("UF") + " Status " + st[0]
				+ " - " + st[1] + " Modalidade " + StandInCfg.descricao(StandInCfg.MODALIDADES, e.cfg.getOrDefault("MODALIDADE_55", "1"));
	}

	static String statusModelo(StandInNfe.Entidade e) {
		String[] st = status(e);
		return "<MONITORSTATUSSEFAZMODELO>" + StandInNfe.tags("MODELO", "55", "STATUSCODIGO", st[0], "STATUSMENSAGEM", st[1], "MODALIDADE",
				StandInCfg.descricao(StandInCfg.MODALIDADES, e.cfg.getOrDefault("MODALIDADE_55", "1"))) + "</MONITORSTATUSSEFAZMODELO>";
	}

	String statusEx(StandInNfe.Entidade e) {
		String[] st = status(e);
		List<StandInNotas.Lote> lotes = s.notas.notas(e).lotes;
		long total = 0;
		StringBuilder log = new StringBuilder();
		for (StandInNotas.Lote l : lotes) {
			total += l.tempoMs;
			log.append("Lote ").append(l.numero).append(" recibo ").append(l.recibo).append(" em ").append(l.data.format(StandInNotas.DH))
					.append(": ").append(l.notas.size()).append(" nota(s), ").append(l.tempoMs).append(" ms; ");
		}
		return StandInNfe.tags("UFORIGEM", e.dados.get("UF"), "UFRESPOSTA", e.dados.get("UF"), "AMBIENTE",
				StandInCfg.descricao(StandInCfg.AMBIENTES, e.cfg.get("AMBIENTE")), "STATUSCODIGO", st[0], "STATUSMENSAGEM", st[1],
				"TEMPOMEDIOSEF", String.valueOf(lotes.isEmpty() ? 0 : total / lotes.size()), "VERSAOMENSAGEM", e.cfg.getOrDefault("VERSAONFE", "4.00"),
				"LOTES", String.valueOf(lotes.size()), "LOGAUDITORIA", log.toString());
	}

	String remessaEvento(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		e.exigirCertificado();
		Document d = StandInNotas.ler(StandInNfe.base64(p.campo("XML_LOTE")));
		List<Element> eventos = new ArrayList<>();
		StandInNfe.coletar(d.getDocumentElement(), "evento", eventos);
		if (StandInNfe.local(d.getDocumentElement()).equals("evento")) {
			eventos.add(d.getDocumentElement());
		}
		if (eventos.isEmpty()) {
			throw new StandInNfe.Falha("Lote sem eventos");
		}
		int lote = lotes.merge(e.id, 1, Integer::sum);
		StringBuilder sb = new StringBuilder("LOTE " + lote);
		for (Element ev : eventos) {
			Evento r = registrar(e, ev, lote);
			sb.append('\n').append(r.id).append(" - ").append(r.cStat).append(" - ").append(r.xMotivo);
		}
		return "<STRING>" + StandInNfe.esc(sb.toString()) + "</STRING>";
	}

	/** Checks one event against its note, signs and registers it, or rejects it. */
	Evento registrar(StandInNfe.Entidade e, Element ev, int lote) throws Exception {
		Evento r = new Evento();
		r.lote = lote;
		Element inf = StandInNotas.filho(ev, "infEvento");
		porEntidade.computeIfAbsent(e.id, k -> new ArrayList<>()).add(r);
		if (inf == null) {
			return rejeitar(r, 215, "Rejeicao: Falha no schema XML - infEvento ausente");
		}
		r.id = inf.getAttribute("Id");
		r.chave = StandInNotas.texto(inf, "chNFe");
		r.tpEvento = StandInNotas.texto(inf, "tpEvento");
		r.nSeq = Integer.parseInt("0" + StandInNotas.texto(inf, "nSeqEvento").replaceAll("\\D", ""));
		StandInNotas.Nota n = null;
		for (StandInNotas.Nota uma : s.notas.notas(e).porId.values()) {
			n = uma.chave.equals(r.chave) && uma.cStat == 100 ? uma : n;
		}
		Element det = StandInNotas.filho(inf, "detEvento");
		if (!r.id.equals("ID" + r.tpEvento + r.chave + String.format("%02d", r.nSeq))) {
			return rejeitar(r, 574, "Rejeicao: Id do evento difere da concatenacao de tpEvento, chNFe e nSeqEvento");
		}
		if (n == null) {
			return rejeitar(r, 494, "Rejeicao: Chave de Acesso inexistente para a entidade");
		}
		if (n.dhCanc != null) {
			return rejeitar(r, 580, "Rejeicao: O evento exige uma NF-e autorizada (NF-e cancelada)");
		}
		for (Evento outro : porEntidade.get(e.id)) {
			if (outro != r && outro.cStat == 135 && outro.id.equals(r.id)) {
				return rejeitar(r, 573, "Rejeicao: Duplicidade de Evento");
			}
		}
		if (r.tpEvento.equals("110110") && StandInNotas.texto(det, "xCorrecao").length() < 15) {
			return rejeitar(r, 215, "Rejeicao: xCorrecao deve ter ao menos 15 caracteres");
		}
		if (r.tpEvento.equals("110111") && (!StandInNotas.texto(det, "nProt").equals(n.protocolo) || StandInNotas.texto(det, "xJust").length() < 15)) {
			return rejeitar(r, 222, "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado ou justificativa curta");
		}
		if (!r.tpEvento.equals("110110") && !r.tpEvento.equals("110111")) {
			return rejeitar(r, 490, "Rejeicao: Tipo do evento " + r.tpEvento + " nao suportado");
		}
		javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document proprio = f.newDocumentBuilder().newDocument();
		proprio.appendChild(proprio.importNode(ev, true));
		Element infProprio = StandInNotas.filho(proprio.getDocumentElement(), "infEvento");
		infProprio.setIdAttribute("Id", true);
		r.registro = agora();
		r.protocolo = protocolo(r.chave);
		r.cStat = 135;
		r.xMotivo = "Evento registrado e vinculado a NF-e";
		// The retEvento is built here with cStat 135 and carries no signature of its own; only the
		// event that was sent is signed, with the entity's certificate.
		r.xmlRet = "<retEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><infEvento><tpAmb>" + n.tpAmb + "</tpAmb><verAplic>"
				+ StandInNfe.VERSAO + "</verAplic><cStat>135</cStat><xMotivo>" + r.xMotivo + "</xMotivo><chNFe>" + r.chave + "</chNFe><tpEvento>"
				+ r.tpEvento + "</tpEvento><nSeqEvento>" + r.nSeq + "</nSeqEvento><dhRegEvento>" + r.registro.format(StandInNotas.DH)
				+ "</dhRegEvento><nProt>" + r.protocolo + "</nProt></infEvento></retEvento>";
		r.xmlSig = "<procEventoNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ StandInNotas.assinar(proprio, infProprio, e.certificado) + r.xmlRet + "</procEventoNFe>";
		if (r.tpEvento.equals("110111")) {
			n.dhCanc = r.registro;
			n.protCanc = r.protocolo;
			n.xmlCanc = r.xmlSig;
			n.xmlRetCanc = r.xmlRet;
		}
		return r;
	}

	static Evento rejeitar(Evento r, int cStat, String xMotivo) {
		r.cStat = cStat;
		r.xMotivo = xMotivo;
		r.registro = agora();
		return r;
	}

	List<Evento> eventos(StandInNfe.Pedido p) {
		return porEntidade.getOrDefault(s.entidade(p).id, new ArrayList<>());
	}

	String monitorLote(StandInNfe.Pedido p) {
		int de = inteiro(p.campo("LOTE_INICIAL"));
		int ate = inteiro(p.campo("LOTE_FINAL"));
		StringBuilder sb = new StringBuilder();
		for (Evento r : eventos(p)) {
			if (r.lote >= de && r.lote <= ate) {
				sb.append("<LOTEEVENTO>").append(StandInNfe.tags("LOTE", String.valueOf(r.lote), "ID_EVENTO", r.id, "CHVNFE", r.chave, "TPEVENTO",
						r.tpEvento, "NSEQEVENTO", String.valueOf(r.nSeq), "CSTATEVEN", String.valueOf(r.cStat), "CMOTEVEN", r.xMotivo, "PROTOCOLO",
						r.protocolo)).append("</LOTEEVENTO>");
			}
		}
		return sb.toString();
	}

	static int inteiro(String texto) {
		if (!texto.matches("\\d{1,9}")) {
			throw new StandInNfe.Falha("Numero de lote invalido: " + texto);
		}
		return Integer.parseInt(texto);
	}

	/** The events of the key EVENCHVNFE whose Id or type is ID_EVENTO. */
	String retornaEvento(StandInNfe.Pedido p) {
		String id = p.campo("ID_EVENTO");
		String chave = p.campo("EVENCHVNFE");
		StringBuilder sb = new StringBuilder();
		for (Evento r : eventos(p)) {
			if (r.chave.equals(chave) && (r.id.equals(id) || r.tpEvento.equals(id))) {
				sb.append("<EVENTO>").append(StandInNfe.tags("ID_EVENTO", r.id, "CHVNFE", r.chave, "TPEVENTO", r.tpEvento, "NSEQEVENTO",
						String.valueOf(r.nSeq), "LOTE", String.valueOf(r.lote), "PROTOCOLO", r.protocolo, "CSTATEVEN", String.valueOf(r.cStat),
						"CMOTEVEN", r.xMotivo, "DHREGEVEN", r.registro.format(StandInNotas.DH), "XML_RET", r.xmlRet, "XML_SIG", r.xmlSig))
						.append("</EVENTO>");
			}
		}
		return sb.toString();
	}

	String proximaSequencia(StandInNfe.Pedido p) {
		String chave = p.campo("CHVNFE");
		boolean conhecida = false;
		for (StandInNotas.Nota n : s.notas.notas(s.entidade(p)).porId.values()) {
			conhecida |= n.chave.equals(chave);
		}
		if (!conhecida) {
			throw new StandInNfe.Falha("NF-e de chave " + chave + " nao encontrada para a entidade");
		}
		int maior = 0;
		for (Evento r : eventos(p)) {
			if (r.chave.equals(chave) && r.cStat == 135) {
				maior = Math.max(maior, r.nSeq);
			}
		}
		return String.valueOf(maior + 1);
	}
}
