/*
 * Base for the list adapters. It owns the list and inflates each row, then asks the subclass's
 * bind method to fill the title, detail and mark views. setSelect stores one highlighted position
 * and redraws, so the old highlight is cleared. The list is held by reference, so the caller's
 * changes show after notifyDataSetChanged.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cisl.ma.R;

import java.util.List;

/**
 * 列表页面共用的适配器：每行一个标题、一行说明和右侧的标记，点击的行高亮显示。
 */
public abstract class SelfListAdapter<T> extends BaseAdapter {
	private LayoutInflater inflater;
	private List<T> list;
	/**
	 * -1 matches no position, so no row starts highlighted.
	 */
	private int select = -1;// 被点击的行

	public SelfListAdapter(Context context, List<T> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setSelect(int position) {
		select = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}
		// Both branches set a colour because rows are reused. Without the transparent case, a
		// reused row would keep the highlight.
		convertView.setBackgroundColor(position == select ? Color.parseColor("#FFE0B2") : Color.TRANSPARENT);
		// Subclasses should set all three views on every call, since the views may come from a
		// reused row.
		bind(list.get(position), (TextView) convertView.findViewById(R.id.itemTitle),
				(TextView) convertView.findViewById(R.id.itemDetail),
				(TextView) convertView.findViewById(R.id.itemMark));
		return convertView;
	}

	protected abstract void bind(T item, TextView title, TextView detail, TextView mark);
}
