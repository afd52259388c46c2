package jp.co.vellato.android.extension;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileEx {
	private static final int BUFFER_SIZE = 1024;

	/**
	 * デフォルトのストレージパスを取得する。
	 * 
	 * @param is_internal
	 *            内部ストレージを使用するか trueなら内部
	 * @return 内部か外部かによって適切なパスを返す。
	 */
	public static String getDefaultStoragePath(Context context, boolean is_internal) {
		String path = null;

		if (is_internal) {
			path = context.getFilesDir().getAbsolutePath();
		} else {
			// The external path is created when missing; null is returned only if mkdirs fails.
			path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName();
			File storageDir = new File(path);
			if (!storageDir.exists()) {
				if (!storageDir.mkdirs()) {
					Logger.e(" getDefaultStoragePath() mkdirs failed");
					path = null;
				} else {
					path = storageDir.getAbsolutePath();
				}
			} else {
				path = storageDir.getAbsolutePath();
			}
		}

		return path;
	}

	/**
	 * DBファイルをコピー
	 * 
	 * @param context
	 *            Activityコンテキスト
	 * @param dbFileName
	 *            アプリフォルダ内にあるSQLiteのファイル名
	 * @param copyTo
	 *            コピー先フルパス
	 * @return 成功したかどうかをboolean型で返す
	 */
	public static boolean copyDBFile(Context context, String dbFileName, String copyTo) throws IOException {
		String dbFilePath = context.getDatabasePath(dbFileName).getPath();
		FileInputStream srcStream = new FileInputStream(dbFilePath);
		FileChannel srcChannel = srcStream.getChannel();
		FileOutputStream dstStream = new FileOutputStream(copyTo);
		FileChannel dstChannel = dstStream.getChannel();

		// Copies the whole file in one transferTo call; srcStream and dstStream are left open if this
		// throws, because no finally closes the channels.
		srcChannel.transferTo(0, srcChannel.size(), dstChannel);

		srcChannel.close();
		dstChannel.close();

		return true;
	}

	/**
	 * 指定したディレクトリのzip形式ファイルアーカイブを生成する。
	 * 
	 * 
	 * @param load_dirPath
	 *            アーカイブするフォルダ
	 * @param save_zipPath
	 *            保存するzip名
	 * @return 成功したかどうか
	 */
	public static boolean createZipArchive(String load_dirPath, String save_zipPath) throws FileNotFoundException, IOException {
		InputStream is = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;

		String dirName = new File(load_dirPath).getName();

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(save_zipPath));
		File[] fileList = new File(load_dirPath).listFiles();
		// listFiles() returns null when load_dirPath is not a readable directory, so this loop
		// then throws NullPointerException.
		for (int i = 0; i < fileList.length; i++) {
			File file = fileList[i];
			is = new FileInputStream(file);

			ZipEntry entry = new ZipEntry(dirName + File.separator + file.getName());
			out.putNextEntry(entry);

			while (true) {
				length = is.read(buffer);
				if (length == -1) {
					break;
				}
				out.write(buffer, 0, length);
			}

			is.close();
			out.closeEntry();
		}
		out.close();

		return true;
	}

	/***
	 * copy file
	 * 
	 * @param srFile
	 *            file path ex /sdcard/hoge_foo.png
	 * @param dstFile
	 *            file path ex /sdcard/hoge_bar.png
	 * @return boolean
	 * @throws IOException
	 */
	public static boolean copyFile(String srFile, String dstFile) throws FileNotFoundException, IOException {
		return copyFile(new File(srFile), dstFile);
	}

	/**
	 * copy file
	 * 
	 * @param sourceFile
	 *            File object
	 * @param dstFile
	 *            file path ex /sdcard/hoge_bar.png
	 * @return true if success
	 */
	public static boolean copyFile(File sourceFile, String dstFile) throws FileNotFoundException, IOException {

		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		try {
			// A missing source or unwritable target is rethrown as FileNotFoundException; any other
			// IOException during the copy is logged and rethrown.
			srcChannel = new FileInputStream(sourceFile).getChannel();
			dstChannel = new FileOutputStream(dstFile).getChannel();
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			Logger.e("IOException" + e.getMessage());
			throw e;
		} finally {
			try {
				if (srcChannel != null)
					srcChannel.close();

				if (dstChannel != null)
					dstChannel.close();
			} catch (IOException e) {
				throw e;
			}
		}
		return true;
	}

	/**
	 * write text
	 * 
	 * @param filePath
	 * @param text
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean writeText(String filePath, String text) throws FileNotFoundException, IOException {

		OutputStreamWriter file_writer = null;
		try {
			file_writer = new OutputStreamWriter(new FileOutputStream(filePath));
			file_writer.write(text, 0, text.length());

		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (file_writer != null) {
				try {
					file_writer.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}

		return true;
	}

	/**
	 * テキスト読込
	 * 
	 * @param filePath
	 */
	public static String readText(String filePath) {
		BufferedReader reader = null;
		StringBuilder bf = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		int length;
		try {
			reader = new BufferedReader(new FileReader(filePath));

			// Reads to the end of the file, line breaks included.
			while ((length = reader.read(buffer)) != -1) {
				bf.append(buffer, 0, length);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// On any read error the exception is printed and whatever text was read so far is
		// returned, possibly an empty string.
		return bf.toString();
	}

	/**
	 * writeByteArray
	 * 
	 * @param byteArray
	 * @param filePath
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void writeByteArray(byte[] byteArray, String filePath) throws FileNotFoundException, IOException {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(byteArray, 0, byteArray.length);
			fos.flush();

		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * writeBitmapAsJpeg
	 * 
	 * @param bitmap
	 * @param filePath
	 * @param quality
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void writeBitmapAsJpeg(Bitmap bitmap, String filePath, int quality) throws FileNotFoundException, IOException {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			// The compress result is not checked, so a failed encode still leaves an empty or
			// partial file without an exception.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 内部URIを実際のパスに変更
	 * 
	 * @param uri
	 * @param context
	 */
	public static String getLocalPathFromURI(Uri uri, Context context) {
		String path = null;
		ContentResolver cr = context.getContentResolver();
		String[] columns = { MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(uri, columns, null, null, null);
		if (cursor != null) {
			// An empty cursor leaves null.
			if (cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/**
	 * ディレクトリ削除
	 * 
	 * @param dir
	 */
	public static boolean deleteDir(File dir) {
		// Files are deleted directly; directories are emptied depth first and deletion stops at
		// the first child that cannot be removed.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// A null dir reaches this line and throws NullPointerException.
		return dir.delete();
	}
}
