/*
 * Backs the conversation list with a LinkedList of messages and draws each one with a
 * PrivateYipiView. addYipis merges new messages, skipping any the list already holds, then sorts
 * by Yipi's own ordering and notifies the list.
 */
package com.mibelor.app.privatemail.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.privatemail.PrivateYipiView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PrivateYipisAdapter extends BaseAdapter {
	private LinkedList<Yipi> privateYipis;
	/**
	 * Overwritten on each getView call; the holder is also stored in the row's tag, so a recycled
	 * row brings its holder back.
	 */
	private PrivateHolder privateHolder;
	
	public PrivateYipisAdapter() {
		privateYipis = new LinkedList<Yipi>();
		privateHolder = new PrivateHolder();
	}
	
	@Override
	public int getCount() {
		return privateYipis.size();
	}

	@Override
	public Yipi getItem(int position) {
		return privateYipis.get(position);
	}

	@Override
	public long getItemId(int position) {
		// YipiId is parsed as a long, so an id that is not numeric throws NumberFormatException.
		return Long.parseLong(getItem(position).YipiId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is built, and its child views found, only when there is no recycled row to reuse.
		if(convertView == null) {
			convertView = new PrivateYipiView(parent.getContext());
			privateHolder = new PrivateHolder();
			privateHolder.user_name = ((TextView) convertView.findViewById(R.id.user_name));
			privateHolder.date = ((TextView) convertView.findViewById(R.id.date));
			privateHolder.message = ((TextView) convertView.findViewById(R.id.message));
			privateHolder.avatar = ((ImageView) convertView.findViewById(R.id.avatar));
			privateHolder.contentHolder = ((RelativeLayout) convertView.findViewById(R.id.private_layout));
			convertView.setTag(privateHolder);
		}
		else { //se recicla el holder
			privateHolder = (PrivateHolder) convertView.getTag();
		}
		
		//se actualiza el contenido de la vista
		((PrivateYipiView) convertView).setYipi(getItem(position));
		
		return convertView;
	}
	
	/**
	 * contains uses equals, so a Yipi already in the list, or repeated in pYipis, is added once:
	 * [A,B] merged with [B,C,C] gives [A,B,C], which is then sorted.
	 */
	public void addYipis(List<Yipi> pYipis) {
		for(Yipi yipi : pYipis) {
			if(!privateYipis.contains(yipi)) {
				privateYipis.add(yipi);
			}
		}

		Collections.sort(privateYipis);
		notifyDataSetChanged();
	}
}
