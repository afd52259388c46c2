/*
 * Reads a file and returns its contents as a Base64 string. One method encodes the raw bytes; the
 * other decodes the file as an image, downsamples it, re-compresses it in the chosen format and
 * encodes the result. Both reject a zero file length with FileNotFoundException before reading.
 */
package jp.co.vellato.android.extension.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HttpHelperEx {
	/**
	 * ファイルからBase64の文字列に変換します。
	 * @param filePath ファイルのパス
	 * @return Base64の文字列
	 * @throws FileNotFoundException ファイルが見つからない
	 * @throws IOException 読み込みエラー
	 */
	public static String getEncodedImageString(String filePath) throws FileNotFoundException, IOException{
		File file = new File(filePath);
		// File.length() is 0 for a missing file or a directory, which the check below turns into
		// FileNotFoundException.
		int len = (int) file.length();

		if (len == 0) {
			throw new FileNotFoundException("File size is zero, May be filePath is directory");
		}

		byte[] buf = new byte[len];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			fis.read(buf);
		} catch(IOException e) {
			throw e;
		} finally {
			if (fis != null) fis.close();
		}

		// Base64.DEFAULT wraps the output into lines.
		return Base64.encodeToString(buf, Base64.DEFAULT);
	}

	/**
	 * ファイルからBase64の文字列に変換します。
	 * @param filePath ファイルのパス
	 * @param sampleSize 読み込み時の縮小率
	 * @param quality 画像の質
	 * @param format 圧縮形式
	 * @return Base64の文字列
	 * @throws FileNotFoundException ファイルが見つからない
	 * @throws IOException 読み込みエラー
	 */
	static public String getBase64ImageString(String filePath, int sampleSize, int quality,
			Bitmap.CompressFormat format) throws IOException {
		File file = new File(filePath);
		int len = (int) file.length();

		if (len == 0) {
			throw new FileNotFoundException("File size is zero, May be filePath is directory");
		}

		BitmapFactory.Options option = new BitmapFactory.Options();
		// inSampleSize 4, for example, decodes at a quarter of the width and height; values of 1
		// or less keep full size.
		option.inSampleSize = sampleSize;

		Bitmap bm = BitmapFactory.decodeFile(filePath, option);
		// decodeFile returns null when the file cannot be decoded as an image.
		if (bm == null) {
			throw new IOException("Cannot decode the image " + filePath);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// quality ranges from 0 to 100 and is ignored for PNG.
		bm.compress(format, quality, os);
		byte[] bin = os.toByteArray();
		os.close();
		return Base64.encodeToString(bin, Base64.DEFAULT);
	}
}
