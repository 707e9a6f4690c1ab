/*
 * Stand-in signing key (part of the POS API stand-in): made once with the JDK's keytool in a
 * PKCS12 file that is not committed (target/stubs-signing.p12 by default). The API stand-in signs
 * web bundle JARs with it; the device stand-in gives its certificate to the app as the signature
 * of the installed APK, as a device knows the certificate of the APK it installed.
 */
package api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public final class Signing {
    public static final File DEFAULT = new File("target/stubs-signing.p12");
    private static final char[] PASSWORD = "stubs-only".toCharArray();
    private static final String ALIAS = "stub";

    public final PrivateKey key;
    public final Certificate[] chain;

    private Signing(PrivateKey key, Certificate[] chain) { this.key = key; this.chain = chain; }

    /** The key in that file, made first if the file is missing. */
    public static synchronized Signing load(File file) throws Exception {
        if (!file.isFile()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Zaldatec POS stand-in").redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(new ByteArrayOutputStream());
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, PASSWORD); }
        return new Signing((PrivateKey) store.getKey(ALIAS, PASSWORD), store.getCertificateChain(ALIAS));
    }

    /** The unsigned JAR's bytes, signed. */
    public byte[] sign(byte[] jar) throws Exception {
        File unsigned = File.createTempFile("bundle", ".jar");
        try {
            Files.write(unsigned.toPath(), jar);
            CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
            JarSigner signer = new JarSigner.Builder(key, path).digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipFile in = new ZipFile(unsigned)) { signer.sign(in, out); }
            return out.toByteArray();
        } finally {
            unsigned.delete();
        }
    }
}
