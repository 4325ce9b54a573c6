/*
 * Sets up the XMPP chat server for the tests in two steps that share DIR. trustCertificate makes
 * one self-signed certificate and points the JVM's trust and key stores at it. start writes a
 * configuration that uses that certificate, launches the server as a child process, polls its
 * port, creates a chat account for every existing backend user and hooks Backend so later
 * registrations get one too. Every external command goes through run, which throws on a non-zero
 * exit.
 */
package com.cyvivex.yifangdong;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import standin.Backend;

/**
 * The chat server for the tests: Debian's Prosody on 127.0.0.1:5222 with a configuration of the
 * project's own, STARTTLS on a self-signed certificate that the JVM trusts, and a chat account
 * (mobile / chatpass) for every user of the backend stand-in. Prosody runs as the prosody user, so
 * its files are kept in the system's temporary folder, which that user can reach whatever the
 * checkout's path: one folder for each checkout.
 */
public final class ChatServer {

	public static final String DOMAIN = "localhost";
	/**
	 * The folder name is the hex hash of the working directory's absolute path, so separate
	 * checkouts get separate folders and reruns of one checkout reuse its folder.
	 */
	private static final File DIR = new File(System.getProperty("java.io.tmpdir"),
			"prosody-" + Integer.toHexString(new File("").getAbsolutePath().hashCode()));
	private static final File CONFIG = new File(DIR, "prosody.cfg.lua");
	private static Process prosody;

	private ChatServer() {
	}

	/**
	 * Makes the certificate of the servers on this machine (Prosody's, and the backend stand-in's key
	 * store) and has the JVM trust it. The JVM reads its key and trust stores once, at the first TLS
	 * use, so this runs before the backend starts and before any app code.
	 */
	static void trustCertificate() throws IOException, InterruptedException {
		DIR.mkdirs();
		// Makes a fresh RSA 2048 key without a passphrase and a 30-day certificate; the
		// subjectAltName lets hostname checks for the domain pass.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=" + DOMAIN,
				"-addext", "subjectAltName=DNS:" + DOMAIN, "-keyout", DIR + "/key.pem", "-out", DIR + "/cert.pem");
		// keytool refuses to import under an alias that already exists, so the store from an
		// earlier run is deleted first.
		new File(DIR, "truststore.jks").delete();
		run("keytool", "-importcert", "-noprompt", "-alias", "prosody", "-file", DIR + "/cert.pem",
				"-keystore", DIR + "/truststore.jks", "-storepass", "changeit");
		// Packs the same key and certificate as PKCS#12, so the server key store that the system
		// properties name presents the certificate the trust store holds.
		run("openssl", "pkcs12", "-export", "-in", DIR + "/cert.pem", "-inkey", DIR + "/key.pem",
				"-out", DIR + "/server.p12", "-passout", "pass:changeit");
		// Process-wide settings; they take effect only if nothing has used TLS yet.
		System.setProperty("javax.net.ssl.trustStore", DIR + "/truststore.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.keyStore", DIR + "/server.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
	}

	public static synchronized void start(Backend backend) throws Exception {
		// Makes start idempotent while the server process is alive; synchronized keeps two callers
		// from launching two servers.
		if (prosody != null && prosody.isAlive())
			return;
		new File(DIR, "data").mkdirs();
		Files.write(CONFIG.toPath(), String.join("\n",
				"pidfile = \"" + DIR + "/prosody.pid\"",
				"data_path = \"" + DIR + "/data\"",
				"log = { info = \"" + DIR + "/prosody.log\" }",
				"modules_enabled = { \"roster\", \"saslauth\", \"tls\", \"disco\", \"ping\" }",
				"modules_disabled = { \"s2s\" }",
				"interfaces = { \"127.0.0.1\" }",
				"c2s_ports = { 5222 }",
				"c2s_require_encryption = true",
				"allow_unencrypted_plain_auth = true",
				"authentication = \"internal_plain\"",
				"ssl = { key = \"" + DIR + "/key.pem\", certificate = \"" + DIR + "/cert.pem\" }",
				"VirtualHost \"" + DOMAIN + "\"", "").getBytes(StandardCharsets.UTF_8));
		// Gives the server's user ownership of the folder, so it can read the key and write its
		// data, pid and log files.
		run("chown", "-R", "prosody", DIR.getPath());
		// -F keeps the server in the foreground, so this Process is the server itself and
		// destroying it stops the server.
		prosody = new ProcessBuilder("runuser", "-u", "prosody", "--", "prosody", "--config", CONFIG.getPath(), "-F")
				.redirectErrorStream(true).redirectOutput(new File(DIR, "console.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(prosody::destroy));
		// Polls every 100 ms: a successful connection ends the loop, and the server dying or 20 s
		// passing throws with the console log attached.
		for (long deadline = System.currentTimeMillis() + 20000;; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", 5222)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline || !prosody.isAlive())
					throw new IllegalStateException("prosody did not start: " + new String(
							Files.readAllBytes(new File(DIR, "console.log").toPath()), StandardCharsets.UTF_8), e);
			}
		}
		// Accounts for users the backend already holds; the hook on the next line covers users
		// registered afterwards.
		for (Map<String, Object> user : backend.accounts.users.values())
			register(user);
		backend.accounts.onRegister = ChatServer::register;
	}

	/** The backend makes each new user's chat account, as the real backend would. */
	private static void register(Map<String, Object> user) {
		try {
			// The chat login is the user's mobile on the chat domain, with the record's chatpass
			// as password.
			run("runuser", "-u", "prosody", "--", "prosodyctl", "--config", CONFIG.getPath(), "register",
					String.valueOf(user.get("mobile")), DOMAIN, String.valueOf(user.get("chatpass")));
		} catch (Exception e) {
			// Turns the checked exceptions into an unchecked one, since the method is also used as
			// the backend's registration callback.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a command and waits for it; stderr is merged into stdout.
	 */
	private static void run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waiting, so a full pipe cannot block the child while this thread
		// waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", command) + ": " + out);
	}
}
