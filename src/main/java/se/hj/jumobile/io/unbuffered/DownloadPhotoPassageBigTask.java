/*
 * Runs the inherited photo download behind an indeterminate progress dialog, then dismisses the
 * dialog and passes imagePath to the activity's big-image action.
 */
package se.hj.jumobile.io.unbuffered;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import se.hj.jumobile.MainActivityInterface;
import se.hj.jumobile.R;

public class DownloadPhotoPassageBigTask extends DownloadPhotoPassageTask {
    private ProgressDialog dialog;

    public DownloadPhotoPassageBigTask(final Fragment fragment, final String civicNumber, final String size) {
        super(fragment, civicNumber, size);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // dialog is created in onPreExecute, so this relies on that having run first.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        ((MainActivityInterface) fragment.getActivity()).invokeSetBigImageAction(imagePath, fragment);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(fragment.getActivity());
        dialog.setMessage(fragment.getString(R.string.dialog_loading_bigImage));
        dialog.setIndeterminate(true);
        dialog.show();
        // The dialog is shown before the superclass's pre-execute step.
        super.onPreExecute();
    }
}
