/*
 * One billing record for a product: state, quantity, update time and payload. Equality and hash
 * code depend only on productId, so a map or set holds at most one record per product, whatever
 * its quantity or time.
 */
package jp.co.vellato.android.spcms.billing.transaction;

import jp.co.vellato.android.spcms.billing.Consts;

public class PaymentTransaction {
	int id;
	public Consts.PurchaseState state;
	public String productId;
	public int quantity;
	public long updateTime;

	public String payload;

	/**
	 * Same product id gives the same hash, matching equals; a null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		return 31 + ((this.productId == null) ? 0 : this.productId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PaymentTransaction other = (PaymentTransaction) obj;
		if (this.productId == null) {
			if (other.productId != null)
				return false;
		} else if (!this.productId.equals(other.productId))
			return false;
		return true;
	}

}
