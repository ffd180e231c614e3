/*
 * Shows a staff member's profile, identified by the "Sign" argument. If the current user is logged
 * in, onCreateView starts a staff description request registered under the "StaffDescription"
 * token. dataReadyCallback then stores the result and builds the header (name and photo) and the
 * list of contact rows. The photo comes from a cached "<signature>_65.png" file or a download
 * task, and tapping it opens BigImageFragment at the large size on the back stack. Tapping a
 * contact row opens ContactInfoDialogFragment with the values that suit that row.
 */
package se.hj.jumobile.userifc.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.StaffDescriptionData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.DownloadPhotoPersonalTask;
import se.hj.jumobile.io.unbuffered.StaffDescriptionRequestExecutor;
import se.hj.jumobile.userifc.dialogs.ContactInfoDialogFragment;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class TeacherFragment extends BaseFragment implements DataReadyListener {

    /** The tag used for logging.  Will be initialized at class load time. */
    private static final String TAG = LogUtils.makeLogTag(TeacherFragment.class);

    public static Boolean startedFromSplash = null;

	private StaffDescriptionData staff;
	private UserData currentUser;
	/**
	 * Used both in the cached file name and as the size passed to the download, so the two must
	 * agree for a downloaded photo to be found later.
	 */
	private final String imageHeight = "65";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		currentView = inflater.inflate(R.layout.fragment_teacher, container, false);

		Bundle bundle = getArguments();

		String signature = getStringFromBundle(bundle, "Sign", "");

		currentUser = PrefsHelper.getCurrentUser(getActivity());

		// When the user is not logged in, no request is made and the view stays as inflated.
		if(currentUser.isLoggedIn()) {

			StaffDescriptionRequestExecutor staffDescrRequest = new StaffDescriptionRequestExecutor(this, signature);
			staffDescrRequest.registerDataReadyCallback("StaffDescription", this);
			staffDescrRequest.execute();
		}

		return currentView;
	}

	public void photoDownloaded(String imagepath) {
		// Besides the download path, createTopView calls this directly when the cached file
		// already exists.
		Bitmap bitmap = Helper.getBitmapFromPath(getActivity(), imagepath);
		if (bitmap != null) {

			ImageView photo = (ImageView) currentView.findViewById(R.id.teacherPhoto);
			photo.setImageBitmap(bitmap);
			// Sized from the bitmap's dimensions treated as dp, with 5 px padding inside the
			// portrait background.
			photo.getLayoutParams().height = (int) Helper.convertDpToPixel(bitmap.getHeight(), getActivity());
			photo.getLayoutParams().width = (int) Helper.convertDpToPixel(bitmap.getWidth(), getActivity());
			photo.setBackgroundResource(R.drawable.image_portrait);
			photo.setPadding(5, 5, 5, 5);
			photo.invalidate();
			// The click listener is attached only here, so the enlarged image can be opened only
			// after a photo has been displayed.
			photo.setOnClickListener(teacherImageOnClick());
		}
	}

	@Override
	public void dataReadyCallback(String token, Object data)
	{
		// token must be non-null; any other token is only logged.
		if (token.equals("StaffDescription"))
		{
            try {
                // Null data casts without error, hence the explicit null check. A wrong type is
                // caught and logged, leaving the view unpopulated.
                StaffDescriptionData staff = (StaffDescriptionData) data;
                if (staff != null) {
                    this.staff = staff;
                    createTopView();
                    createDetailsView();
                }
            }
            catch (ClassCastException e)
            {
                LogUtils.LOGE(TAG, "Cast error.", e);

            }
		}
		else
		{
            LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}

	private View.OnClickListener teacherImageOnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// A photo value of "no", in any letter case, disables the enlarged view.
				if (!staff.photo.equalsIgnoreCase("no")) {
					Bundle b = new Bundle();
					b.putString("Sign", staff.signature);
					b.putString("Size", getString(R.string.rest_value_photoPassage_maxIphone));

					BigImageFragment bigImageFragment = new BigImageFragment();
					bigImageFragment.setArguments(b);

					// commit throws IllegalStateException once the activity has saved its state.
					// The retry uses commitAllowingStateLoss, whose transaction can be lost if the
					// activity is later restored.
					try {
						FragmentTransaction fTrans = getFragmentManager().beginTransaction();
						fTrans.addToBackStack(null);
						fTrans.replace(R.id.teacher_content,
								bigImageFragment).commit();
					}
					catch (IllegalStateException e)
					{
						try {
							FragmentTransaction fTrans = getFragmentManager().beginTransaction();
							fTrans.addToBackStack(null);
							fTrans.replace(R.id.teacher_content,
									bigImageFragment).commitAllowingStateLoss();
						}
						catch (Exception ex)
						{
							LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e);
						}
					}

				}
			}
		};
	}

	private View.OnClickListener dialogOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v)  {
				// Rows carry their label string resource id as view id, so the switch matches on
				// R.string values. The signature and room rows have no case and ignore clicks, and
				// the web row's title is the literal "Website".
				switch (v.getId()) {
					case R.string.view_teacher_mail:
						showContactDialog(staff.mail, null, null, staff.mail, null);
						break;
					case R.string.view_teacher_web:
						showContactDialog("Website", null, null, null, staff.web);
						break;
					case R.string.view_teacher_phone:
						showContactDialog(staff.phone, staff.phone, null, null, null);
						break;
					case R.string.view_teacher_mobile:
						showContactDialog(staff.mobile, staff.mobile, staff.mobile, null, null);
						break;
					default:
						break;
				}
			}
		};
	}

	private void createTopView() {
		TextView teacherName = (TextView) currentView.findViewById(R.id.teacherName);
		teacherName.setText(staff.name);

		// Photo loading runs only for "yes", in any letter case; the photo view is made visible
		// below either way.
		if (staff.photo.equalsIgnoreCase("yes")) {

			String imagePath = String.format("%s_%s.png", staff.signature, imageHeight);
			File file = Helper.fileExists(getActivity(), imagePath);
			if (file != null) {
				photoDownloaded(imagePath);
			}
			else {
				new DownloadPhotoPersonalTask(this, staff.signature, imageHeight, false).execute();
			}
		}
		currentView.findViewById(R.id.teacherPhoto).setVisibility(View.VISIBLE);
	}

	private void createDetailsView() {
		if(staff != null) {
			LinearLayout layout = (LinearLayout) currentView.
					findViewById(R.id.details_layout);
			layout.setVisibility(View.VISIBLE);

			setDetailRowView(layout, R.string.view_teacher_sign, staff.signature);
			setDetailRowView(layout, R.string.view_teacher_mail, staff.mail);
			setDetailRowView(layout, R.string.view_teacher_phone, staff.phone);
			setDetailRowView(layout, R.string.view_teacher_mobile, staff.mobile);
			setDetailRowView(layout, R.string.view_teacher_room, staff.room);
			setDetailRowView(layout, R.string.view_teacher_web, staff.web);

			// remove ending divider from ui
			layout.removeViewInLayout(layout.getChildAt(layout.getChildCount()-1));
		}
	}

	private void setDetailRowView(LinearLayout layout, int labelStringID, String text) {

		// Each field must be non-null; an empty field produces no row and no spacer.
		if(text.length() != 0) {

			View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_item_detail, null);
			// The label resource id doubles as the view id that dialogOnClickListener switches on.
			v.setId(labelStringID);
			v.setOnClickListener(dialogOnClickListener());

			TextView textView = (TextView) v.findViewById(R.id.detailLabel);
			textView.setText(getString(labelStringID));
			TextView textView2 = (TextView) v.findViewById(R.id.detailText);
			textView2.setText(text);

			layout.addView(v);

			View spacer = Helper.getSpacer(getActivity());

			if (spacer != null) {
				layout.addView(spacer);
			}
		}
	}

	private void showContactDialog(String title, String phone, String mobile, String mail, String web) {
		FragmentManager fm = getFragmentManager();
		ContactInfoDialogFragment contactDialog = ContactInfoDialogFragment.newInstance(title, phone, mobile, mail, web);
		// The dialog is shown under this fragment's own tag.
		contactDialog.show(fm, getTag());
	}

	@Override
	protected void onLogin() {
	}

	@Override
	protected void onLogout() {
	}

	@Override
	protected void onUIUpdateRequest() {
	}	
}
