/*
 * Adapts a string array to a list of check boxes, one per item, whose checked state is read from a
 * map keyed by position. The map is held by reference and can be swapped with setIsSelected. The
 * adapter never writes to the map, so the caller updates it and redraws the list.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cisl.ma.R;

import java.util.HashMap;

/**
 * 多选对话框的适配器：每项一个复选框，选中状态来自isSelected。
 */
public class ListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] items;
	private HashMap<Integer, Boolean> isSelected;

	public ListViewAdapter(Context context, String[] items, HashMap<Integer, Boolean> isSelected) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.isSelected = isSelected;
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since items are plain strings.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.choice_item, parent, false);
		}
		// The choice_item layout's root must itself be a CheckBox, because the row is cast
		// directly.
		CheckBox checkBox = (CheckBox) convertView;
		checkBox.setText(items[position]);
		// The map needs an entry for every position: a missing key gives null, and unboxing null
		// throws NullPointerException.
		checkBox.setChecked(isSelected.get(position));
		return convertView;
	}
}
