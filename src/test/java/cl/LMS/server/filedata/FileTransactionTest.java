package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cl.LMS.server.ILMS_Transaction;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileTransactionTest
 *
 * A transaction sees its own pending writes, puts them on disk at commit and drops them at abort.
 */
public class FileTransactionTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void commitWritesAbortDrops() throws Exception
	{
		FileTransactionHandler handler = new FileTransactionHandler(tmp_d.getRoot().getPath());
		String path = "schools/" + FileTransactionHandler.encode("sample hs-1/..") + ".properties";
		Properties record = new Properties();
		record.setProperty("name", "Sample");

		ILMS_Transaction trans = handler.getWriteTransaction();
		trans.startTransaction();
		FileTransactionHandler.write(trans, path, record);
		FileTransactionHandler.append(trans, "errors.log", "one");
		assertEquals("Sample", FileTransactionHandler.read(trans, path).getProperty("name"));
		assertEquals(Arrays.asList("sample hs-1/.."), FileTransactionHandler.list(trans, "schools", ".properties"));
		assertNull(FileTransactionHandler.read(null, path));
		trans.commitTransaction();
		assertEquals("Sample", FileTransactionHandler.read(null, path).getProperty("name"));

		trans = handler.getWriteTransaction();
		trans.startTransaction();
		FileTransactionHandler.move(trans, path, "schools/renamed.properties");
		FileTransactionHandler.append(trans, "errors.log", "two");
		assertNull(FileTransactionHandler.read(trans, path));
		assertEquals("one\ntwo\n", FileTransactionHandler.readText(trans, "errors.log"));
		trans.abortTransaction();
		assertEquals(Arrays.asList("sample hs-1/.."), FileTransactionHandler.list(null, "schools", ".properties"));
		assertEquals("one\n", FileTransactionHandler.readText(null, "errors.log"));
	}
}
