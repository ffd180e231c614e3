package se.hj.jumobile.io.webservice;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

import se.hj.jumobile.io.model.data.HTTPMethodEnum;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.processor.Processor;
import se.hj.jumobile.util.LogUtils;

/**
 * Parses an Webservice request.
 */
public class WebserviceRequestParser {
    private static final String TAG = LogUtils.makeLogTag(WebserviceRequestParser.class);

    /**
     * method is an index into HTTPMethodEnum.values(). An out-of-range value throws
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static HttpUriRequest getRequestFromWebserviceRequest(WebserviceRequestData webserviceRequest)
            throws Processor.ProcessorException {
        HttpUriRequest httpRequest;
        try {
            // Configure right type of request
            switch (HTTPMethodEnum.values()[webserviceRequest.method]) {
                case GET:
                    // GET carries formData in the query string, while POST and PUT send it as a
                    // UTF-8 form body.
                    String uri = getUriEncodedString(webserviceRequest);

                    httpRequest = new HttpGet(uri);
                    break;
                case POST:
                    httpRequest = new HttpPost(webserviceRequest.apiPath);

                    ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(webserviceRequest.formData, "UTF-8"));
                    break;
                case PUT:
                    httpRequest = new HttpPut(webserviceRequest.apiPath);

                    ((HttpPut)httpRequest).setEntity(new UrlEncodedFormEntity(webserviceRequest.formData, "UTF-8"));
                    break;
                case DELETE:
                    // DELETE sends no formData, neither in the URI nor in a body.
                    httpRequest = new HttpDelete(webserviceRequest.apiPath);
                    break;
                // Any other enum constant is sent as GET with a query string.
                default:
                    String defaultUri = getUriEncodedString(webserviceRequest);
                    httpRequest = new HttpGet(defaultUri);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.LOGE(TAG, "Invalid encoding.", e);
            throw new Processor.ProcessorException("Problem encoding data", e);
        }
        return httpRequest;
    }

    /**
     * Returns a {@link HttpUriRequest} for the specified @{@link WebserviceRequestData}.
     * The difference between this and getRequestFromWebserviceRequest()
     * is that this method always converts the formData into a query string and
     * appends it to the apiPath, even if the @{@link HTTPMethodEnum} is POST or PUT.
     *
     * @param webserviceRequest The request data to convert.
     * @return A {@link HttpUriRequest} with properly encoded parameters in a query
     * string format.
     * @throws Processor.ProcessorException Thrown if something goes wrong. The cause
     * is logged and passed on.
     */
    public static HttpUriRequest getRequestAlwaysWithParametersInQueryStringFromWebserviceRequest(
            WebserviceRequestData webserviceRequest)
            throws Processor.ProcessorException {
        HttpUriRequest httpRequest;
        try {
            // Encoded before the switch, so formData goes into the URI for every method.
            String uri = getUriEncodedString(webserviceRequest);

            // Configure right type of request
            switch (HTTPMethodEnum.values()[webserviceRequest.method]) {
                case GET:
                    httpRequest = new HttpGet(uri);
                    break;
                case POST:
                    httpRequest = new HttpPost(uri);
                    break;
                case PUT:
                    httpRequest = new HttpPut(uri);
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(uri);
                    break;
                default:
                    httpRequest = new HttpGet(uri);
                    break;
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Invalid encoding.", e);
            throw new Processor.ProcessorException("Problem encoding data", e);
        }
        return httpRequest;
    }

    /**
     * Example: apiPath "/staff" with formData q="a b" gives "/staff?q=a+b". With empty formData no
     * "?" is added.
     */
    private static String getUriEncodedString(WebserviceRequestData req) {
        String uri = req.apiPath;
        String paramString = URLEncodedUtils.format(req.formData, "UTF-8");
        if(!TextUtils.isEmpty(paramString)) {
            uri += "?" + paramString;
        }

        return uri;
    }
}
