/*
 * Shows a contact card as a dialog with buttons to call, text, mail, open a web page, copy, or
 * cancel. newInstance stores the five strings in the arguments, and onCreateView reads them back
 * into the fields, so a recreated dialog rebuilds the same card. onCreateView turns on a contact
 * button only when its value is present; the call and SMS buttons also need a device with
 * telephony. onClick builds an intent from the field that matches the pressed button, starts it,
 * and then closes the dialog.
 */
package se.hj.jumobile.userifc.dialogs;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.util.LogUtils;

public class ContactInfoDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ContactInfoDialogFragment.class);
    private View mContactInfoDialogView;
	private String title, phone, mobile, mail, web;
	
	public static ContactInfoDialogFragment newInstance(String title, String phone, String mobile, String mail, String web) {
        Bundle b = new Bundle();
        b.putString("Title", title);
        b.putString("Phone", phone);
        b.putString("Mobile", mobile);
        b.putString("Mail", mail);
        b.putString("Web", web);

		ContactInfoDialogFragment frag = new ContactInfoDialogFragment();
        frag.setArguments(b);
        
        return frag;
	}

	/**
	 * The lint warning is suppressed because the else branch uses API 11 classes, and the version
	 * check keeps older devices from reaching that branch.
	 */
	@SuppressLint("NewApi")
	private void copyText(String text) {
		// ClipData and android.content.ClipboardManager exist only from Honeycomb (API 11).
		// Earlier devices use the text-only android.text.ClipboardManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
            ClipData clip = ClipData.newPlainText("Copied text", text);
            clipboard.setPrimaryClip(clip);
        }
	}

	/**
	 * Must run after the layout has been inflated into mContactInfoDialogView. A null value leaves
	 * the button as the layout defines it and gives it no listener.
	 */
	private void initButton(String value, int buttonID) {
		if (value != null) {
			Button button = (Button)mContactInfoDialogView.findViewById(buttonID);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
	    Intent intent = null;
	    
	    // An exception while building an intent, copying or starting the activity (on a device with
	    // no app for the action) is logged, and the dialog stays open.
	    try {
    		switch (v.getId()) {
    		case R.id.callButton:
    			// For example, the phone value 036101 becomes the URI tel:036101. ACTION_CALL
    			// places the call directly, so without the call permission the start fails and the
    			// exception is caught below.
    			intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", phone)));
    			break;

    		case R.id.smsButton:
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("smsto:%s", mobile)));
    			break;

    		case R.id.mailButton:
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", mail)));
    			break;

    		case R.id.webButton:
    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
    			break;
    		
    		case R.id.copyButton:
    			// The web address is copied when one exists; otherwise the title is copied.
    			copyText(web != null ? web : title);
    			getDialog().cancel();
    			break;
    		
    		case R.id.cancelButton:
    			getDialog().cancel();
    			break;
	    	}

		    // Only the four contact buttons set an intent. Copy and cancel have already closed the
		    // dialog inside the switch.
		    if (intent != null)
		    {
		    	getActivity().startActivity(intent);
				getDialog().cancel();
		    }
	    } catch(Exception e) {
	    	LogUtils.LOGE(TAG, e);
	    }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mContactInfoDialogView = inflater.inflate(R.layout.dialog_contact_info, container, true);
		// These keys match the ones written in newInstance. A missing key reads as null, which
		// keeps that contact button off.
		Bundle bundle = getArguments();
		this.title = Helper.getStringFromBundle(bundle, "Title", null);
		this.phone = Helper.getStringFromBundle(bundle, "Phone", null);
		this.mobile = Helper.getStringFromBundle(bundle, "Mobile", null);
		this.mail = Helper.getStringFromBundle(bundle, "Mail", null);
		this.web = Helper.getStringFromBundle(bundle, "Web", null);


		if (this.title != null) getDialog().setTitle(this.title);
		
		initButton(this.mail, R.id.mailButton);
		initButton(this.web, R.id.webButton);
		// The call and SMS buttons are offered only on devices that report telephony, even when a
		// number was given.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			initButton(this.phone, R.id.callButton);
			initButton(this.mobile, R.id.smsButton);
		}
		
		mContactInfoDialogView.findViewById(R.id.copyButton).setOnClickListener(this);
		mContactInfoDialogView.findViewById(R.id.cancelButton).setOnClickListener(this);
		
		return mContactInfoDialogView;
    }

}
