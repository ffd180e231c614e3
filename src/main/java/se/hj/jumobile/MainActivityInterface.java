package se.hj.jumobile;

import android.support.v4.app.Fragment;

import se.hj.jumobile.userifc.account.AccountFragment;

/**
 * Implemented by MainActivity. Tab positions are Config.TAB_* values, and only the schedule, room
 * and courses tabs react to showOptionsMenu. A menuId of 0 keeps the previous id.
 */
public interface MainActivityInterface {

    /**
     * Invoke the set image action for the profile image in the account fragment.
     */
    public void invokeSetAccountImageAction();

    /**
     * Invoke the set big image action in the supplied fragment.
     * @param fileToDownload existing and downloaded file that will be displayed as a big image
     * @param fragment to display the downloaded (local) image in
     */
    public void invokeSetBigImageAction(String fileToDownload, Fragment fragment);

    /**
     * Update the state of the options menu and invalidate the menu.
     * @param selectedTabPosition the current position (tab) selected
     * @param menuId menu id to set if applicable, otherwise pass 0 to ignore
     * @param show whether to show or hide menu
     */
    void showOptionsMenu(int selectedTabPosition, int menuId, boolean show);
    
    /**
     * Get current tab position using the user selected tab.
     * 
     * @return the current tab selected position
     */
    int getCurrentTabSelectedPosition();
    
    /**
     * Gets the account fragment.
     * @return the AccountFragment class 
     */
    AccountFragment getAccountFragment();

}
