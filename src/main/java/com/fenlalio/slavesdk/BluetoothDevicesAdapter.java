/*
 * Shows each string from the given list in one row of the device_item layout, filling its title
 * text view.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class BluetoothDevicesAdapter extends ArrayAdapter<String>
{
	private Context mContext;
	private ArrayList<String> mItems = new ArrayList<String>();
	public BluetoothDevicesAdapter(Context context, ArrayList<String> items)
	{
		super(context, R.layout.device_item, items);
		mContext = context;
		mItems = items;
	}

	public View  getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when one is given and inflates a new one only when it is null.
		View view = convertView;
		if  ( view == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = inflater.inflate( R.layout.device_item,null);
		}
		TextView textView = view.findViewById(R.id.device_title_textview);
		// Reads from the list passed to the constructor, so changes to that list show up when rows
		// are redrawn.
		textView.setText(mItems.get(position));
		return view;
	}
}
