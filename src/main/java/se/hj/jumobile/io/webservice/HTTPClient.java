/*
 * Wraps the Apache HTTP client so that every instance shares one lazily built connection manager
 * and one parameter set with 60 second timeouts. The constructor starts that shared setup through
 * getConnectionManager before it reads sParams. execute buffers each response body at once, or
 * puts in an empty one, so callers never have to release a connection and never see a null entity.
 * executeRequest is only another name for execute, and isNetworkAvailable passes the stored
 * context on to CommunicationHelper.
 */
package se.hj.jumobile.io.webservice;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends HTTP requests to the server. All instances share one thread-safe connection manager, so
 * creating a client is cheap and does no I/O.
 */
public class HTTPClient {

    /**
     * Connect and read timeout in milliseconds, the same as the photo downloads use.
     */
    private static final int TIMEOUT = 60000;

    /**
     * Assigned only inside getConnectionManager, so it is null until the first client has been
     * built.
     */
    private static HttpParams sParams = null;
    private static ClientConnectionManager sConnectionManager = null;

    private final Context mContext;
    private final DefaultHttpClient mHttpClient;

    /**
     * @param context used only for the network check; may be null.
     */
    public HTTPClient(Context context) {
        this.mContext = context;
        // Java evaluates arguments left to right, so getConnectionManager runs first and sets
        // sParams before it is read; swapping the arguments would pass null params on the first
        // construction.
        this.mHttpClient = new DefaultHttpClient(getConnectionManager(), sParams);
    }

    /**
     * synchronized makes concurrent first constructions build a single manager and a single
     * parameter set.
     */
    private static synchronized ClientConnectionManager getConnectionManager() {
        if (sConnectionManager == null) {
            sParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(sParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(sParams, TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            // The standard ports are registered for both schemes; other schemes are not
            // registered, so requests using them fail.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            sConnectionManager = new ThreadSafeClientConnManager(sParams, registry);
        }
        return sConnectionManager;
    }

    /**
     * Returns the response for any status code. The body is read into memory before returning,
     * which hands the connection back at once, so a caller that never reads or closes the
     * content does not hold a connection. The entity is never null; a response without a body
     * gets an empty one.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Network failures and timeouts come out as IOException; any HTTP status, errors included,
        // is returned normally.
        HttpResponse response = mHttpClient.execute(request);
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            response.setEntity(new ByteArrayEntity(new byte[0]));
        } else {
            // BufferedHttpEntity reads a non-repeatable body fully into memory, so a large
            // response costs its whole size in heap.
            response.setEntity(new BufferedHttpEntity(entity));
        }
        return response;
    }

    /**
     * Same as execute.
     */
    public HttpResponse executeRequest(HttpUriRequest request) throws IOException {
        return execute(request);
    }

    public boolean isNetworkAvailable() {
        // The context may be null here, as the constructor allows.
        return CommunicationHelper.isNetworkAvailable(mContext);
    }
}
