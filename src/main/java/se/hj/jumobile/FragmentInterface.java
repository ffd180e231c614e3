package se.hj.jumobile;

/**
 * Lets a tab fragment refresh itself whenever its tab becomes visible.
 */
public interface FragmentInterface {

    /**
     * Called when the fragment's tab is selected, so that the fragment can
     * renew its view without being recreated.
     */
    public void onTabSelected();

}
