package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.LMS.server.XMLRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XMLRequestHandlerMainTest
 *
 * XMLRequestHandler.main on a copy of the sample data (LMS_DATA_DIR) logs the Class Skills
 * Report that ReportJobsTest expects of the same work. Logger keeps the System.err it finds when
 * it loads, so the log is redirected to a buffer before any LMS class loads (surefire runs each
 * test class in its own JVM).
 */
public class XMLRequestHandlerMainTest
{
	private static final ByteArrayOutputStream	LOG = new ByteArrayOutputStream();

	static
	{
		System.setErr(new PrintStream(LOG, true));
	}

	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void mainLogsTheClassSkillsReportOfTheSampleData() throws Exception
	{
		Path sample = new File(XMLRequestHandlerMainTest.class.getResource("/cl/LMS/server/filedata/sample").toURI()).toPath();
		for (Iterator i = Files.walk(sample).iterator(); i.hasNext(); )
		{
			Path from = (Path)i.next();
			Path to = tmp_d.getRoot().toPath().resolve(sample.relativize(from).toString());
			if (!Files.isDirectory(to))
				Files.copy(from, to);
		}
		System.setProperty("LMS_DATA_DIR", tmp_d.getRoot().getPath());
		XMLRequestHandler.main(new String[0]);

		String log = LOG.toString();
		int start = log.indexOf("REPORT OUTPUT: \n\n");
		int end = log.indexOf("</LMS:Response>", start);
		assertTrue(log, start >= 0 && end >= 0);
		String response = log.substring(start + "REPORT OUTPUT: \n\n".length(), end + "</LMS:Response>".length());
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(response))).getDocumentElement();
		assertEquals("LMS_OK", root.getAttribute("error_status"));
		NodeList nodes = root.getElementsByTagName("LMS:Report");
		String[] reports = new String[nodes.getLength()];
		for (int i = 0; i < reports.length; i++)
			reports[i] = nodes.item(i).getTextContent();
		ReportJobsTest.assertClassSkills(reports);
	}
}
