/*
 * Attaches a DataReadyListener under a token; unregistering takes no token.
 */
package se.hj.jumobile.io.unbuffered;

public interface DataReadyCallbackRegistration {
    public void registerDataReadyCallback(String token, DataReadyListener listener);

    public void unregisterDataReadyCallback();
}
