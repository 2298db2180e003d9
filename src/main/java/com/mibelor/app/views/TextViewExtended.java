/*
 * Ties its own visibility to a companion icon view whose id comes from a custom layout attribute,
 * looking that view up from the root each time text is set.
 */
package com.mibelor.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mibelor.app.R;

/**
 * A TextView that, when given null text, hides itself and the view named by its mibelor ico
 * attribute.
 */
public class TextViewExtended extends TextView {
	public static final String TAG = "TextViewExtended";
	/**
	 * Stays 0 when the attribute is absent or the one-argument constructor is used.
	 */
	private int icoId;

	public TextViewExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate(attrs);
	}

	public TextViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(attrs);
	}

	public TextViewExtended(Context context) {
		super(context);
	}

	private void onCreate(AttributeSet attrs) {
		icoId = attrs.getAttributeResourceValue(getContext().getString(R.string.mibelor_namespace),
				getContext().getString(R.string.ico_element), 0);
	}

	private View getIco() {
		return getRootView().findViewById(icoId);
	}

	/**
	 * An overload, not an override: only calls with a String argument run this, and an empty
	 * string still counts as visible.
	 */
	public void setText(String text) {
		super.setText(text);

		int mode = View.VISIBLE;
		if (text == null)
			mode = View.GONE;
		super.setVisibility(mode);

		View images = getIco();
		if (images != null)
			images.setVisibility(mode);
	}
}
