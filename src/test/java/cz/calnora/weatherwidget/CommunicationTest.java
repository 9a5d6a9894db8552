/*
 * Tests `Communication.http` against local JDK servers. A plain HTTP echo server checks the status
 * code, body and content type for GET, sent when the body argument is null, and for POST. An
 * unresolvable host checks the -1 result and the error message. An HTTPS server with a key pair
 * made by keytool checks that the server certificate must be trusted and must match the requested
 * host name. Both servers share the `ECHO` handler.
 */
package cz.calnora.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The JDK's TLS instead of Conscrypt, so that a test can choose the trusted certificates. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunicationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Replies with status 201 rather than 200, so the tests can see that the server's own code is
	 * passed through. The body is the method, a space, and the request body. It is encoded before
	 * its length is taken, because `sendResponseHeaders` needs the byte count, which differs from
	 * the character count for non-ASCII text.
	 */
	private static final HttpHandler ECHO = exchange -> {
		byte[] body = (exchange.getRequestMethod() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(201, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	};

	@Test
	public void getAndPostReturnStatusBodyAndContentType() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back through `getAddress`.
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", ECHO);
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
		try {
			Communication comm = new Communication();
			// A null body makes a GET with no request body, hence the reply "GET " with its
			// trailing space.
			assertEquals(201, comm.http(url, null));
			assertEquals("GET ", new String(comm.getData(), StandardCharsets.UTF_8));
			assertEquals("text/plain", comm.getContentType());
			// A non-null body is sent as POST. The non-ASCII character coming back intact shows
			// UTF-8 is used on both ends.
			assertEquals(201, comm.http(url, "<t>čas</t>"));
			assertEquals("POST <t>čas</t>", new String(comm.getData(), StandardCharsets.UTF_8));
		} finally {
			// Stopping in `finally` frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void unknownHostGivesMinusOneAndMessage() {
		Communication comm = new Communication();
		// The host cannot be resolved, so `http` returns -1 and stores the message checked below.
		assertEquals(-1, comm.http("http://unknown-host.example/weather/getImage.php", null));
		assertEquals("problém s připojením k síti", comm.getErrorMessage());
	}

	@Test
	public void httpsChecksCertificateAndHostName() throws Exception {
		File keys = new File(folder.getRoot(), "server.p12");
		// Runs keytool from the same JDK to make a self-signed RSA key pair whose CN and DNS name
		// are both radar-service.example. `inheritIO` sends its output to the test log, and an
		// exit code of 0 is required.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=radar-service.example", "-ext", "san=dns:radar-service.example")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// The key manager supplies the server certificate. The nulls select the default trust
		// managers and random source.
		tls.init(kmf.getKeyManagers(), null, null);
		// Communication connects https to port 443 whatever the URL says
		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ECHO);
		server.start();
		try {
			Communication comm = new Communication();
			// The trust-store properties are not set yet, so the self-signed certificate is
			// rejected and the call returns -1.
			assertEquals("untrusted certificate", -1, comm.http("https://radar-service.example/", null));
			// Pointing the trust store at the same PKCS12 file makes its certificate trusted for
			// the next call.
			System.setProperty("javax.net.ssl.trustStore", keys.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			assertEquals(201, comm.http("https://radar-service.example/", null));
			// The same server answers on this name, but the certificate names only
			// radar-service.example, so host-name checking fails.
			assertEquals("another host name", -1, comm.http("https://localhost/", null));
			assertTrue(comm.getErrorMessage(), comm.getErrorMessage().contains("hostname"));
		} finally {
			// The properties are cleared so that later tests in the same JVM do not inherit this
			// trust store.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			server.stop(0);
		}
	}
}
