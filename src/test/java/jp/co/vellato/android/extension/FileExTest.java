/*
 * Robolectric tests of the file helpers: copying a database file, a text round trip, a copy that
 * fails with a write error, zipping a folder and deleting it. Each test works in the application's
 * database and cache folders.
 */
package jp.co.vellato.android.extension;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileExTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void copyDBFile_copiesTheAppDatabase() throws Exception {
		// A database created and closed this way is the file copyDBFile looks up by name.
		SQLiteDatabase db = context.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE t (name TEXT)");
		db.execSQL("INSERT INTO t VALUES (?)", new Object[] { "costume" });
		db.close();
		File copy = new File(context.getCacheDir(), "backup.db");

		// The copy opens as a database and holds the inserted row.
		assertTrue(FileEx.copyDBFile(context, "app.db", copy.getPath()));
		SQLiteDatabase copied = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = copied.rawQuery("SELECT name FROM t", null);
		assertTrue(c.moveToFirst());
		assertEquals("costume", c.getString(0));
		c.close();
		copied.close();

		try {
			// A name with no database file makes copyDBFile throw FileNotFoundException instead of
			// returning false.
			FileEx.copyDBFile(context, "none.db", copy.getPath());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void textKeepsItsLinesAndAFailedCopyIsReported() throws Exception {
		File text = new File(context.getCacheDir(), "lines.txt");
		// The non-ASCII text and its trailing newline must come back unchanged, so the encoding
		// and line breaks survive.
		FileEx.writeText(text.getPath(), "衣装\n撮影\n");
		assertEquals("衣装\n撮影\n", FileEx.readText(text.getPath()));
		// a full disk
		try {
			// Writing to /dev/full fails with "no space left on device", so copyFile must throw
			// IOException rather than return quietly.
			FileEx.copyFile(text, "/dev/full");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void zipOfAFolder_holdsItsFilesUnderTheFolderName() throws Exception {
		File dir = new File(context.getCacheDir(), "photos");
		dir.mkdirs();
		FileEx.writeText(new File(dir, "a.txt").getPath(), "hello");
		// 2500 zero bytes make a binary file of a known length.
		FileEx.writeByteArray(new byte[2500], new File(dir, "b.bin").getPath());
		File zip = new File(context.getCacheDir(), "photos.zip");

		assertTrue(FileEx.createZipArchive(dir.getPath(), zip.getPath()));
		ZipFile zf = new ZipFile(zip);
		// The archive holds exactly the two files, each named under the folder's own name, such as
		// photos/a.txt.
		assertEquals(2, zf.size());
		assertEquals("hello", new String(zf.getInputStream(zf.getEntry("photos/a.txt")).readAllBytes(), "UTF-8"));
		assertEquals(2500, zf.getInputStream(zf.getEntry("photos/b.bin")).readAllBytes().length);
		zf.close();

		// deleteDir removes the folder together with the files still inside it.
		assertTrue(FileEx.deleteDir(dir));
		assertFalse(dir.exists());
	}
}
