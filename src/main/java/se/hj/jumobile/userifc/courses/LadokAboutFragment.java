/*
 * Shows an information screen whose link image and link text both open a dialog built by
 * LadokOpenDialogFragment.newInstance from a link caption string and a URL string. The layout is
 * inflated in onCreateView, and the click handling comes from a listener factory.
 */
package se.hj.jumobile.userifc.courses;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import se.hj.jumobile.R;
import se.hj.jumobile.userifc.dialogs.LadokOpenDialogFragment;

/**
 * Ladok about fragment.
 *
 */
public class LadokAboutFragment extends SherlockFragment {
    /**
     * Root of the inflated layout, used to look up the link views; it is replaced on every call to
     * onCreateView.
     */
    private View currentView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_ladok_about, container, false);

        // Set has options menu
        setHasOptionsMenu(false);

        final ImageView ladokLinkImage = (ImageView)currentView.findViewById(R.id.ladokLinkImage);
        final TextView ladokLinkText =  (TextView)currentView.findViewById(R.id.ladokLinkText);

        // Each call to onLinkClickListener makes a new listener, so the image and the text get
        // separate but identical handlers, and tapping either one shows the same dialog.
        ladokLinkImage.setOnClickListener(onLinkClickListener());
        ladokLinkText.setOnClickListener(onLinkClickListener());

        return currentView;
    }

    /**
     * Method called when user clicked on the Ladok link
     *
     * @return OnClickListener
     */
    private View.OnClickListener onLinkClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FragmentManager fm = getFragmentManager();

                LadokOpenDialogFragment openDialog =
                        LadokOpenDialogFragment.newInstance(getString(R.string.dialog_ladok_webservice_link_text),
                                getString(R.string.view_ladok_about_lpw_url));
                // The dialog is shown in the manager that hosts this fragment, under the same tag
                // as this fragment.
                openDialog.show(fm, getTag());
            }
        };
    }

}
