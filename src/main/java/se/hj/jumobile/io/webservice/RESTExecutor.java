/*
 * Turns a WebserviceRequestData into an HTTP request through WebserviceRequestParser, sends it
 * with this executor's HTTPClient, then branches on the status code. A 200 body is read as JSON
 * and handed to the Processor along with the content resolver. A handled error code (420 to 450,
 * or 401) puts the body text into the returned HTTPHandledError. Any other code, or a read or JSON
 * failure, is thrown as a ProcessorException.
 */
package se.hj.jumobile.io.webservice;

import android.content.ContentResolver;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.processor.Processor;
import se.hj.jumobile.util.LogUtils;

/**
 * Executes REST requests.
 */
public class RESTExecutor implements Executor {
    private static final String TAG = LogUtils.makeLogTag(RESTExecutor.class);

    private final ContentResolver mResolver;
    private final HTTPClient mHttpClient;

    public RESTExecutor(Context context, ContentResolver resolver) {
        // Each executor builds and keeps its own HTTPClient from the given context.
        this.mHttpClient = new HTTPClient(context);
        this.mResolver = resolver;
    }

    @Override
    public HTTPHandledError execute(WebserviceRequestData req, Processor processor)
            throws Processor.ProcessorException {
        HttpUriRequest request = WebserviceRequestParser
                .getRequestFromWebserviceRequest(req);

        return execute(req, request, processor);
    }

    private HTTPHandledError execute(WebserviceRequestData req, HttpUriRequest request, Processor processor) throws Processor.ProcessorException {
        HTTPHandledError httpError;
        try {
            HttpResponse resp = this.mHttpClient.execute(request);

            // Check the result
            int statusCode = resp.getStatusLine().getStatusCode();
            InputStream content = resp.getEntity().getContent();

            // Create a response object for API data out.
            httpError = new HTTPHandledError();
            // The status code is stored before branching, so callers see it on success and on
            // handled errors alike.
            httpError.HTTPStatusCode = statusCode;

            // Check if everything is OK, else show status code
            if (!CommunicationHelper.isErrorCode(statusCode)) {
                // Read data from IO stream and close to force pooling
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                StringBuilder total = new StringBuilder();
                // Lines are joined with no separator between them, which JSON parsing does not
                // need.
                for (String line; (line = reader.readLine()) != null; ) {
                    total.append(line);
                }
                reader.close();

                // Convert String to json object
                JSONObject jsonResult = new JSONObject(total.toString());

                // Hand over to parser
                processor.parseAndApply(req, jsonResult, mResolver);
            } else if (CommunicationHelper.isHandledErrorCode(statusCode)) {
                // Only reached for handled codes, so getErrorMessage returns the raw body text as
                // the message, e.g. for a 401 or 430 response.
                String errorMessage = CommunicationHelper.getErrorMessage(content, statusCode);

                httpError.errorMessage = errorMessage;
                LogUtils.LOGE(TAG, "Request resulted in the following error, errorCode: " +
                        statusCode + ", errorMessage: " + errorMessage);
            } else {
                // Any other non-200 code, e.g. 500 or 302, is treated as a failure rather than as
                // a displayable error.
                throw new Processor.ProcessorException("Unexpected server response " +
                resp.getStatusLine() + " for " + request.getRequestLine());
            }
        } catch (Processor.ProcessorException pe) {
            LogUtils.LOGE(TAG, pe);
            // Logged here, then rethrown so the caller still gets the same exception.
            throw pe;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);

            throw new Processor.ProcessorException("Problem reading remote response for " +
                    request.getRequestLine(), e);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, e);

            throw new Processor.ProcessorException("Problem reading JSON structure " +
                    request.getRequestLine());
        }

        // On success errorMessage stays unset; only the handled-error branch fills it.
        return httpError;
    }
}
