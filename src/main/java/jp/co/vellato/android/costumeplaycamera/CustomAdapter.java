/*
 * Fills each list_item row from a CustomData: its image from the resource id and its title text.
 * Rows handed back by the list for recycling are reused instead of inflated again.
 */
package jp.co.vellato.android.costumeplaycamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * リストの各行に画像とタイトルを表示するアダプター
 */
public class CustomAdapter extends ArrayAdapter<CustomData> {
	private final LayoutInflater mInflater;

	public CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated with attachToRoot false, since the list attaches it itself.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
		}
		// Both image and title are set on every call, so a reused row never keeps the previous
		// item's content.
		CustomData item = getItem(position);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(item.getImageRid());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}
