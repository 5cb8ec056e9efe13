package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SslTransportTest
 *
 * A round trip with USE_SSL: the server's JKS keystore is made by the JDK's keytool in a temp
 * folder, and the client trusts it through javax.net.ssl.trustStore. The properties are read once
 * per JVM, so they are set before any LMS class loads.
 */
public class SslTransportTest
{
	static
	{
		try
		{
			File dir = Files.createTempDirectory("lms-ssl").toFile();
			File keystore = new File(dir, "server.jks");
			dir.deleteOnExit();
			keystore.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
					"-alias", "lms", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			System.setProperty("USE_SSL", "true");
			System.setProperty("SSL_KEYSTORE", keystore.getPath());
			System.setProperty("SSL_KEYSTORE_PASSWORD", "secret");
			System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void createSchoolAndReadItBack() throws Exception
	{
		TestServer server = new TestServer(tmp_d.getRoot());
		TestServer.createSchool(server.client_d, "tls hs-40003");
		assertEquals("tls hs-40003", server.client_d.getSchoolInfo("tls hs-40003").getInternalState().getSchoolName());
	}
}
