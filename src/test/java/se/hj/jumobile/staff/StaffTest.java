/*
 * Exercises the staff tab on a launched MainActivity: searching by name or signature, the result
 * list with its thumbnails, and the teacher screen with its photo, contact rows and enlarged
 * photo. It also covers the contact dialog that each row opens. Tests reach views through
 * AppHost.top(), tap a row or button, and read back the Intent the app started from the shadow
 * application through handedOn. The telephony feature is switched on before each test so call and
 * SMS buttons can appear; one test switches it off to see them go.
 */
package se.hj.jumobile.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.R;

@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /**
     * The Robolectric application, used for the shadow's started activities, the files directory
     * and the clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void haveAPhone() {
        // Call and SMS buttons depend on this feature; without it the mobile row offers neither,
        // as the end of the contact test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private static ListView search(String text) {
        AppHost.selectTab(Config.TAB_STAFF);
        // Pressing Enter on the field starts the search; the returned list may still be filling,
        // so callers wait on it.
        AppHost.typeAndEnter(AppHost.top().findViewById(R.id.staffSearch), text);
        return AppHost.top().findViewById(R.id.staffListView);
    }

    private static void openTeacher(String text) {
        ListView list = search(text);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
        // The id 1 is passed as it stands, and position 0 is the single match.
        list.performItemClick(list.getChildAt(0), 0, 1);
        assertTrue(AppHost.waitFor(() -> AppHost.top().findViewById(R.id.details_layout).isShown()));
    }

    /** Taps the teacher screen's row, then the button of the contact dialog that opens. */
    private static void contact(int row, int button) {
        // Contact rows use string resource ids as their view ids, for example
        // R.string.view_teacher_mobile.
        AppHost.top().findViewById(row).performClick();
        AppHost.settle();
        AppHost.dialog().findViewById(button).performClick();
    }

    private static boolean shown(int button) {
        return AppHost.dialog().findViewById(button).getVisibility() == View.VISIBLE;
    }

    private Intent handedOn() {
        // Takes the next started activity's Intent, then settles so that work posted after the
        // hand-off, such as closing the dialog, has run.
        Intent intent = shadowOf(app).getNextStartedActivity();
        AppHost.settle();
        return intent;
    }

    @Test
    public void staffSearchShowsThumbnailsAndOpensTheTeacherWithPhotoContactDialogAndBigPhoto() {
        AppHost.launchLoggedIn();
        ListView list = search("johansson");
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
        List<String> texts = AppHost.texts();
        assertTrue(texts.contains("Karin Johansson") && texts.contains("kajo"));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.staff_image);
        assertTrue(AppHost.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable));
        // The thumbnail is saved in the files directory as the signature plus "_48.png", and the
        // enlarged photo below as "_480.png".
        assertTrue(new File(app.getFilesDir(), "kajo_48.png").exists());

        list.performItemClick(list.getChildAt(0), 0, 1);
        AppHost.settle();
        ImageView photo = AppHost.top().findViewById(R.id.teacherPhoto);
        assertTrue(AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        texts = AppHost.texts();
        assertTrue(texts.contains("karin.johansson@ju.example") && texts.contains("036-10 11 12")
                && texts.contains("070-123 45 67") && texts.contains("E1402"));

        // The mobile row's SMS button starts ACTION_SENDTO with an "smsto:" URI of the number, and
        // the dialog closes.
        contact(R.string.view_teacher_mobile, R.id.smsButton);
        Intent sms = handedOn();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:070-123 45 67", sms.getDataString());
        assertNull(AppHost.dialog());

        photo.performClick();
        AppHost.settle();
        ImageView big = AppHost.top().findViewById(R.id.bigImageImageView);
        assertTrue(AppHost.waitFor(() -> big.isShown() && big.getDrawable() instanceof BitmapDrawable));
        assertTrue(new File(app.getFilesDir(), "kajo_480.png").exists());
        // Tapping the enlarged photo hides it and shows the teacher screen's photo again.
        big.performClick();
        AppHost.settle();
        assertFalse(big.isShown());
        assertTrue(photo.isShown());
    }

    @Test
    public void contactDialogOffersOnlyTheRowsActionsAndCopiesTheWebAddressOrTheTitle() {
        AppHost.launchLoggedIn();
        openTeacher("kajo");

        // The phone row's dialog offers only the call button.
        AppHost.top().findViewById(R.string.view_teacher_phone).performClick();
        AppHost.settle();
        assertTrue(shown(R.id.callButton));
        assertFalse(shown(R.id.smsButton) || shown(R.id.mailButton) || shown(R.id.webButton));
        AppHost.dialog().findViewById(R.id.callButton).performClick();
        Intent call = handedOn();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:036-10 11 12", call.getDataString());

        contact(R.string.view_teacher_mail, R.id.mailButton);
        Intent mail = handedOn();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:karin.johansson@ju.example", mail.getDataString());

        contact(R.string.view_teacher_web, R.id.webButton);
        Intent web = handedOn();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ju.example/staff/kajo", web.getDataString());

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copy places the row's text as the first item of the primary clip and closes the dialog.
        contact(R.string.view_teacher_web, R.id.copyButton);
        assertEquals("https://ju.example/staff/kajo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contact(R.string.view_teacher_mail, R.id.copyButton);
        assertEquals("karin.johansson@ju.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppHost.settle();
        assertNull(AppHost.dialog());

        // with no app for mail on the device, the tap leaves the dialog open
        shadowOf(app).checkActivities(true);
        contact(R.string.view_teacher_mail, R.id.mailButton);
        AppHost.settle();
        assertTrue(shown(R.id.mailButton));
        AppHost.dialog().findViewById(R.id.cancelButton).performClick();
        AppHost.settle();

        // a tablet without telephony gets no call button
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Opening the mobile row again after the feature is switched off offers neither call nor
        // SMS.
        AppHost.top().findViewById(R.string.view_teacher_mobile).performClick();
        AppHost.settle();
        assertFalse(shown(R.id.callButton) || shown(R.id.smsButton));
    }

    @Test
    public void searchWorksLoggedOutAndAnEmptyResultShowsTheNoMatchMessage() {
        AppHost.launch();
        // An empty search must not show the no-match message.
        ListView list = search("");
        assertFalse(AppHost.top().findViewById(R.id.staffSearchNoMatch).isShown());

        search("zzz");
        assertTrue(AppHost.waitFor(() -> AppHost.top().findViewById(R.id.staffSearchNoMatch).isShown()));
        assertTrue(AppHost.texts().contains(app.getString(R.string.layout_staff_noMatch)));
        assertFalse(list.isShown());
        // Enter on the empty field sent nothing: the server would have answered with this message
        assertFalse(AppHost.texts().contains("Enter a name or a signature."));

        // Each later search replaces the earlier results rather than adding to them.
        search("nilsson");
        assertTrue(AppHost.waitFor(() -> list.isShown() && list.getChildCount() == 1));
        assertTrue(AppHost.texts().contains("Lina Nilsson"));
        search("johansson");
        assertTrue(AppHost.waitFor(() -> AppHost.texts().contains("Karin Johansson")));
        assertFalse(AppHost.texts().contains("Lina Nilsson"));
    }
}
