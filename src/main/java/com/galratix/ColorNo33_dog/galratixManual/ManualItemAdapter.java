/*
 * Turns a list of ManualItem objects into list rows, each showing the item's bitmap and text.
 * getView inflates a row the first time a view is needed and caches its two child views in a
 * ViewHolder kept in the row's tag. Later calls reuse that holder and only rebind the data.
 */
package com.galratix.ColorNo33_dog.galratixManual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;

import java.util.List;

public class ManualItemAdapter extends ArrayAdapter<ManualItem> {

	private LayoutInflater inflater;

	public ManualItemAdapter(Context context, List<ManualItem> objects) {
		// Resource id 0 works here only because getView is overridden and inflates its own layout,
		// so the base class never inflates a row.
		super(context, 0, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ManualItem item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the list view attaches the row itself when the adapter
			// returns it.
			convertView = inflater.inflate(R.layout.my_list_item_with_fig, null);

			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.txt);
			holder.image = convertView.findViewById(R.id.item_image);
			// The holder stored in the tag lets a recycled row skip findViewById on later calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both views are set on every call, whether the row is new or reused, so a recycled row
		// never keeps the previous item's image or text.
		holder.image.setImageBitmap(item.getImage());
		holder.title.setText(item.getText());

		return convertView;

	}

	static class ViewHolder {
		ImageView image;
		TextView title;
	}
}
