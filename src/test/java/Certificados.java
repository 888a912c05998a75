/*
 * Test helper: makes a key pair and certificate with keytool, as a PKCS#12 file, a PEM
 * certificate and a PKCS#8 key file, for the certificate commands. Nothing is committed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

public class Certificados {

	/** The PFX file, the certificate and the private key, in that order. */
	static File[] gerar(String nome, String senha) throws Exception {
		File dir = Files.createTempDirectory("cert").toFile();
		File pfx = new File(dir, "cert.pfx");
		File cer = new File(dir, "cert.pem");
		File key = new File(dir, "cert.key");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		executar(keytool, "-genkeypair", "-alias", "nfe", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + nome + ", C=BR",
				"-validity", "365", "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", senha, "-keypass", senha);
		executar(keytool, "-exportcert", "-rfc", "-alias", "nfe", "-keystore", pfx.getPath(), "-storepass", senha, "-file", cer.getPath());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pfx)) {
			ks.load(in, senha.toCharArray());
		}
		Files.write(key.toPath(), ks.getKey("nfe", senha.toCharArray()).getEncoded());
		return new File[] {pfx, cer, key};
	}

	static void executar(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) {
			throw new AssertionError("keytool failed: " + String.join(" ", cmd));
		}
	}
}
