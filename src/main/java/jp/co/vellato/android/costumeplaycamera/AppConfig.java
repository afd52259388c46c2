package jp.co.vellato.android.costumeplaycamera;

/**
 * 衣装の設定
 */
public class AppConfig {
	/**
	 * One row per costume, in the order of array_listitem_title:
	 * [0] overlay image, [1] face centre x and [2] face centre y in the overlay (percent of its
	 * width and height), [3] face width in the overlay's pixels, [4] list image.
	 */
	public static final int[][] IMAGE_PROPERTY = {
		{ R.drawable.costume_01, 50, 30, 80, R.drawable.list_01 },
		{ R.drawable.costume_02, 50, 25, 100, R.drawable.list_02 },
	};
}
