package se.hj.jumobile.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter with no items and no views; subclasses override these methods and use the visibility
 * helpers below.
 */
public class ExtendedAdapter extends BaseAdapter{

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Does nothing unless overridden.
	 */
	public void clearList() {
		
	}
	/**
	 * Sets a TextView value if the text is non-empty, or hides the view otherwise.
	 */
	protected void setTextOrHide(TextView t, String value) {
		if(t != null && value != null) {
			if(value.length() == 0) {
				t.setVisibility(View.INVISIBLE);
			}else {
				t.setText(value);
				t.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Shows a LinearLayout if the text is non-empty, or hides the view otherwise.
	 */
	protected void setLinearOrHide(LinearLayout l, String value) {
		// Only visibility is changed; the string itself is never displayed. A null layout or null
		// value leaves it unchanged.
		if(l != null && value != null) {
			if(value.length() == 0) {
				l.setVisibility(View.INVISIBLE);
			}else {
				l.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets a TextView value if the text is non-empty, or removes the text view otherwise.
	 */
	protected void setTextOrRemove(TextView t, String value) {
		if(t != null && value != null) {
			if(value.length() == 0) {
				t.setVisibility(View.GONE);
			}else {
				t.setText(value);
				t.setVisibility(View.VISIBLE);
			}
		}
	}
}
