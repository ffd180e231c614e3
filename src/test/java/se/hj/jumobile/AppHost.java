/*
 * Runs the app under Robolectric the way a device would. launch clears static state that a new
 * process would start without, resets WebServiceStandIn and starts SplashActivity. pump is one
 * unit of work: it runs due main-looper tasks, then started services, then activities that are
 * finishing, then newly started activities. waitFor repeats pump until a condition holds, and
 * settle repeats it until nothing happens for a while. The stack list is the task, bottom first,
 * and start and finish keep Android's lifecycle order around it. The tap, menu, typing and text
 * helpers act on top() and then call settle.
 */
package se.hj.jumobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import se.hj.jumobile.gcm.GcmManager;
import se.hj.jumobile.io.model.handler.ScheduleSettingsDataStore;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.userifc.courses.RegistrationsFragment;
import se.hj.jumobile.userifc.news.NewsFragment;
import se.hj.jumobile.userifc.room.MyBookingsFragment;
import se.hj.jumobile.userifc.schedule.ScheduleFragment;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

/**
 * Plays the part of Android that Robolectric leaves out, for the tests and the start: activities the
 * app starts are created and shown (a task stack with results, CLEAR_TOP and singleTop), services it
 * starts are run, and the main looper and the app's background threads are given time to work. The
 * web-service stand-in runs in-process on the port the app's server setting names.
 */
public final class AppHost {

    /**
     * These are what launchLoggedIn types, and it asserts the login worked, so they must match an
     * account WebServiceStandIn accepts.
     */
    public static final String STUDENT = "anna1234";
    public static final String STUDENT_PASSWORD = "Anna+pass%1";

    /**
     * Index 0 is the bottom of the task and the last entry is on top; only start adds entries and
     * only finish removes them.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private AppHost() {
    }

    /**
     * Starts the app as the launcher does, in a new process, and waits until MainActivity shows.
     * Robolectric gives every test a new application but keeps the app's static fields, so what a
     * new process would start without is cleared here.
     */
    public static MainActivity launch() {
        WebServiceStandIn.start();
        WebServiceStandIn.reset();
        // Controllers left from the previous test belong to an application that no longer exists.
        stack.clear();
        // The names must match the private static fields exactly; setStatic throws
        // IllegalStateException if one is renamed.
        setStatic(PrefsHelper.class, "currentUser", null);
        setStatic(MainActivity.class, "currentFragment", null);
        setStatic(GcmManager.class, "regid", null);
        setStatic(ScheduleSettingsDataStore.class, "instance", null);
        ScheduleFragment.startedFromSplash = null;
        TeacherFragment.startedFromSplash = null;
        ScheduleFragment.showOptionsMenu = true;
        MyBookingsFragment.showOptionsMenu = true;
        MyBookingsFragment.optionsMenuId = 0;
        RegistrationsFragment.showOptionsMenu = true;
        NewsFragment.showOptionsMenu = true;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        start(intent);
        // The result is not checked: after 20 s without MainActivity, the cast below throws if
        // another activity is on top and gives null if the stack is empty.
        waitFor(() -> top() instanceof MainActivity);
        return (MainActivity) top();
    }

    /** The activity on top of the task, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Pumps until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 20_000_000_000 ns is 20 s; nanoTime is monotonic, so changes to the wall clock do not
        // affect the timeout.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // pump runs before the first check, so even a condition that already holds gets one
            // round of work.
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it, and the wait
                // gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Gives the app time until nothing is left to do: waits for the background threads too. */
    public static void settle() {
        int quiet = 0;
        // quiet counts consecutive rounds with no work, and any work resets it, so settle returns
        // only after 15 idle rounds in a row, at least 300 ms of real sleep.
        while (quiet < 15) {
            quiet = pump() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One round of the host's work; true if anything happened. */
    public static boolean pump() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // Work counts as done when the next main-looper task is due within 50 ms of now (for
        // example due at 1030 when uptime is 1000) or when an AsyncTask pool thread is busy; a
        // zero Duration means nothing is scheduled.
        boolean worked = !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis() + 50
                || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
        // idleFor moves the main looper's clock forward 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent service;
        // Services run to completion here, before the activity queue is handled in this round.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
            worked = true;
        }
        // Walking from the top down means removing entry i does not shift the entries still to be
        // visited, and a finishing activity below is still reached in the same pass.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                finish(i);
                worked = true;
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(started);
            worked = true;
        }
        return worked;
    }

    private static void start(Intent intent) {
        // An intent without a component is implicit.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            return; // an outside app (browser, dialler, mail): Android hands it on, nothing to show here
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The search starts at the top, so the nearest matching activity is kept; everything
            // above it is finished. If none matches, nothing is cleared and a new instance is
            // created as usual.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(name)) {
                    while (stack.size() - 1 > i) {
                        // finish() on the activity itself sets isFinishing, so the activity
                        // revealed below can tell it is not the one being resumed.
                        stack.get(stack.size() - 1).get().finish();
                        finish(stack.size() - 1);
                    }
                    break;
                }
            }
        }
        // MainActivity is singleTop: on top, it takes the intent in onNewIntent
        if (top() instanceof MainActivity && name.equals(MainActivity.class.getName()) && !top().isFinishing()) {
            // The same controller is paused, given the intent and resumed, as Android does for a
            // singleTop activity on top.
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        Activity below = top();
        // An activity that is already finishing is not paused here; finish tears it down later.
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setup runs create, start, post-create, resume and makes the window visible.
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null && !below.isFinishing()) {
            // The old activity is stopped only after the new one is up, matching the device order:
            // pause old, start new, stop old.
            stack.get(stack.indexOf(find(below))).stop();
        }
    }

    private static ActivityController<? extends Activity> find(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    private static void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity gone = controller.get();
        // The check is made after the removal: the index equals the new size only if the entry was
        // last, that is, on top.
        boolean wasTop = index == stack.size();
        // The removed activity is paused, stopped and destroyed in that order before the one below
        // it comes back.
        controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                // The result goes to the activity below, but the shadow throws when the finished
                // activity was not started for a result, and that case is dropped.
                shadowOf(below.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(),
                        shadowOf(gone).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result to hand back
            }
            // A finishing activity below is not brought back; pump's downward loop removes it
            // next.
            if (!below.get().isFinishing()) {
                below.restart().resume();
            }
        }
    }

    private static void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected, so it is called by reflection on the test thread, and
            // the service's own worker thread is never used.
            if (controller.get() instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                // Other services get a single start with flags 0 and start id 1, then are
                // destroyed straight away.
                controller.startCommand(0, 1);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * BitmapFactory as Android has it, named in robolectric.properties: a file that can't be decoded
     * (a photo still being written, say) gives null, where Robolectric's shadow throws.
     */
    @Implements(BitmapFactory.class)
    public static class BitmapFactoryShadow extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName) {
            // The one-argument form goes through the two-argument one, so both forms give null
            // instead of throwing.
            return decodeFile(pathName, null);
        }

        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeFile(pathName, options);
            } catch (RuntimeException unreadable) {
                return null;
            }
        }
    }

    /** Selects a tab as a tap on it does. */
    public static void selectTab(int tab) {
        MainActivity main = (MainActivity) top();
        // Throws ClassCastException unless MainActivity is on top; selecting the item runs the
        // action bar's tab listener just as a tap would.
        main.getSupportActionBar().setSelectedNavigationItem(tab);
        settle();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // null is the target because the field is static.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps an item that the options menu of the activity on top shows. */
    public static void clickMenu(int itemId) {
        // builds the options menu as the window does when it shows it
        Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
        // Create and then prepare, the order the window uses, so visibility set in
        // onPrepareOptionsMenu applies before the lookup.
        top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        // Fails the test if the item is missing or hidden, since a user could not tap it.
        assertTrue("menu item not shown", item != null && item.isVisible());
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /** Types the text into the field and presses Enter on it, as the keyboard's action does. */
    public static void typeAndEnter(EditText field, String text) {
        field.setText(text);
        // A down and an up event are both sent, as a real key press would send them.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Logs in on the account tab as a user does; the login screen is left on error. */
    public static void login(String user, String password) {
        selectTab(Config.TAB_ACCOUNT);
        // The settle after the click lets the login screen be created before its fields are looked
        // up.
        top().findViewById(R.id.LoginLogoutButton).performClick();
        settle();
        ((EditText) top().findViewById(R.id.userNameEditText)).setText(user);
        typeAndEnter((EditText) top().findViewById(R.id.passwordEditText), password);
    }

    /** Starts the app and logs in the student of the stand-in's data set. */
    public static MainActivity launchLoggedIn() {
        MainActivity main = launch();
        login(STUDENT, STUDENT_PASSWORD);
        // Waits up to 20 s for the stored user to report logged in, then fails the test with a
        // message.
        assertTrue("not logged in", waitFor(() -> PrefsHelper.getCurrentUser(main).isLoggedIn()));
        settle();
        return main;
    }

    /** The dialog showing on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at; an older dialog still showing under a
        // dismissed one is not returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The alert with this title that shows, or null. */
    public static AlertDialog shownAlert(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf makes a missing title "null", so it only matches a title that is
            // exactly that text.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The showing dialog with a text that starts with the given one, or null. */
    public static Dialog showing(String start) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Every text in the dialog's window is checked by prefix, and the first matching
                // dialog in shown order is returned.
                for (String text : texts(dialog.getWindow().getDecorView())) {
                    if (text.startsWith(start)) {
                        return dialog;
                    }
                }
            }
        }
        return null;
    }

    /** The texts the top activity and any showing dialog show, in screen order. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        // dialog() is called again for the window; it gives the same result because nothing runs
        // between the two calls.
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts the view shows, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first shown text view in the view's tree that shows the text, or null. */
    public static TextView find(View view, String text) {
        // The whole text must match exactly; the tree is searched depth first, a view before its
        // children, and the first match wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text the top activity shows, or the nearest view around it that takes taps. */
    public static void tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        assertTrue("not shown: " + text, view != null);
        tap(view);
    }

    /** Taps the view, or the nearest view around it that takes taps. */
    public static void tap(View view) {
        // Climbs from the found view to the nearest ancestor with a click listener, so a label
        // inside a clickable container taps the container.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Presses Back on the top activity. */
    public static void back() {
        // If Back finishes the activity, the pump inside settle removes it and brings back the one
        // below.
        top().onBackPressed();
        settle();
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and its whole subtree are skipped, so the texts of collapsed or gone
        // sections never appear.
        if (view == null || !view.isShown()) {
            return;
        }
        // Empty texts are left out, and a view's text comes before its children's, giving the
        // depth-first screen order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
