package se.hj.jumobile.userifc.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.util.LogUtils;

/**
 * Offers to open url in another app. Create it through newInstance: title and url travel in the
 * arguments, so onCreateView reads them again when the dialog is recreated.
 */
public class LadokOpenDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(LadokOpenDialogFragment.class);
    private View theView;
	private String title, url;
	
	protected void setParameters(String title, String url)
	{
		Bundle b = new Bundle();
		b.putString("Title", title);
		b.putString("Url", url);
		setArguments(b);
	}
	
	public static LadokOpenDialogFragment newInstance(String title, String url) {
		LadokOpenDialogFragment frag = new LadokOpenDialogFragment();
		frag.setParameters(title, url);
        return frag;
	}

	@Override
	public void onClick(View v) {
	    Intent intent = null;
	    
	    try {
    		switch (v.getId()) {
    		case R.id.ladokDialogOpenButton:
    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			break;

    		case R.id.ladokDialogCancelButton:
    			getDialog().cancel();
    			break;
	    	}

		    // The dialog is closed here only after the intent was started; with no app for it the
		    // exception is logged and the dialog stays open. The cancel button closes it inside the
		    // switch instead.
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
		theView = inflater.inflate(R.layout.dialog_ladok_open_lpw, container, true);
		title = Helper.getStringFromBundle(getArguments(), "Title", null);
		url = Helper.getStringFromBundle(getArguments(), "Url", null);
		getDialog().setTitle(title);
		theView.findViewById(R.id.ladokDialogOpenButton).setOnClickListener(this);
		theView.findViewById(R.id.ladokDialogCancelButton).setOnClickListener(this);
		
		return theView;
    }

}
