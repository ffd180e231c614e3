package se.hj.jumobile.io.unbuffered;

/**
 * Used by {@link android.support.v4.app.Fragment} to listen to data that is
 * delivered by background tasks.
 * 
 * @see #dataReadyCallback(String, Object)
 */
public interface DataReadyListener {
    /**
     * The token names the request that produced the data; data may be null.
     */
    public void dataReadyCallback(String token, Object data);
}
