/*
 * Launches the app with nobody logged in and checks that MainActivity ends up with
 * Config.TAB_COUNT tabs and the account tab selected.
 */
package se.hj.jumobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainWithSixTabsAndTheAccountTabWhenNobodyIsLoggedIn() {
        MainActivity main = AppHost.launch();

        assertEquals(Config.TAB_COUNT, main.getSupportActionBar().getTabCount());
        assertEquals(Config.TAB_ACCOUNT, main.getSupportActionBar().getSelectedNavigationIndex());
    }
}
