package com.mibelor.app.privatemail.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** 
 * Clase auxiliar que guarda las vistas
 * de cada item de la lista
 * de conversaciones privadas
 */
public class PrivateHolder {
	/**
	 * One holder per row view, filled in getView and kept as the view's tag.
	 */
	public TextView user_name;
	public TextView date;
	public TextView message;
	public ImageView avatar = null;
	public RelativeLayout contentHolder;
}
