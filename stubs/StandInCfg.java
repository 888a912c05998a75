/*
 * Part of the stand-in for the electronic-invoice web service (see StandInNfe): the operations
 * that register an entity, its participants and signatories, and set or read its configuration
 * and certificate. Each CFG operation stores what it is sent and answers the setting in force; a
 * value left empty reads the stored one back.
 */
import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class StandInCfg {

	static final String[] AMBIENTES = {"", "1-Producao", "2-Homologacao"};
	static final String[] MODALIDADES = {"", "1-Normal", "2-Contingencia FS", "3-Contingencia SCAN", "4-Contingencia DPEC",
			"5-Contingencia FS-DA", "6-Contingencia SVC-AN", "7-Contingencia SVC-RS"};
	static final String[] POP = {"LOGINACCOUNT", "MAILPASSWORD", "MAILSERVER", "SSL", "TLS"};
	static final String[] SMTP = {"AUTHENTICATIONREQUERED", "LOGINACCOUNT", "MAILACCOUNT", "MAILADMIN", "MAILPASSWORD",
			"MAILSERVER", "SSL", "TLS"};
	static final String[] CCE = {"AMBIENTE", "HORARIOCCE", "HORAVERAOCCE", "VERCCE", "VERCCEEVEN", "VERCCELAYEVEN", "VERCCELAYOUT"};
	static final String[] PARAMNSE = {"INCCULT", "REGTRIB", "SIMPNAC"};
	static final String[] PARAMSPED = {"USACOLAB", "NUMRETNF", "AMBIENTE", "MODALIDADE", "VERSAONFE", "VERSAONSE", "VERSAODPEC",
			"VERSAOCTE", "USERNEOG", "PASSWORD", "CONFALL", "DOCSCOL", "AMBNFECOLAB", "AMBCTECOLAB", "NFECANCEVENTO", "NFEDISTRDANFE"};

	final StandInNfe s;

	StandInCfg(StandInNfe s) {
		this.s = s;
	}

	/** The answer to an entity or configuration operation, or null when it is none of them. */
	String responder(StandInNfe.Pedido p) throws Exception {
		switch (p.operacao) {
			case "CFGTSSVERSAO":
				return StandInNfe.VERSAO;
			case "CFGCONNECT":
				return "Conexao estabelecida com " + StandInNfe.VERSAO + " - " + s.entidades.size() + " entidade(s) cadastrada(s)";
			case "ADMEMPRESAS":
				return admEmpresas(p);
			case "GETADMEMPRESASID":
				return acharEmpresa(p.campo("CNPJ"), p.campo("CPF"), p.campo("IE"), p.campo("UF")).id;
			case "ADMPARTICIPANTES":
				return admParticipantes(p);
			case "ADMSIGNATARIOS":
				return admSignatarios(p);
			case "CFGAMBIENTE":
				return descricao(AMBIENTES, gravar(p, "AMBIENTE", "AMBIENTE", "[12]"));
			case "CFGAMBIENTENSE":
			case "CFGAMBIENTENSEEX":
				return descricao(AMBIENTES, gravar(p, "AMBIENTENSE", "AMBIENTENSE", "[12]"));
			case "CFGMODALIDADE":
				return descricao(MODALIDADES, gravar(p, "MODALIDADE", "MODALIDADE_" + modelo(p), "[1-7]"));
			case "CFGMODALIDGRV":
				return modalidadeGrv(p);
			case "CFGVERSAO":
				return gravar(p, "VERSAO", "VERSAONFE", "\\d\\.\\d\\d");
			case "CFGVERSAOCTE":
				return gravar(p, "VERSAO", "VERSAOCTE", "\\d\\.\\d\\d");
			case "CFGVERSAODPEC":
				return gravar(p, "VERSAO", "VERSAODPEC", "\\d\\.\\d\\d");
			case "CFGVERSAONSE":
				return gravar(p, "VERSAO", "VERSAONSE", "\\d\\.\\d\\d");
			case "CFGTEMPOESPERA":
				return gravar(p, "TEMPOESPERA", "TEMPOESPERA", "\\d{1,4}");
			case "CFGCCE":
				gravar(p, "AMBIENTECCE", "CCE_AMBIENTE", "[12]");
				return grupo(p, "CCE_", CCE);
			case "CFGPARAMNSE":
				return "Parametros NFS-e gravados: " + grupo(p, "NSE_", PARAMNSE).replaceAll("<[A-Z]+>([^<]*)</([A-Z]+)>", "$2=$1 ").trim();
			case "GETPARAMNSE":
				return ler(p, "NSE_", PARAMNSE);
			case "CFGPARAMSPED":
				return paramSped(p);
			case "CFGPOPMAIL":
				return grupo(p, "POP_", POP);
			case "GETPOPMAIL":
				return ler(p, "POP_", POP);
			case "CFGSMTPMAIL":
				return grupo(p, "SMTP_", SMTP);
			case "GETSMTPMAIL":
				return ler(p, "SMTP_", SMTP);
			case "CFGCERTIFICATE":
				return certificado(p);
			case "CFGCERTIFICATEPFX":
				return certificadoPfx(p);
			case "CFGREADY":
				return pronto(s.entidade(p));
			default:
				return null;
		}
	}

	String admEmpresas(StandInNfe.Pedido p) {
		Map<String, String> dados = campos(p, "EMPRESA");
		validarPessoa(dados);
		if (!dados.get("UF").matches("[A-Z]{2}")) {
			throw new StandInNfe.Falha("UF invalida: " + dados.get("UF"));
		}
		StandInNfe.Entidade e;
		try {
			e = acharEmpresa(dados.get("CNPJ"), dados.get("CPF"), dados.get("IE"), dados.get("UF"));
		} catch (StandInNfe.Falha naoAchou) {
			e = new StandInNfe.Entidade();
			e.id = String.format("%06d", s.entidades.size() + 1);
			e.cfg.put("AMBIENTE", "2");
			e.cfg.put("AMBIENTENSE", "2");
			e.cfg.put("MODALIDADE_55", "1");
			s.entidades.put(e.id, e);
		}
		e.dados.putAll(dados);
		return e.id;
	}

	StandInNfe.Entidade acharEmpresa(String cnpj, String cpf, String ie, String uf) {
		for (StandInNfe.Entidade e : s.entidades.values()) {
			boolean documento = cnpj.isEmpty() ? !cpf.isEmpty() && cpf.equals(e.dados.get("CPF")) : cnpj.equals(e.dados.get("CNPJ"));
			if (documento && ie.equals(e.dados.get("IE")) && uf.equals(e.dados.get("UF"))) {
				return e;
			}
		}
		throw new StandInNfe.Falha("Entidade nao encontrada para CNPJ/CPF " + cnpj + cpf + " IE " + ie + " UF " + uf);
	}

	String admParticipantes(StandInNfe.Pedido p) {
		Map<String, String> dados = campos(p, "PARTICIPANTE");
		StandInNfe.Entidade e = s.entidade(dados.get("ID_ENT"));
		validarPessoa(dados);
		String chave = dados.get("CNPJ") + dados.get("CPF") + "/" + dados.get("IE");
		for (Map.Entry<String, Map<String, String>> part : e.participantes.entrySet()) {
			Map<String, String> d = part.getValue();
			if (chave.equals(d.get("CNPJ") + d.get("CPF") + "/" + d.get("IE"))) {
				d.putAll(dados);
				return part.getKey();
			}
		}
		String id = String.format("%06d", e.participantes.size() + 1);
		e.participantes.put(id, dados);
		return id;
	}

	String admSignatarios(StandInNfe.Pedido p) {
		Map<String, String> dados = campos(p, "SIGNATARIO");
		StandInNfe.Entidade e = s.entidade(dados.get("ID_ENT"));
		if (!e.participantes.containsKey(dados.get("ID_PART"))) {
			throw new StandInNfe.Falha("Participante " + dados.get("ID_PART") + " nao cadastrado para a entidade " + e.id);
		}
		String chave = dados.get("ID_PART") + "/" + dados.get("COD_ASSIN");
		for (Map.Entry<String, Map<String, String>> sig : e.signatarios.entrySet()) {
			if (chave.equals(sig.getValue().get("ID_PART") + "/" + sig.getValue().get("COD_ASSIN"))) {
				sig.getValue().putAll(dados);
				return sig.getKey();
			}
		}
		String id = String.format("%06d", e.signatarios.size() + 1);
		e.signatarios.put(id, dados);
		return id;
	}

	String modalidadeGrv(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		String modalidade = p.campo("MODALIDADE");
		String motivo = p.campo("MOTIVO");
		if (!modalidade.isEmpty() && !modalidade.equals("1") && modalidade.matches("[2-7]") && motivo.length() < 15) {
			throw new StandInNfe.Falha("Motivo da contingencia deve ter ao menos 15 caracteres");
		}
		modalidade = gravar(p, "MODALIDADE", "MODALIDADE_55", "[1-7]");
		if (!motivo.isEmpty()) {
			e.cfg.put("MOTIVO", motivo);
		}
		return "<MSG>" + StandInNfe.esc("Modalidade " + descricao(MODALIDADES, modalidade) + " em vigor"
				+ (modalidade.equals("1") ? "" : ": " + e.cfg.getOrDefault("MOTIVO", ""))) + "</MSG>";
	}

	String paramSped(StandInNfe.Pedido p) {
		StandInNfe.Entidade e = s.entidade(p);
		gravar(p, "AMBIENTE", "AMBIENTE", "[12]");
		gravar(p, "MODALIDADE", "MODALIDADE_55", "[1-7]");
		for (String campo : PARAMSPED) {
			if (!campo.equals("AMBIENTE") && !campo.equals("MODALIDADE")) {
				gravar(p, campo, campo, ".*");
			}
		}
		for (org.w3c.dom.Element doc : p.todos("CFGDOC")) {
			String modelo = texto(doc, "DOCUMENTOMODELO");
			String ambiente = texto(doc, "DOCUMENTOAMBIENTE");
			if (!ambiente.matches("[12]")) {
				throw new StandInNfe.Falha("Ambiente invalido para o documento " + modelo + ": " + ambiente);
			}
			e.cfg.put("AMBIENTE_DOC_" + modelo, ambiente);
		}
		StringBuilder sb = new StringBuilder();
		for (String campo : PARAMSPED) {
			String valor = e.cfg.getOrDefault(campo.equals("MODALIDADE") ? "MODALIDADE_55" : campo, "");
			if (campo.equals("AMBIENTE")) {
				valor = descricao(AMBIENTES, valor);
			} else if (campo.equals("MODALIDADE")) {
				valor = descricao(MODALIDADES, valor);
			}
			sb.append(sb.length() == 0 ? "" : "\n").append(campo).append(": ").append(valor);
		}
		for (Map.Entry<String, String> c : e.cfg.entrySet()) {
			if (c.getKey().startsWith("AMBIENTE_DOC_")) {
				sb.append("\nDOCUMENTO ").append(c.getKey().substring(13)).append(": ").append(descricao(AMBIENTES, c.getValue()));
			}
		}
		return StandInNfe.esc(sb.toString());
	}

	String certificado(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		StandInNfe.Certificado c = new StandInNfe.Certificado();
		try {
			c.cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(StandInNfe.base64(p.campo("CERTIFICATE"))));
		} catch (java.security.cert.CertificateException ex) {
			throw new StandInNfe.Falha("Certificado ilegivel: " + ex.getMessage());
		}
		byte[] chave = StandInNfe.base64(p.campo("PRIVATEKEY"));
		String pem = new String(chave, java.nio.charset.StandardCharsets.US_ASCII);
		boolean cifrada = pem.contains("ENCRYPTED PRIVATE KEY");
		if (pem.contains("-----BEGIN")) {
			chave = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		}
		if (cifrada) {
			try {
				EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(chave);
				String algoritmo = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
				Cipher cifra = Cipher.getInstance(algoritmo);
				cifra.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algoritmo)
						.generateSecret(new PBEKeySpec(p.campo("PASSWORD").toCharArray())), info.getAlgParameters());
				chave = info.getKeySpec(cifra).getEncoded();
			} catch (Exception ex) {
				throw new StandInNfe.Falha("Password Invalida para a chave privada");
			}
		}
		try {
			c.chave = KeyFactory.getInstance(c.cert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(chave));
		} catch (Exception ex) {
			throw new StandInNfe.Falha("Chave privada ilegivel: " + ex.getMessage());
		}
		conferir(c);
		e.certificado = c;
		return StandInNfe.esc("Certificado registrado para a entidade " + e.id + ": " + nomeComum(c.cert));
	}

	String certificadoPfx(StandInNfe.Pedido p) throws Exception {
		StandInNfe.Entidade e = s.entidade(p);
		e.certificado = lerPfx(p.campo("CERTIFICATE"), p.campo("PASSWORD"));
		return StandInNfe.esc(descrever(e.certificado));
	}

	/** Reads a PKCS#12 file sent in Base64: its first key entry and certificate. */
	static StandInNfe.Certificado lerPfx(String base64, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			ks.load(new ByteArrayInputStream(StandInNfe.base64(base64)), senha.toCharArray());
		} catch (java.io.IOException ex) {
			if (ex.getCause() instanceof java.security.UnrecoverableKeyException || String.valueOf(ex.getMessage()).contains("password")) {
				throw new StandInNfe.Falha("Password Invalida");
			}
			throw new StandInNfe.Falha("Arquivo PFX ilegivel: " + ex.getMessage());
		}
		for (Enumeration<String> a = ks.aliases(); a.hasMoreElements();) {
			String alias = a.nextElement();
			if (ks.isKeyEntry(alias)) {
				StandInNfe.Certificado c = new StandInNfe.Certificado();
				c.chave = (PrivateKey) ks.getKey(alias, senha.toCharArray());
				c.cert = (X509Certificate) ks.getCertificate(alias);
				conferir(c);
				return c;
			}
		}
		throw new StandInNfe.Falha("Arquivo PFX sem chave privada");
	}

	/** The certificate lines that the commands print after 1|. */
	static String descrever(StandInNfe.Certificado c) {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		return "Certificado - Ok\nPassword - Ok\nEmpresa: " + nomeComum(c.cert) + "\nValidade: " + f.format(c.cert.getNotBefore())
				+ " a " + f.format(c.cert.getNotAfter());
	}

	/** Refuses a key that does not sign for the certificate's public key. */
	static void conferir(StandInNfe.Certificado c) throws Exception {
		String alg = c.cert.getPublicKey().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + c.cert.getPublicKey().getAlgorithm();
		Signature sig = Signature.getInstance(alg);
		sig.initSign(c.chave);
		sig.update(new byte[] {1, 2, 3});
		byte[] assinatura = sig.sign();
		sig.initVerify(c.cert.getPublicKey());
		sig.update(new byte[] {1, 2, 3});
		if (!sig.verify(assinatura)) {
			throw new StandInNfe.Falha("Chave privada nao corresponde ao certificado");
		}
	}

	static String nomeComum(X509Certificate cert) {
		String dn = cert.getSubjectX500Principal().getName();
		for (String parte : dn.split(",")) {
			if (parte.trim().startsWith("CN=")) {
				return parte.trim().substring(3);
			}
		}
		return dn;
	}

	String pronto(StandInNfe.Entidade e) {
		if (e.certificado == null) {
			throw new StandInNfe.Falha("Entidade " + e.id + " nao esta pronta: certificado digital nao configurado");
		}
		if (e.certificado.cert.getNotAfter().before(new java.util.Date())) {
			throw new StandInNfe.Falha("Entidade " + e.id + " nao esta pronta: certificado digital vencido");
		}
		return StandInNfe.esc("Entidade " + e.id + " pronta para transmissao - ambiente " + descricao(AMBIENTES, e.cfg.get("AMBIENTE"))
				+ " - modalidade " + descricao(MODALIDADES, e.cfg.get("MODALIDADE_55")));
	}

	/** Stores field under chave when it is sent and matches dominio, and answers what is in force. */
	String gravar(StandInNfe.Pedido p, String campo, String chave, String dominio) {
		StandInNfe.Entidade e = s.entidade(p);
		String valor = p.campo(campo);
		if (!valor.isEmpty()) {
			if (!valor.matches(dominio)) {
				throw new StandInNfe.Falha("Valor invalido para " + campo + ": " + valor);
			}
			e.cfg.put(chave, valor);
		}
		return e.cfg.getOrDefault(chave, "");
	}

	/** Stores each sent field of a group under prefixo and answers the group as elements. */
	String grupo(StandInNfe.Pedido p, String prefixo, String[] nomes) {
		for (String nome : nomes) {
			if (!(prefixo + nome).equals("CCE_AMBIENTE")) {
				gravar(p, nome, prefixo + nome, ".*");
			}
		}
		return ler(p, prefixo, nomes);
	}

	String ler(StandInNfe.Pedido p, String prefixo, String[] nomes) {
		StandInNfe.Entidade e = s.entidade(p);
		StringBuilder sb = new StringBuilder();
		for (String nome : nomes) {
			sb.append(StandInNfe.tags(nome, e.cfg.getOrDefault(prefixo + nome, "")));
		}
		return sb.toString();
	}

	static String descricao(String[] tabela, String codigo) {
		for (String d : tabela) {
			if (!d.isEmpty() && d.startsWith(codigo + "-")) {
				return d;
			}
		}
		return codigo;
	}

	static String modelo(StandInNfe.Pedido p) {
		return p.campo("MODELO").isEmpty() ? "55" : p.campo("MODELO");
	}

	static void validarPessoa(Map<String, String> dados) {
		String cnpj = dados.getOrDefault("CNPJ", "");
		String cpf = dados.getOrDefault("CPF", "");
		if (dados.getOrDefault("NOME", "").isEmpty()) {
			throw new StandInNfe.Falha("NOME nao informado");
		}
		if (!(cnpj.matches("\\d{14}") && cpf.isEmpty()) && !(cpf.matches("\\d{11}") && cnpj.isEmpty())) {
			throw new StandInNfe.Falha("Informe o CNPJ (14 digitos) ou o CPF (11 digitos)");
		}
	}

	/** The leaf fields under the first element named grupo, by name. */
	static Map<String, String> campos(StandInNfe.Pedido p, String grupo) {
		Map<String, String> dados = new LinkedHashMap<>();
		org.w3c.dom.Element g = StandInNfe.primeiro(p.corpo, grupo);
		if (g == null) {
			throw new StandInNfe.Falha("Grupo " + grupo + " nao informado");
		}
		for (org.w3c.dom.Element f : StandInNfe.filhos(g)) {
			dados.put(StandInNfe.local(f), f.getTextContent().trim());
		}
		return dados;
	}

	static String texto(org.w3c.dom.Element e, String nome) {
		org.w3c.dom.Element f = StandInNfe.primeiro(e, nome);
		return f == null ? "" : f.getTextContent().trim();
	}
}
