package jp.co.vellato.android.spcms.billing;

/**
 * BillingのItemの種類
 */
public enum BillingItemType {
	/**
	 * The strings are the item type names sent to Google Play; itemStr() returns them unchanged.
	 */
	ItemTypeInApp("inapp"),
	ItemTypeSubscription("subs");

	// item type for google play
	private String mName;

	/**
	 * コンストラクタ
	 *
	 * @param name
	 *      アイテムタイプの名前
	 */
	BillingItemType(String name) {
		this.mName = name;
	}

	@Override
	public String toString() {
		return "<" + name() + "> " + mName;
	}

	/**
	 * アイテムタイプの文字列を取得
	 *
	 * @return
	 *      アイテムタイプの文字列
	 */
	public String itemStr() {
		return mName;
	}

}
