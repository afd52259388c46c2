/*
 * Returns a rotated copy of a bitmap by drawing the whole source through a rotation matrix, with
 * filtering on.
 */
package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapEx {

	/**
	 * Bitmapを回転した新しいBitmapを返す
	 *
	 * @param degrees 時計回りの角度
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
