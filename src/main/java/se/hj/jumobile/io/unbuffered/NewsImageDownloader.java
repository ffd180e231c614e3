/*
 * Loads news images into ImageViews asynchronously so that each view shows only the image it last
 * asked for. download builds the image URL, cancels any different download still tied to the view,
 * and marks the view with a white DownloadedDrawable that weakly points to the new
 * BitmapDownloaderTask. The task fetches and decodes the bitmap off the UI thread. When it
 * finishes, it checks that the view's drawable still points to itself, writes the bitmap to an
 * app-private PNG file named after the image, and shows it. The drawable is the shared link
 * between a view and its current task.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.HTTPClient;
import se.hj.jumobile.util.PrefsHelper;

public class NewsImageDownloader {

    private static final String TAG = makeLogTag(NewsImageDownloader.class);  
    /** 
     * Cancels a download request if the URL does not match the newly requested URL
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        // Example: the view shows a DownloadedDrawable whose task is fetching URL A. A new request
        // for URL B cancels that task and returns true, while a second request for A returns false
        // and lets the first one finish.
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // The url field is filled only once doInBackground starts, so a task that is queued
            // but not yet running has a null url and is cancelled and replaced even when its URL
            // would match.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @return A task which is attached to the ImageView
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable, including a finished bitmap set by onPostExecute, means no
            // download is tied to the view.
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

  
    /**
     * White color drawable shown while the image loads; the weak reference means the view, which
     * keeps the drawable, does not keep the task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            // Returns null once the task has been garbage collected, which callers treat the same
            // as no download.
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        /**
         * Weak so that a pending download does not keep the view from being garbage collected.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final Context context;
        private final String image;

        public BitmapDownloaderTask(Context context, ImageView imageView, String image) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.context = context;
            this.image = image;
        }

        /**
         * Download the image is a background thread
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // Recorded here so cancelPotentialDownload can compare it; only the first argument is
            // used.
            url = params[0];
            return downloadBitmap(params[0]);
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download yields a null bitmap, which leaves the view showing the white
            // drawable.
            if (isCancelled() || bitmap == null || imageViewReference == null) {
                return;
            }

            ImageView imageView = imageViewReference.get();
            // If the view was collected, imageView is null, this lookup returns null and the
            // comparison below fails, so nothing is written or shown.
            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
            // Verify the task so that it was not cancelled for some other reason
            if (this == bitmapDownloaderTask) {
 
                // The file name comes from the image value: image "42" is saved as "42.png" in the
                // app's private files directory, replacing any earlier copy.
                String path = String.format("%s.png", image);
                FileOutputStream fos;
                try {
                    fos = context.openFileOutput(path, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bitmap.compress(CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // Runs even if saving failed. Replacing the DownloadedDrawable with the bitmap
                // also detaches this task from the view, so later lookups find no download.
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns null for any status other than 200, a missing entity, an undecodable stream or
         * any exception, so callers only need a null check. Each call creates its own HTTPClient
         * for the stored context.
         */
        public Bitmap downloadBitmap(String url) {
       
            final HTTPClient httpClient = new HTTPClient(context);
            final HttpGet getRequest = new HttpGet(url);

            try {
                HttpResponse response = httpClient.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) { 
                    return null;
                }
                
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent(); 
                        return BitmapFactory.decodeStream(inputStream);
                    } catch (Exception e) {
                        // Could provide a more explicit error message 
                        LOGE(TAG, "Unable to decode bitmap stream.", e);
                        // Aborting the request drops the connection after a decode failure, and
                        // the finally block still closes the stream and consumes the entity.
                        getRequest.abort();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Runs on every path, including the successful return above, so the entity
                        // content is always consumed.
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // Could provide a more explicit error message for each type of error 
                LOGE(TAG, e);
                getRequest.abort();

            }
            return null;
        }
    }

    /**
     * Chooses the test or production server URL from a string resource depending on the test-mode
     * preference. A null context or an empty resource falls back to the literal URL.
     */
    private String getServerUrl(Context context) {
        String url = null;
        // Use the original, fallback values in case of errors.
        if(context == null) {
            url =  "https://app-server.example/";   
        } else { 
            if (PrefsHelper.getApplicationInTestMode(context)) {
                url =  context.getString(R.string.rest_testServerUrl);
            } else {
                url =  context.getString(R.string.rest_serverUrl);
            }
            if (TextUtils.isEmpty(url)) {
                url =  "https://app-server.example/";
            }
        }
        return url;
    }

    public void download(Context context, String image, ImageView imageView) {

        
        String url = String.format("%s%s?%s=%s", 
                getServerUrl(context),
                context.getString(R.string.rest_url_news_image_get),
                context.getString(R.string.rest_keyword_news_image),
                image);

        // The white drawable is set before execute, so the new task can already be found from the
        // view by a later download call or by its own onPostExecute.
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(context, imageView, image);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(url);
        }
    }
}
