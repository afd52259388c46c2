/*
 * Immutable pair of a list row's title and drawable resource id, read by CustomAdapter.
 */
package jp.co.vellato.android.costumeplaycamera;

/**
 * リストの1行分のデータ
 */
public class CustomData {
	private final String mTitle;
	private final int mImageRid;

	public CustomData(String title, int imageRid) {
		mTitle = title;
		mImageRid = imageRid;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getImageRid() {
		return mImageRid;
	}
}
