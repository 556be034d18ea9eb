/*
 * Feeds a slide-menu ListView from a list of LabelCount items, one slide_menu_list_item row each.
 * A row view handed back by the list is reused when there is one.
 */
package com.zalveren.creditbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveren.creditbook.model.LabelCount;

import java.util.List;

/**
 * Menu adapter in which each LabelCount's iconResId is used as the icon's drawable resource id and
 * its label as the title.
 */
public class SlideMenuAdapter extends BaseAdapter{
	private Context context;
    private List<LabelCount> items;
	
    /**
     * The list is kept by reference, so the caller's later edits appear on the next redraw.
     */
    SlideMenuAdapter(Context context, List<LabelCount> items){
    	this.context = context;
        this.items = items;
    }
    @Override
	public int getCount() {
		  return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to the item. That is the position, unless an
		// equal item sits earlier, in which case both rows get the earlier id.
		return items.indexOf(getItem(position));
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from the context on every call rather than kept in a field.
		LayoutInflater mInflater = (LayoutInflater)
		        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		if (convertView == null) {
		       v = mInflater.inflate(R.layout.slide_menu_list_item, null);
		}		
		
		ImageView ivMenuItemIcon = (ImageView) v.findViewById(R.id.slide_menu_item_icon);
		TextView tvMenuItemTitle = (TextView) v.findViewById(R.id.slide_menu_item_title);
		
		LabelCount menuItem = items.get(position);		
		ivMenuItemIcon.setImageResource(menuItem.iconResId);
		tvMenuItemTitle.setText(menuItem.label);	
		
		return v;
	}	
}
