/*
 * Part of the stand-in for the electronic-invoice web service (see StandInNfe): NF-e validation,
 * sending, monitoring and return. Where the real service hands a note on to the tax authority,
 * this part does the authority's checks too: the 44-digit access key with its mod-11 check digit,
 * the key against the note's own ide and emit data, the environment and the issuer; status 100
 * and a protocol for a note that passes, a rejection code and message otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInNotas {

	static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

	static {
		System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
	}

	/** A note as sent, signed and judged. */
	static class Nota {
		String id;
		String chave = "";
		String versao = "";
		String xml;
		int cStat;
		String xMotivo = "";
		String protocolo = "";
		String digVal = "";
		String cnpjDest = "";
		String tpAmb = "";
		OffsetDateTime recebimento;
		List<Lote> lotes = new ArrayList<>();
		String protCanc = "";
		String xmlCanc = "";
		String xmlRetCanc = "";
		OffsetDateTime dhCanc;
		boolean retornada;

		String xmlProt() {
			if (protocolo.isEmpty()) {
				return "";
			}
			return "<protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versao + "\"><infProt Id=\"ID" + protocolo
					+ "\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>" + StandInNfe.VERSAO + "</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>"
					+ recebimento.format(DH) + "</dhRecbto><nProt>" + protocolo + "</nProt><digVal>" + digVal + "</digVal><cStat>100</cStat>"
					+ "<xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe>";
		}
	}

	/** A lot: the notes of one REMESSA request, with its receipt and processing time. */
	static class Lote {
		int numero;
		String recibo;
		OffsetDateTime data;
		long tempoMs;
		List<Nota> notas = new ArrayList<>();
	}

	/** The notes and lots of one entity. */
	static class Notas {
		TreeMap<String, Nota> porId = new TreeMap<>();
		List<Lote> lotes = new ArrayList<>();
	}

	final StandInNfe s;
	final Map<String, Notas> porEntidade = new LinkedHashMap<>();
	long sequencia;

	StandInNotas(StandInNfe s) {
		this.s = s;
	}

	Notas notas(StandInNfe.Entidade e) {
		return porEntidade.computeIfAbsent(e.id, k -> new Notas());
	}

	String responder(StandInNfe.Pedido p) throws Exception {
		switch (p.operacao) {
			case "SCHEMA":
				return validar(p, true);
			case "VALIDANFE":
				return validar(p, false);
			case "REMESSA":
				return remessa(p);
			case "MONITORFAIXA":
				return monitorFaixa(p);
			case "MONITORTEMPO":
				return monitorTempo(p);
			case "RETORNAFAIXA":
				return retornar(p, "NFES3", faixa(p), false);
			case "RETORNANFESTATUS":
				return retornar(p, "NFES6", filtrar(p, faixa(p)), true);
			case "RETORNANOTASNX":
				return retornar(p, "NFES5", faixa(p, p.campo("ID"), p.campo("ID")), false);
			case "RETORNANOTA":
				return retornar(p, "NFES5", new ArrayList<>(notas(s.entidade(p)).porId.values()), false);
			case "EXCLUINOTA":
				return excluir(p);
			case "NFEIDCLEAN":
				return limparIds(p);
			case "ESTATISTICAS":
				return estatisticas(p);
			default:
				return null;
		}
	}

	/** SCHEMA (Base64 notes) and VALIDANFE (escaped text): per note its ID, message and XML. */
	String validar(StandInNfe.Pedido p, boolean base64) {
		s.entidade(p);
		StringBuilder sb = new StringBuilder();
		for (Element nfes : p.todos("NFES")) {
			String id = StandInCfg.texto(nfes, "ID");
			String texto = StandInCfg.texto(nfes, "XML");
			byte[] xml = base64 ? StandInNfe.base64(texto) : texto.getBytes(StandardCharsets.UTF_8);
			String erro = "";
			try {
				conferir(ler(xml));
			} catch (StandInNfe.Falha f) {
				erro = f.getMessage();
			}
			sb.append("<NFES4>").append(StandInNfe.tags("ID", id, "MENSAGEM", erro, "XML", Base64.getEncoder().encodeToString(xml)))
					.append("</NFES4>");
		}
		return sb.toString();
	}

	/** Parses a note namespace-aware, or the catalogue's ill-formed error. */
	static Document ler(byte[] xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
			return db.parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new StandInNfe.Falha("XML mal formado: " + e.getMessage());
		}
	}

	/** The schema checks: the root, infNFe with its key, ide and emit. Gives infNFe. */
	static Element conferir(Document d) {
		Element raiz = d.getDocumentElement();
		if (!StandInNfe.local(raiz).equals("NFe")) {
			throw new StandInNfe.Falha("Elemento raiz invalido: NFe esperado, encontrado " + StandInNfe.local(raiz));
		}
		Element inf = filho(raiz, "infNFe");
		if (inf == null) {
			throw new StandInNfe.Falha("Elemento obrigatorio ausente: infNFe");
		}
		String id = inf.getAttribute("Id");
		if (!id.matches("NFe\\d{44}")) {
			throw new StandInNfe.Falha("Id do infNFe invalido: " + id);
		}
		if (digito(id.substring(3, 46)) != id.charAt(46) - '0') {
			throw new StandInNfe.Falha("Digito verificador da chave de acesso invalido: " + id.substring(3));
		}
		Element ide = filho(inf, "ide");
		for (String campo : new String[] {"cUF", "cNF", "mod", "serie", "nNF", "tpEmis", "tpAmb"}) {
			if (ide == null || filho(ide, campo) == null) {
				throw new StandInNfe.Falha("Elemento obrigatorio ausente: ide" + (ide == null ? "" : "/" + campo));
			}
		}
		if (filho(ide, "dhEmi") == null && filho(ide, "dEmi") == null) {
			throw new StandInNfe.Falha("Elemento obrigatorio ausente: ide/dhEmi");
		}
		Element emit = filho(inf, "emit");
		if (emit == null || (filho(emit, "CNPJ") == null && filho(emit, "CPF") == null)) {
			throw new StandInNfe.Falha("Elemento obrigatorio ausente: emit");
		}
		inf.setIdAttribute("Id", true);
		return inf;
	}

	/** The mod-11 check digit of the first 43 digits of an access key. */
	static int digito(String chave43) {
		int soma = 0;
		int peso = 2;
		for (int i = chave43.length() - 1; i >= 0; i--) {
			soma += (chave43.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		return resto < 2 ? 0 : 11 - resto;
	}

	String remessa(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		e.exigirCertificado();
		Notas notas = notas(e);
		List<Element> itens = p.todos("NFES");
		for (Element nfes : itens) {
			Nota ja = notas.porId.get(StandInCfg.texto(nfes, "ID"));
			if (ja != null && ja.cStat == 100) {
				throw new StandInNfe.Falha("Nota " + ja.id + " ja autorizada com o protocolo " + ja.protocolo);
			}
		}
		Lote lote = novoLote(notas.lotes, String.format("%s%013d", "35", ++sequencia));
		StringBuilder ids = new StringBuilder();
		for (Element nfes : itens) {
			Nota n = new Nota();
			n.id = StandInCfg.texto(nfes, "ID");
			n.recebimento = lote.data;
			n.lotes.add(lote);
			processar(e, n, StandInNfe.base64(StandInCfg.texto(nfes, "XML")));
			Nota anterior = notas.porId.put(n.id, n);
			if (anterior != null) {
				n.lotes.addAll(0, anterior.lotes);
			}
			lote.notas.add(n);
			ids.append("<STRING>").append(StandInNfe.esc(n.id)).append("</STRING>");
		}
		lote.tempoMs = Math.max(1, java.time.Duration.between(lote.data, OffsetDateTime.now(ZoneOffset.ofHours(-3))).toMillis());
		return "<ID>" + ids + "</ID>";
	}

	/** A new lot, numbered after the entity's lots, received now. */
	static Lote novoLote(List<Lote> lotes, String recibo) {
		Lote lote = new Lote();
		lote.numero = lotes.size() + 1;
		lote.data = StandInEventos.agora();
		lote.recibo = recibo;
		lotes.add(lote);
		return lote;
	}

	/** The authority's part: checks, signature and status of one note. */
	void processar(StandInNfe.Entidade e, Nota n, byte[] xml) throws Exception {
		n.xml = new String(xml, StandardCharsets.UTF_8);
		Element inf;
		try {
			// Only the root name, the infNFe Id with its check digit, seven ide fields, an
			// emission date and an emitter CNPJ or CPF are checked here, whereas the real
			// authority validates the whole note against the published NF-e XML schema before it
			// answers 225.
			inf = conferir(ler(xml));
		} catch (StandInNfe.Falha f) {
			rejeitar(n, 225, "Rejeicao: Falha no Schema XML da NFe: " + f.getMessage());
			return;
		}
		Element ide = filho(inf, "ide");
		Element emit = filho(inf, "emit");
		Element dest = filho(inf, "dest");
		n.chave = inf.getAttribute("Id").substring(3);
		n.versao = inf.getAttribute("versao");
		n.tpAmb = texto(ide, "tpAmb");
		n.cnpjDest = dest == null ? "" : texto(dest, "CNPJ") + texto(dest, "CPF");
		String emissao = texto(ide, "dhEmi").isEmpty() ? texto(ide, "dEmi") : texto(ide, "dhEmi");
		String doc = texto(emit, "CNPJ").isEmpty() ? String.format("%014d", Long.parseLong("0" + texto(emit, "CPF"))) : texto(emit, "CNPJ");
		String montada = texto(ide, "cUF") + emissao.replace("-", "").substring(2, 6) + doc + texto(ide, "mod")
				+ String.format("%03d", Integer.parseInt("0" + texto(ide, "serie"))) + String.format("%09d", Long.parseLong("0" + texto(ide, "nNF")))
				+ texto(ide, "tpEmis") + String.format("%08d", Long.parseLong("0" + texto(ide, "cNF")));
		if (!n.chave.startsWith(montada)) {
			rejeitar(n, 502, "Rejeicao: Erro na Chave de Acesso - Campo Id nao corresponde a concatenacao dos campos correspondentes");
		} else if (!n.tpAmb.equals(e.cfg.get("AMBIENTE"))) {
			rejeitar(n, 252, "Rejeicao: Ambiente informado diverge do Ambiente de recebimento");
		} else if (!doc.equals(String.format("%014d", Long.parseLong("0" + e.dados.getOrDefault("CNPJ", "") + e.dados.getOrDefault("CPF", ""))))) {
			rejeitar(n, 207, "Rejeicao: CNPJ do emitente invalido");
		} else if (chaveUsada(n)) {
			rejeitar(n, 539, "Rejeicao: Duplicidade de NF-e, com diferenca na Chave de Acesso");
		} else {
			n.xml = assinar(inf.getOwnerDocument(), inf, e.certificado);
			n.digVal = n.xml.replaceAll("(?s).*<(?:\\w+:)?DigestValue>([^<]*)<.*", "$1");
			n.cStat = 100;
			n.xMotivo = "Autorizado o uso da NF-e";
			n.protocolo = "1" + texto(ide, "cUF") + n.recebimento.format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", ++sequencia);
		}
	}

	boolean chaveUsada(Nota n) {
		for (Notas outras : porEntidade.values()) {
			for (Nota o : outras.porId.values()) {
				if (o.cStat == 100 && o.chave.equals(n.chave) && !o.id.equals(n.id)) {
					return true;
				}
			}
		}
		return false;
	}

	static void rejeitar(Nota n, int cStat, String xMotivo) {
		n.cStat = cStat;
		n.xMotivo = xMotivo;
	}

	/** An enveloped XML signature of infNFe with the entity's certificate, as text. */
	static String assinar(Document d, Element inf, StandInNfe.Certificado c) throws Exception {
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transformacoes = new ArrayList<>();
		transformacoes.add(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transformacoes.add(f.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
		Reference ref = f.newReference("#" + inf.getAttribute("Id"), f.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(c.cert)))))
				.sign(new DOMSignContext(c.chave, d.getDocumentElement()));
		return texto(d);
	}

	static String texto(Document d) throws Exception {
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	String monitorFaixa(StandInNfe.Pedido p) {
		StringBuilder sb = new StringBuilder();
		for (Nota n : faixa(p)) {
			sb.append("<MONITORNFE>").append(StandInNfe.tags("ID", n.id, "PROTOCOLO", n.protocolo.isEmpty() ? "" : n.protocolo));
			sb.append("<ERRO>");
			for (Lote l : n.lotes) {
				boolean ultimo = l == n.lotes.get(n.lotes.size() - 1);
				sb.append("<LOTENFE>").append(StandInNfe.tags("LOTE", String.valueOf(l.numero), "DATALOTE", l.data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
						"HORALOTE", l.data.format(DateTimeFormatter.ofPattern("HH:mm:ss")), "RECIBOSEFAZ", l.recibo, "CODRETRECIBO", "104", "RECMOTIVO", "Lote processado", "CODRETNFE",
						String.valueOf(ultimo ? situacao(n) : 0), "MSGRETNFE", ultimo ? motivo(n) : "Substituida por novo envio"))
						.append("</LOTENFE>");
			}
			sb.append("</ERRO>").append(StandInNfe.tags("RECOMENDACAO", recomendacao(n))).append("</MONITORNFE>");
		}
		return sb.toString();
	}

	static int situacao(Nota n) {
		return n.dhCanc != null ? 101 : n.cStat;
	}

	static String motivo(Nota n) {
		return n.dhCanc != null ? "Cancelamento de NF-e homologado" : n.xMotivo;
	}

	static String recomendacao(Nota n) {
		if (n.dhCanc != null) {
			return "NF-e cancelada";
		}
		return n.cStat == 100 ? "NF-e autorizada" : "Corrija a nota e transmita novamente";
	}

	String monitorTempo(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		String intervalo = p.campo("INTERVALO");
		if (!intervalo.matches("\\d{1,6}")) {
			throw new StandInNfe.Falha("Valor invalido para INTERVALO: " + intervalo);
		}
		OffsetDateTime desde = OffsetDateTime.now(ZoneOffset.ofHours(-3)).minusMinutes(Long.parseLong(intervalo));
		StringBuilder sb = new StringBuilder();
		long total = 0;
		int quantos = 0;
		for (Lote l : notas(e).lotes) {
			if (!l.data.isBefore(desde)) {
				sb.append("Lote ").append(l.numero).append(" recibo ").append(l.recibo).append(": ").append(l.notas.size())
						.append(" nota(s) em ").append(l.tempoMs).append(" ms|\n");
				total += l.tempoMs;
				quantos++;
			}
		}
		return StandInNfe.esc(sb.toString() + quantos + " lote(s) nos ultimos " + intervalo + " minuto(s), tempo medio "
				+ (quantos == 0 ? 0 : total / quantos) + " ms");
	}

	/** The blocks of RETORNAFAIXA, RETORNANFESTATUS, RETORNANOTASNX and RETORNANOTA. */
	String retornar(StandInNfe.Pedido p, String bloco, List<Nota> lista, boolean marcar) {
		StringBuilder sb = new StringBuilder();
		for (Nota n : lista) {
			sb.append('<').append(bloco).append('>').append(StandInNfe.tags("ID", n.id)).append("<NFE>")
					.append(StandInNfe.tags("PROTOCOLO", n.protocolo, "XML", n.cStat == 100 ? n.xml : "", "XMLPROT", n.xmlProt()))
					.append("</NFE>");
			if (n.dhCanc != null) {
				sb.append("<NFECANCELADA>").append(StandInNfe.tags("PROTOCOLO", n.protCanc, "XML", n.xmlCanc, "XMLPROT", n.xmlRetCanc))
						.append("</NFECANCELADA>");
			}
			sb.append("</").append(bloco).append('>');
			n.retornada |= marcar;
		}
		return sb.toString();
	}

	List<Nota> faixa(StandInNfe.Pedido p) {
		return faixa(p, p.campo("IDINICIAL"), p.campo("IDFINAL"));
	}

	List<Nota> faixa(StandInNfe.Pedido p, String inicio, String fim) {
		return StandInNfe.faixa(notas(s.entidade(p)).porId, inicio, fim);
	}

	/** The date, CNPJ-of-destination and flag filters of a request, each applied when sent. */
	static class Filtro {
		final LocalDate de;
		final LocalDate ate;
		final String cnpjDe;
		final String cnpjAte;
		final String flag;

		Filtro(StandInNfe.Pedido p, String campoFlag) {
			de = data(p.campo("DATADE"));
			ate = data(p.campo("DATAATE"));
			cnpjDe = p.campo("CNPJDESTINICIAL");
			cnpjAte = p.campo("CNPJDESTFINAL");
			flag = p.campo(campoFlag);
		}

		/** Whether a document received on that day, for that destination and flag, passes. */
		boolean aceita(OffsetDateTime recebimento, String cnpjDest, boolean marcado) {
			LocalDate dia = recebimento.toLocalDate();
			return (de == null || !dia.isBefore(de)) && (ate == null || !dia.isAfter(ate))
					&& (cnpjDe.isEmpty() || cnpjDest.compareTo(cnpjDe) >= 0) && (cnpjAte.isEmpty() || cnpjDest.compareTo(cnpjAte) <= 0)
					&& (flag.isEmpty() || flag.equals(marcado ? "1" : "0"));
		}
	}

	/** The filters of RETORNANFESTATUS (FLAGRETXMLAUTFX), when sent. */
	static List<Nota> filtrar(StandInNfe.Pedido p, List<Nota> lista) {
		Filtro filtro = new Filtro(p, "FLAG");
		List<Nota> filtrada = new ArrayList<>();
		for (Nota n : lista) {
			if (filtro.aceita(n.recebimento, n.cnpjDest, n.retornada)) {
				filtrada.add(n);
			}
		}
		return filtrada;
	}

	/** A date as yyyyMMdd, yyyy-MM-dd or dd/MM/yyyy; null when empty. */
	static LocalDate data(String texto) {
		if (texto.isEmpty()) {
			return null;
		}
		for (String formato : new String[] {"yyyyMMdd", "yyyy-MM-dd", "dd/MM/yyyy"}) {
			try {
				return LocalDate.parse(texto, DateTimeFormatter.ofPattern(formato));
			} catch (java.time.format.DateTimeParseException e) {
				// tenta o proximo formato
			}
		}
		throw new StandInNfe.Falha("Data invalida: " + texto);
	}

	String excluir(StandInNfe.Pedido p) {
		Notas notas = notas(s.entidade(p));
		StringBuilder sb = new StringBuilder();
		for (Element id : p.todos("STRING")) {
			Nota n = notas.porId.get(id.getTextContent().trim());
			if (n == null) {
				throw new StandInNfe.Falha("Nota " + id.getTextContent().trim() + " nao encontrada");
			}
			if (n.cStat == 100) {
				throw new StandInNfe.Falha("Nota " + n.id + " autorizada nao pode ser excluida");
			}
			notas.porId.remove(n.id);
			sb.append("<STRING>").append(StandInNfe.esc(n.id)).append("</STRING>");
		}
		return "<ID>" + sb + "</ID>";
	}

	String limparIds(StandInNfe.Pedido p) {
		Notas notas = notas(s.entidade(p));
		List<String> ids = new ArrayList<>();
		for (Element nfeId : p.todos("NFE_ID")) {
			String id = StandInCfg.texto(nfeId, "ID");
			if (StandInCfg.texto(nfeId, "TYPE").equals("1")) {
				String[] faixa = id.split(StandInCfg.texto(nfeId, "SEPARATOR").isEmpty() ? "-" : java.util.regex.Pattern.quote(StandInCfg.texto(nfeId, "SEPARATOR")), 2);
				ids.addAll(notas.porId.subMap(faixa[0], true, faixa.length > 1 ? faixa[1] : faixa[0], true).keySet());
			} else {
				for (String um : id.split(",")) {
					ids.add(um.trim());
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			Nota n = notas.porId.get(id);
			String status;
			if (n == null) {
				status = "ID nao encontrado";
			} else if (n.cStat == 100) {
				status = "ID nao liberado: nota autorizada";
			} else {
				notas.porId.remove(id);
				status = "ID liberado";
			}
			sb.append("<NFE_ID>").append(StandInNfe.tags("ID", id, "STATUS", status)).append("</NFE_ID>");
		}
		return sb.toString();
	}

	String estatisticas(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		LocalDate de = data(p.campo("DATAINICIAL"));
		LocalDate ate = data(p.campo("DATAFINAL"));
		Map<String, Integer> porStatus = new TreeMap<>();
		int total = 0;
		int autorizadas = 0;
		int canceladas = 0;
		for (Nota n : notas(e).porId.values()) {
			LocalDate dia = n.recebimento.toLocalDate();
			if ((de == null || !dia.isBefore(de)) && (ate == null || !dia.isAfter(ate))) {
				total++;
				autorizadas += n.cStat == 100 && n.dhCanc == null ? 1 : 0;
				canceladas += n.dhCanc != null ? 1 : 0;
				porStatus.merge(situacao(n) + " - " + motivo(n), 1, Integer::sum);
			}
		}
		StringBuilder sb = new StringBuilder("<ESTATISTICANFE>");
		sb.append(StandInNfe.tags("TOTAL", String.valueOf(total), "AUTORIZADAS", String.valueOf(autorizadas), "CANCELADAS",
				String.valueOf(canceladas), "REJEITADAS", String.valueOf(total - autorizadas - canceladas)));
		sb.append("<DETALHE>");
		for (Map.Entry<String, Integer> st : porStatus.entrySet()) {
			sb.append("<DETALHEESTATISTICANFESEF>").append(StandInNfe.tags("STATUS", st.getKey(), "QUANTIDADE", String.valueOf(st.getValue())))
					.append("</DETALHEESTATISTICANFESEF>");
		}
		return sb.append("</DETALHE></ESTATISTICANFE>").toString();
	}

	static Element filho(Element e, String nome) {
		for (Element f : StandInNfe.filhos(e)) {
			if (StandInNfe.local(f).equals(nome)) {
				return f;
			}
		}
		return null;
	}

	static String texto(Element e, String nome) {
		Element f = e == null ? null : filho(e, nome);
		return f == null ? "" : f.getTextContent().trim();
	}
}
