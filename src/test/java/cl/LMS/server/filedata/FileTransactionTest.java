/*
 * Drives FileTransactionHandler's static read, write, append, move, list and readText both inside
 * a write transaction and with a null transaction, where null works on disk directly. Each test
 * builds its own handler over a fresh temporary folder. A transaction from getWriteTransaction is
 * started before use, and after a commit or abort the next change takes a new one.
 */
package cl.LMS.server.filedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cl.LMS.server.ILMS_Transaction;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileTransactionTest
 *
 * A transaction sees its own pending writes, puts them on disk at commit and drops them at abort;
 * of two that read and write the same record, the later commit fails and writes nothing.
 */
public class FileTransactionTest
{
	@Rule
	public TemporaryFolder tmp_d = new TemporaryFolder();

	@Test
	public void commitWritesAbortDrops() throws Exception
	{
		FileTransactionHandler handler = new FileTransactionHandler(tmp_d.getRoot().getPath());
		// The school id goes through encode before it becomes part of the path; list gives the id
		// back decoded, slash and dots included.
		String path = "schools/" + FileTransactionHandler.encode("sample hs-1/..") + ".properties";
		Properties record = new Properties();
		record.setProperty("name", "Sample");

		ILMS_Transaction trans = handler.getWriteTransaction();
		trans.startTransaction();
		FileTransactionHandler.write(trans, path, record);
		FileTransactionHandler.append(trans, "errors.log", "one");
		assertEquals("Sample", FileTransactionHandler.read(trans, path).getProperty("name"));
		assertEquals(Arrays.asList("sample hs-1/.."), FileTransactionHandler.list(trans, "schools", ".properties"));
		// A null transaction reads the disk, where nothing has been written before the commit.
		assertNull(FileTransactionHandler.read(null, path));
		trans.commitTransaction();
		assertEquals("Sample", FileTransactionHandler.read(null, path).getProperty("name"));

		trans = handler.getWriteTransaction();
		trans.startTransaction();
		FileTransactionHandler.move(trans, path, "schools/renamed.properties");
		FileTransactionHandler.append(trans, "errors.log", "two");
		// Inside the transaction the moved record is no longer at its old path, and its own second
		// append is already visible in the log.
		assertNull(FileTransactionHandler.read(trans, path));
		assertEquals("one\ntwo\n", FileTransactionHandler.readText(trans, "errors.log"));
		// The abort drops both the move and the append, so the record keeps its old name and the
		// log holds only "one".
		trans.abortTransaction();
		assertEquals(Arrays.asList("sample hs-1/.."), FileTransactionHandler.list(null, "schools", ".properties"));
		assertEquals("one\n", FileTransactionHandler.readText(null, "errors.log"));
	}

	@Test
	public void laterOfTwoWritersOfARecordFails() throws Exception
	{
		FileTransactionHandler handler = new FileTransactionHandler(tmp_d.getRoot().getPath());
		ILMS_Transaction first = handler.getWriteTransaction();
		ILMS_Transaction second = handler.getWriteTransaction();
		Properties record = new Properties();
		// Both transactions read the missing record and write it before either commits, so each
		// changes what it saw as absent.
		for (int i = 0; i < 2; i++)
		{
			ILMS_Transaction trans = (i == 0) ? first : second;
			trans.startTransaction();
			assertNull(FileTransactionHandler.read(trans, "class.properties"));
			record.setProperty("students", "ann" + i);
			FileTransactionHandler.write(trans, "class.properties", record);
			FileTransactionHandler.append(trans, "errors.log", "added " + i);
		}
		first.commitTransaction();
		try
		{
			// The first commit has changed the record the second one read, so the second commit
			// throws IllegalStateException and writes nothing, its log append included.
			second.commitTransaction();
			fail("a change of another request overwritten");
		}
		catch (IllegalStateException e)
		{
		}
		assertEquals("ann0", FileTransactionHandler.read(null, "class.properties").getProperty("students"));
		assertEquals("added 0\n", FileTransactionHandler.readText(null, "errors.log"));
	}
}
