/*
 * Displays one image on its own, taken either from an app asset named by the "Asset" argument or
 * from a locally cached file named "<Sign>_<Size>.png". onCreateView inflates the layout and reads
 * the arguments. onViewCreated loads the asset first, then the cached file, and only when neither
 * exists starts a download task. showDownloadedImage repeats the cache lookup and display for use
 * once the file exists, and tapping the shown image pops the back stack. When hosted in the
 * booking schedule container, showOptionsMenu is called with false on create and with true again
 * on detach.
 */
package se.hj.jumobile.userifc.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import se.hj.jumobile.Config;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.DownloadPhotoPassageBigTask;
import se.hj.jumobile.io.unbuffered.DownloadPhotoPersonalTask;
import se.hj.jumobile.util.PrefsHelper;

public class BigImageFragment extends BaseFragment {

	private File imageFile;
	/**
	 * Stays null when an asset is given or when Sign or Size is missing; with no asset either,
	 * onViewCreated loads nothing.
	 */
	private String imagePath = null;
	private String signature;
	private String size;
	private String assetFile;
	private ImageView imageView;
    private int containerId;
    private UserData currentUser;

    private View.OnClickListener imageOnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
			}
		};
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_big_image, container,
                false);

        // container is dereferenced, so the fragment must be inflated into a parent view. Its id
        // is kept so onDetach can undo the menu change.
        containerId = container.getId();

        if (containerId == R.id.bookingschedule_content)
        {
            Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, 0, false);
        }

		Bundle bundle = getArguments();

		signature = getStringFromBundle(bundle, "Sign", null);
		size = getStringFromBundle(bundle, "Size", null);
		assetFile = getStringFromBundle(bundle, "Asset", null);

		if ((assetFile == null) && (signature != null) && (size != null)) {
			// For example, Sign "abc" and Size "120" give "abc_120.png". An Asset argument takes
			// precedence and suppresses this name.
			imagePath = String.format("%s_%s.png", signature, size);
		}

		return currentView;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        if (containerId == R.id.bookingschedule_content)
        {
            Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, 0, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if ((assetFile != null) || (imagePath != null))
        {
            currentUser = PrefsHelper.getCurrentUser(getActivity());

            imageFile = Helper.fileExists(getActivity(), imagePath);

            if (assetFile != null) {
                Bitmap bitmap = Helper.getBitmapFromAssets(getActivity(), assetFile);
                showBigImage(bitmap);
            }
            else if (imageFile != null)
            {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                showBigImage(bitmap);
            }
            else
            {
                // When the image belongs to someone other than the logged-in user, the personal
                // photo is fetched at the requested size. For the user's own civic number, the
                // passage photo is fetched at the large size instead. currentUser.civicNumber must
                // be non-null here.
                if (!currentUser.civicNumber.equalsIgnoreCase(signature))
                {
                    new DownloadPhotoPersonalTask(this, signature, size, true)
                            .execute();
                }
                else
                {
                    new DownloadPhotoPassageBigTask(this, currentUser.civicNumber, getString(R.string.rest_value_photoPassage_maxIphone))
                            .execute();
                }
            }
        }
    }

	private void showBigImage(Bitmap bitmap) {
		imageView = (ImageView) currentView.findViewById(R.id.bigImageImageView);
		// A null bitmap, such as from a failed decode, leaves the image view untouched and without
		// a click listener.
		if (bitmap != null) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


            // Bitmap dimensions are treated as dp and converted to pixels for the current display.
            int height = (int) Helper.convertDpToPixel(bitmap.getHeight(), getActivity());
            int width = (int) Helper.convertDpToPixel(bitmap.getWidth(), getActivity());

            // Too wide for the screen: width is capped at 90% of the screen width and height
            // wraps. For example, a converted width of 1500 px on a 1080 px screen becomes 972.
            if (width > displayMetrics.widthPixels)
            {
                final double SCALE_FACTOR = 0.9;
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                width = (int) (SCALE_FACTOR * displayMetrics.widthPixels);
            }

			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
			imageView.getLayoutParams().height = height;
			imageView.getLayoutParams().width = width;
            imageView.setOnClickListener(imageOnClick());
        }
	}

	public void showDownloadedImage() {
		imageFile = Helper.fileExists(getActivity(), imagePath);
		if (imageFile != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			showBigImage(bitmap);
		}
	}

    @Override
    protected void onUIUpdateRequest() {

    }

	@Override
	protected void onLogin() {
		
	}

	@Override
	protected void onLogout() {
		
	}
}
