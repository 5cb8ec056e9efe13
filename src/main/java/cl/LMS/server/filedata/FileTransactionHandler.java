package cl.LMS.server.filedata;

import cl.LMS.exception.LMS_StartupException;
import cl.LMS.server.ILMS_Transaction;
import cl.LMS.server.ITransactionHandler;
import cl.utilities.Logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * File storage and its transactions. Every file of the data layer is reached through the static
 * storage API below, by a path relative to the data directory (system property LMS_DATA_DIR),
 * always written with '/':
 * <ul>
 * <li>read(trans, path) / write(trans, path, props) / delete(trans, path): a java.util.Properties
 *     record; read gives null when the file does not exist.</li>
 * <li>readText(trans, path) / append(trans, path, line): a text log; append adds line + "\n".</li>
 * <li>list(trans, dir, suffix): decoded ids of the files directly in dir whose names end with
 *     suffix, sorted.</li>
 * <li>move(trans, from, to): moves the file from, and every file under the directory from/.</li>
 * <li>encode(id) / decode(name): ids in file names; letters, digits, '-' and '_' stay, every
 *     other UTF-8 byte becomes %XX.</li>
 * </ul>
 * A transaction buffers its writes, deletes and appends; reads through it see them first.
 * commitTransaction writes each file to a temp file and renames it, appends the lines, under one
 * short global lock; abort, or never committing, drops the buffer. A commit that would write a
 * file another request has changed since this transaction read it writes nothing and throws, so
 * no request's work is lost to another's. start only empties the buffer,
 * so commit without start works and no lock is held between start and commit. Read and write
 * transactions are the same (reads may write). A null transaction writes straight through.
 * <p>Layout (ids encoded): schools/&lt;school&gt;.properties is the school record and
 * schools/&lt;school&gt;/ holds everything else of that school, with no school id stored inside,
 * so renaming a school is a move; curricula/custom/&lt;curriculum id, lower case&gt;.properties
 * holds custom curricula (keys name, type, unit.count, unit.0 ...); errors.log at the root.</p>
 */
public class FileTransactionHandler implements ITransactionHandler
{
	static final String		CUSTOM_CURRICULA_DIR = 	"curricula/custom";
	private static final Object	commit_lock_d = 	new Object();
	private static final String	DELETED = 			new String("deleted");
	private static File			data_dir_d = 		null;

	public FileTransactionHandler(String data_dir) throws LMS_StartupException
	{
		File dir = data_dir == null ? null : new File(data_dir);
		if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite())
			throw new LMS_StartupException("Unusable data directory LMS_DATA_DIR=" + data_dir);
		data_dir_d = dir;
	}

	public ILMS_Transaction getWriteTransaction()
	{
		return new FileTransaction(false);
	}

	public ILMS_Transaction getReadTransaction()
	{
		return new FileTransaction(false);
	}

	public void releaseTransaction(ILMS_Transaction trans)
	{
	}

	static String customCurriculumPath(String curriculum_id)
	{
		return CUSTOM_CURRICULA_DIR + "/" + encode(curriculum_id.toLowerCase()) + ".properties";
	}

	static String encode(String id)
	{
		StringBuffer buf = new StringBuffer();
		byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			char c = (char)(bytes[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
				buf.append(c);
			else
				buf.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
		}
		return buf.toString();
	}

	static String decode(String name)
	{
		try
		{
			return URLDecoder.decode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Properties read(ILMS_Transaction trans, String path) throws IOException
	{
		String text = readText(trans, path);
		if (text == null)
			return null;
		Properties props = new Properties();
		props.load(new StringReader(text));
		return props;
	}

	static void write(ILMS_Transaction trans, String path, Properties props) throws IOException
	{
		StringWriter out = new StringWriter();
		props.store(out, null);
		tx(trans).put(path, out.toString());
	}

	static void delete(ILMS_Transaction trans, String path) throws IOException
	{
		tx(trans).put(path, DELETED);
	}

	static String readText(ILMS_Transaction trans, String path) throws IOException
	{
		return trans == null ? readFile(path) : ((FileTransaction)trans).get(path);
	}

	static void append(ILMS_Transaction trans, String path, String line) throws IOException
	{
		tx(trans).add(path, line + "\n");
	}

	static List list(ILMS_Transaction trans, String dir, String suffix) throws IOException
	{
		List paths = new ArrayList();
		String[] files = new File(data_dir_d, dir).list();
		for (int i = 0; files != null && i < files.length; i++)
			paths.add(dir + "/" + files[i]);
		addPending(trans, paths);
		List ids = new ArrayList();
		for (Iterator i = paths.iterator(); i.hasNext(); )
		{
			String path = (String)i.next();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.equals(dir + "/" + name) && name.endsWith(suffix) && readText(trans, path) != null)
			{
				String id = decode(name.substring(0, name.length() - suffix.length()));
				if (!ids.contains(id))
					ids.add(id);
			}
		}
		Collections.sort(ids);
		return ids;
	}

	static void move(ILMS_Transaction trans, String from, String to) throws IOException
	{
		List paths = new ArrayList();
		walk(new File(data_dir_d, from), from, paths);
		addPending(trans, paths);
		for (Iterator i = paths.iterator(); i.hasNext(); )
		{
			String path = (String)i.next();
			String text = readText(trans, path);
			if ((path.equals(from) || path.startsWith(from + "/")) && text != null)
			{
				tx(trans).put(to + path.substring(from.length()), text);
				tx(trans).put(path, DELETED);
			}
		}
	}

	private static void addPending(ILMS_Transaction trans, List paths)
	{
		if (trans != null)
		{
			paths.addAll(((FileTransaction)trans).pending_d.keySet());
			paths.addAll(((FileTransaction)trans).appends_d.keySet());
		}
	}

	private static void walk(File file, String path, List paths)
	{
		String[] names = file.list();
		if (names == null)
			paths.add(path);
		for (int i = 0; names != null && i < names.length; i++)
			walk(new File(file, names[i]), path + "/" + names[i], paths);
	}

	private static String readFile(String path) throws IOException
	{
		File file = new File(data_dir_d, path);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** A null transaction is replaced by one that commits each change at once. */
	private static FileTransaction tx(ILMS_Transaction trans)
	{
		return trans == null ? new FileTransaction(true) : (FileTransaction)trans;
	}

	/**
	 * The per-transaction buffer: pending_d maps a path to its new text (DELETED for a delete),
	 * appends_d a path to the lines to append to the file on disk.
	 */
	static class FileTransaction implements ILMS_Transaction
	{
		Map				pending_d = new HashMap();
		Map				appends_d = new HashMap();
		Map				read_d = new HashMap();
		private boolean	direct_d;

		FileTransaction(boolean direct)
		{
			direct_d = direct;
		}

		public void startTransaction()
		{
			pending_d.clear();
			appends_d.clear();
			read_d.clear();
		}

		public void abortTransaction()
		{
			startTransaction();
		}

		public void commitTransaction()
		{
			synchronized (commit_lock_d)
			{
				try
				{
					for (Iterator i = pending_d.keySet().iterator(); i.hasNext(); )
					{
						String path = (String)i.next();
						if (read_d.containsKey(path) && !Objects.equals(read_d.get(path), readFile(path)))
						{
							startTransaction();
							throw new IllegalStateException("Changed by another request since read: " + path);
						}
					}
					for (Iterator i = pending_d.entrySet().iterator(); i.hasNext(); )
					{
						Map.Entry entry = (Map.Entry)i.next();
						File file = new File(data_dir_d, (String)entry.getKey());
						if (entry.getValue() == DELETED)
							file.delete();
						else
						{
							file.getParentFile().mkdirs();
							File temp = new File(file.getPath() + ".tmp");
							Files.write(temp.toPath(), ((String)entry.getValue()).getBytes(StandardCharsets.UTF_8));
							Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
						}
					}
					for (Iterator i = appends_d.entrySet().iterator(); i.hasNext(); )
					{
						Map.Entry entry = (Map.Entry)i.next();
						File file = new File(data_dir_d, (String)entry.getKey());
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), entry.getValue().toString().getBytes(StandardCharsets.UTF_8),
								StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					}
				}
				catch (IOException e)
				{
					Logger.log("FileTransaction: commit failed");
					Logger.log(e);
				}
			}
			startTransaction();
		}

		String get(String path) throws IOException
		{
			Object text = pending_d.get(path);
			if (text == null)
			{
				text = readFile(path);
				if (!read_d.containsKey(path))
					read_d.put(path, text);
			}
			if (text == DELETED)
				return null;
			Object added = appends_d.get(path);
			return added == null ? (String)text : (text == null ? "" : text) + added.toString();
		}

		void put(String path, String text)
		{
			pending_d.put(path, text);
			appends_d.remove(path);
			if (direct_d)
				commitTransaction();
		}

		void add(String path, String line) throws IOException
		{
			String text = get(path);
			if (pending_d.containsKey(path))
				pending_d.put(path, (text == null ? "" : text) + line);
			else if (appends_d.containsKey(path))
				((StringBuffer)appends_d.get(path)).append(line);
			else
				appends_d.put(path, new StringBuffer(line));
			if (direct_d)
				commitTransaction();
		}
	}
}
