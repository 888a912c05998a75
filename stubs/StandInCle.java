/*
 * Part of the stand-in for the electronic-invoice web service (see StandInNfe): CLE documents on
 * wscle.apw, the COLAB document exchange on nfesbra.apw and the balance-sheet call on
 * spedctbdemonstracoescontabeis.apw. A CLE document is any well-formed XML whose root holds at
 * least one element; the stand-in keeps it as sent and describes it by its root element.
 */
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInCle {

	/** A stored CLE document. */
	static class Cle {
		String id;
		String chave;
		String descricao;
		String ambiente;
		byte[] xml;
	}

	/** A document received through the COLAB exchange. */
	static class Colab {
		String id;
		String cnpjFor = "";
		String cnpjDest = "";
		String xmlProc = "";
		String status;
		String motivo;
		OffsetDateTime recebimento;
		boolean monitorado;
	}

	final StandInNfe s;
	final Map<String, TreeMap<String, Cle>> cles = new LinkedHashMap<>();
	final Map<String, TreeMap<String, Colab>> colab = new LinkedHashMap<>();

	StandInCle(StandInNfe s) {
		this.s = s;
	}

	String responder(StandInNfe.Pedido p) throws Exception {
		boolean cle = p.caminho.endsWith("wscle.apw");
		switch (p.operacao) {
			case "CONFIGCLE":
				s.cfg.gravar(p, "NAMBIENTECLE", "CLE_AMBIENTE", "[12]");
				s.cfg.gravar(p, "CVERSAOCLE", "CLE_VERSAO", "\\d{1,2}\\.\\d{2}");
				return s.cfg.ler(p, "CLE_", new String[] {"AMBIENTE", "VERSAO"});
			case "SCHEMACLE":
				s.entidade(p);
				return StandInNfe.esc("Documento " + p.campo("CLE_ID") + " valido: " + conferir(StandInNfe.base64(p.campo("CLE"))));
			case "REMESSACLE":
				return remessaCle(p);
			case "RETORNACLE":
				return retornarCle(p, ids(p));
			case "RETORNAFAIXA":
				return cle ? retornarCle(p, faixa(p)) : null;
			case "REMESSATOTVSCOLAB":
				return remessaColab(p);
			case "MONITORTOTVSCOLAB":
				return monitorColab(p);
			case "CTBBALANCOPATRIMONIAL":
				return balanco(s.entidade(p));
			default:
				return null;
		}
	}

	/** The CLE checks; gives the document's root name. */
	static String conferir(byte[] xml) {
		Element raiz = StandInNotas.ler(xml).getDocumentElement();
		if (StandInNfe.filhos(raiz).isEmpty()) {
			throw new StandInNfe.Falha("Documento CLE sem conteudo: elemento " + StandInNfe.local(raiz) + " vazio");
		}
		return StandInNfe.local(raiz);
	}

	String remessaCle(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		Cle c = new Cle();
		c.id = p.campo("CLE_ID");
		c.xml = StandInNfe.base64(p.campo("CLE"));
		c.descricao = "Documento " + conferir(c.xml);
		c.ambiente = e.cfg.getOrDefault("CLE_AMBIENTE", e.cfg.get("AMBIENTE"));
		c.chave = String.format("%s%s%014d%015d", c.ambiente, StandInEventos.agora().getYear(),
				Long.parseLong("0" + e.dados.getOrDefault("CNPJ", "") + e.dados.getOrDefault("CPF", "")), ++s.notas.sequencia);
		cles.computeIfAbsent(e.id, k -> new TreeMap<>()).put(c.id, c);
		return StandInNfe.esc(c.id);
	}

	List<Cle> ids(StandInNfe.Pedido p) {
		TreeMap<String, Cle> daEntidade = cles.computeIfAbsent(s.entidade(p).id, k -> new TreeMap<>());
		List<Cle> lista = new ArrayList<>();
		for (Element id : p.todos("ID")) {
			Cle c = daEntidade.get(id.getTextContent().trim());
			if (c != null) {
				lista.add(c);
			}
		}
		return lista;
	}

	List<Cle> faixa(StandInNfe.Pedido p) {
		TreeMap<String, Cle> daEntidade = cles.computeIfAbsent(s.entidade(p).id, k -> new TreeMap<>());
		String de = p.campo("ID_INI");
		String ate = p.campo("ID_FIN");
		return StandInNfe.faixa(daEntidade, de, ate);
	}

	static String retornarCle(StandInNfe.Pedido p, List<Cle> lista) {
		StringBuilder sb = new StringBuilder("<CLEDADOS>");
		for (Cle c : lista) {
			String b64 = Base64.getEncoder().encodeToString(c.xml);
			sb.append("<CLERET>").append(StandInNfe.tags("AMBIENTE", c.ambiente, "CHVCLE", c.chave, "DESCRICAO", c.descricao, "ID", c.id,
					"STATUS_SEF", "100 - Documento registrado", "STATUS_TSS", "2 - Documento recebido", "XML_ERP", b64, "XML_RET", b64))
					.append("</CLERET>");
		}
		return sb.append("</CLEDADOS>").toString();
	}

	String remessaColab(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		StandInNfe.Certificado certificado = e.exigirCertificado();
		TreeMap<String, Colab> daEntidade = colab.computeIfAbsent(e.id, k -> new TreeMap<>());
		StringBuilder ids = new StringBuilder();
		for (Element nfes : p.todos("NFES")) {
			Colab c = new Colab();
			c.id = StandInCfg.texto(nfes, "ID");
			c.recebimento = StandInEventos.agora();
			Document d = StandInNotas.ler(StandInNfe.base64(StandInCfg.texto(nfes, "XML")));
			Element inf;
			try {
				inf = StandInNotas.conferir(d);
			} catch (StandInNfe.Falha f) {
				continue;
			}
			c.cnpjFor = StandInNotas.texto(StandInNotas.filho(inf, "emit"), "CNPJ");
			c.cnpjDest = StandInNotas.texto(StandInNotas.filho(inf, "dest"), "CNPJ");
			String versao = inf.getAttribute("versao");
			c.xmlProc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versao + "\">"
					+ StandInNotas.assinar(d, inf, certificado) + "</nfeProc>";
			c.status = "1";
			c.motivo = "Documento recebido e assinado";
			daEntidade.put(c.id, c);
			ids.append("<STRING>").append(StandInNfe.esc(c.id)).append("</STRING>");
		}
		return "<ID>" + ids + "</ID>";
	}

	String monitorColab(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		StandInNotas.Filtro filtro = new StandInNotas.Filtro(p, "FLAGCOLAB");
		StringBuilder sb = new StringBuilder();
		for (Colab c : colab.computeIfAbsent(e.id, k -> new TreeMap<>()).values()) {
			if (filtro.aceita(c.recebimento, c.cnpjDest, c.monitorado)) {
				sb.append("<MONITORTCNFE>").append(StandInNfe.tags("CANCELADO", "N", "CNPJFOR", c.cnpjFor, "ID", c.id, "MOTIVODOCSEFAZ", c.motivo,
						"STATUS", c.status, "STATUSDOCSEFAZ", "100", "XMLNFEPROC", c.xmlProc)).append("</MONITORTCNFE>");
				c.monitorado = true;
			}
		}
		return sb.toString();
	}

	/** The balance-sheet reply: the entity's registration and SPED settings, with no ledger entries. */
	static String balanco(StandInNfe.Entidade e) {
		return "<DEMONSTRATIVO>" + StandInNfe.tags("ID_ENT", e.id, "NOME", e.dados.get("NOME"), "CNPJ", e.dados.get("CNPJ"), "UF",
				e.dados.get("UF"), "AMBIENTE", StandInCfg.descricao(StandInCfg.AMBIENTES, e.cfg.get("AMBIENTE")), "VERSAONFE",
				e.cfg.getOrDefault("VERSAONFE", ""), "TEXTO", "Balanco patrimonial sem lancamentos contabeis")
				+ "<DEMONSTRACAO></DEMONSTRACAO></DEMONSTRATIVO>";
	}
}
