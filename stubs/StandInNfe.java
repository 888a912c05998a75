/*
 * Stand-in for the electronic-invoice web service that the zenlafen.nfe.utils.metodo classes call
 * at PROXY_NFE. That service can't be had here, so this small HTTP SOAP server, written from what
 * the metodo classes send and what the funcao commands read back, answers them on 127.0.0.1 for
 * tests and tries. It keeps its state in memory for the life of the process, per entity (ID_ENT),
 * and computes every answer from the request and from what earlier requests stored.
 *
 * Start: java -cp target/test-classes StandInNfe <port> <usertoken>
 * then point the commands at it with PROXY_NFE=127.0.0.1:<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInNfe {

	/** Namespace base of the replies, as the commands strip it off. */
	static final String NS_RESPOSTA = "http://webservices.totvs.com.br/";
	static final String VERSAO = "StandIn 1.0";

	final String token;
	final Map<String, Entidade> entidades = new LinkedHashMap<>();
	final StandInCfg cfg = new StandInCfg(this);
	final StandInNotas notas = new StandInNotas(this);
	final StandInEventos eventos = new StandInEventos(this);
	final StandInNfse nfse = new StandInNfse(this);
	final StandInCle cle = new StandInCle(this);
	HttpServer servidor;

	/** A registered entity: its registration fields, settings, participants and signatories. */
	static class Entidade {
		String id;
		Map<String, String> dados = new LinkedHashMap<>();
		Map<String, String> cfg = new LinkedHashMap<>();
		Map<String, Map<String, String>> participantes = new LinkedHashMap<>();
		Map<String, Map<String, String>> signatarios = new LinkedHashMap<>();
		Certificado certificado;
		Certificado certificadoNfse;

		/** The certificate the entity registered, or a fault when it has none. */
		Certificado exigirCertificado() {
			if (certificado == null) {
				throw new Falha("Entidade " + id + " sem certificado digital configurado");
			}
			return certificado;
		}
	}

	/** A certificate and key read from what CFGCERTIFICATE or CFGCERTIFICATEPFX sent. */
	static class Certificado {
		java.security.cert.X509Certificate cert;
		java.security.PrivateKey chave;
	}

	/** A SOAP fault answer. */
	static class Falha extends RuntimeException {
		Falha(String mensagem) {
			super(mensagem);
		}
	}

	/** A part of the service: its answer to a request, or null when the operation is not its own. */
	interface Parte {
		String responder(Pedido p) throws Exception;
	}

	/** One request: its operation, service path and fields by name, prefixes taken off. */
	static class Pedido {
		String operacao;
		String caminho;
		Element corpo;

		String campo(String nome) {
			return StandInCfg.texto(corpo, nome);
		}

		List<Element> todos(String nome) {
			List<Element> lista = new ArrayList<>();
			coletar(corpo, nome, lista);
			return lista;
		}
	}

	StandInNfe(String token) {
		this.token = token;
	}

	public static void main(String[] args) throws IOException {
		StandInNfe s = iniciar(Integer.parseInt(args[0]), args[1]);
		System.out.println("Stand-in listening on 127.0.0.1:" + s.servidor.getAddress().getPort());
	}

	public static StandInNfe iniciar(int porta, String token) throws IOException {
		StandInNfe s = new StandInNfe(token);
		s.servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		s.servidor.createContext("/", s::atender);
		s.servidor.start();
		return s;
	}

	void atender(HttpExchange troca) throws IOException {
		String resposta;
		try {
			byte[] corpo = troca.getRequestBody().readAllBytes();
			Pedido p = ler(corpo);
			p.caminho = troca.getRequestURI().getPath();
			synchronized (this) {
				resposta = envelope(p, responder(p));
			}
		} catch (Falha f) {
			resposta = falha("SOAP-ENV:Client", f.getMessage());
		} catch (Exception e) {
			resposta = falha("SOAP-ENV:Server", String.valueOf(e));
		}
		byte[] saida = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		troca.sendResponseHeaders(200, saida.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(saida);
		}
	}

	static Pedido ler(byte[] corpo) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document d;
		try {
			// A SOAP stack reads names with their namespaces, so an undeclared prefix is refused.
			f.newDocumentBuilder().parse(new ByteArrayInputStream(corpo));
			f.setNamespaceAware(false);
			d = f.newDocumentBuilder().parse(new ByteArrayInputStream(corpo));
		} catch (Exception e) {
			throw new Falha("Requisicao SOAP mal formada: " + e.getMessage());
		}
		Element body = primeiro(d.getDocumentElement(), "Body");
		Element op = body == null ? null : filhos(body).stream().findFirst().orElse(null);
		if (op == null) {
			throw new Falha("Requisicao SOAP sem operacao");
		}
		Pedido p = new Pedido();
		p.operacao = local(op);
		p.corpo = op;
		return p;
	}

	String responder(Pedido p) throws Exception {
		if (!p.operacao.equals("CFGTSSVERSAO") && !token.equals(p.campo("USERTOKEN"))) {
			throw new Falha("USERTOKEN invalido");
		}
		for (Parte parte : new Parte[] {cfg::responder, cle::responder, notas::responder, eventos::responder, nfse::responder}) {
			String r = parte.responder(p);
			if (r != null) {
				return r;
			}
		}
		throw new Falha("Metodo " + p.operacao + " nao suportado em " + p.caminho);
	}

	/** The entity named by ID_ENT, or a fault. */
	Entidade entidade(Pedido p) {
		return entidade(p.campo("ID_ENT"));
	}

	Entidade entidade(String id) {
		Entidade e = entidades.get(id);
		if (e == null) {
			throw new Falha("Entidade " + id + " nao cadastrada");
		}
		return e;
	}

	String envelope(Pedido p, String resultado) {
		String ns = NS_RESPOSTA + (p.caminho.endsWith("nfse001.apw") ? "nfse001.apw" : "nfsebra.apw");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + p.operacao + "RESPONSE xmlns=\"" + ns + "\"><" + p.operacao + "RESULT>" + resultado + "</" + p.operacao
				+ "RESULT></" + p.operacao + "RESPONSE></soap:Body></soap:Envelope>";
	}

	static String falha(String codigo, String mensagem) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>" + codigo + "</faultcode><faultstring>" + esc(mensagem)
				+ "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/** The values whose IDs lie from de to ate, in ID order; none when de comes after ate. */
	static <T> List<T> faixa(java.util.TreeMap<String, T> mapa, String de, String ate) {
		return de.compareTo(ate) > 0 ? new ArrayList<>() : new ArrayList<>(mapa.subMap(de, true, ate, true).values());
	}

	/** Element text, XML-escaped for an answer. */
	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The plain text of a value escaped for XML. */
	static String desescapar(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** name-value pairs as elements, in order. */
	static String tags(String... nomesValores) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nomesValores.length; i += 2) {
			sb.append('<').append(nomesValores[i]).append('>').append(esc(nomesValores[i + 1])).append("</")
					.append(nomesValores[i]).append('>');
		}
		return sb.toString();
	}

	static byte[] base64(String texto) {
		try {
			return Base64.getMimeDecoder().decode(texto);
		} catch (IllegalArgumentException e) {
			throw new Falha("Conteudo Base64 invalido");
		}
	}

	static String local(Node n) {
		String nome = n.getNodeName();
		return nome.substring(nome.indexOf(':') + 1);
	}

	static List<Element> filhos(Element e) {
		List<Element> lista = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				lista.add((Element) n);
			}
		}
		return lista;
	}

	static Element primeiro(Element e, String nome) {
		for (Element f : filhos(e)) {
			if (local(f).equals(nome)) {
				return f;
			}
			Element achado = primeiro(f, nome);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	static void coletar(Element e, String nome, List<Element> lista) {
		for (Element f : filhos(e)) {
			if (local(f).equals(nome)) {
				lista.add(f);
			} else {
				coletar(f, nome, lista);
			}
		}
	}
}
