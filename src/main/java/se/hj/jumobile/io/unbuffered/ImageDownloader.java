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
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.HTTPClient;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Loads staff photos into ImageViews, the same way NewsImageDownloader loads news images. Each
 * view holds a DownloadedDrawable placeholder pointing at its task, so a reused view ends up
 * showing only its latest request. Every downloaded photo is also saved to private app storage as
 * "<signature>_<size>.png".
 */
public class ImageDownloader {

    private static final String TAG = makeLogTag(ImageDownloader.class);

    /** 
     * Cancels a download request if the URL does not match the newly requested URL
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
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
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * White placeholder drawable. The task is held weakly so the view does not keep it alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the photo.
     */
    public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private final WeakReference<ImageView> imageViewReference;
        private final Context context;
        private final String imagePath;

        public BitmapDownloaderTask(Context context, ImageView imageView, String imagePath) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.context = context;
            this.imagePath = imagePath;
        }

        /**
         * Download the photo in a background thread
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            return downloadBitmap(params[0]);
        }

        /**
         * Once the photo is downloaded, saves it and associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || bitmap == null) {
                return;
            }

            ImageView imageView = imageViewReference.get();
            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
            // Verify the task so that it was not cancelled for some other reason
            if (this == bitmapDownloaderTask) {
                // MODE_PRIVATE replaces an existing file of the same name.
                try {
                    FileOutputStream fos = context.openFileOutput(imagePath, Context.MODE_PRIVATE);
                    bitmap.compress(CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    LOGE(TAG, "Unable to save photo.", e);
                }

                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns null for any status other than 200, for a missing entity, or on any exception.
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
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                LOGE(TAG, "Unable to download photo.", e);
                getRequest.abort();
            }
            return null;
        }
    }

    /**
     * Test mode selects the test server resource. A null context or an empty resource falls back
     * to the fixed URL.
     */
    private String getServerUrl(Context context) {
        String url;
        if (context == null) {
            url = "https://mobile-server.example/";
        } else {
            if (PrefsHelper.getApplicationInTestMode(context)) {
                url = context.getString(R.string.rest_testServerUrl);
            } else {
                url = context.getString(R.string.rest_serverUrl);
            }
            if (TextUtils.isEmpty(url)) {
                url = "https://mobile-server.example/";
            }
        }
        return url;
    }

    /**
     * Downloads the photo of the person with the given signature at the given size into the
     * ImageView, and saves it as "<signature>_<size>.png".
     */
    public void download(Context context, String signature, String size, ImageView imageView) {
        String url = String.format("%s%s?%s=%s&%s=%s",
                getServerUrl(context),
                context.getString(R.string.rest_photoPersonal),
                context.getString(R.string.rest_keyword_signature), signature,
                context.getString(R.string.rest_keyword_photoPassage_height), size);

        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(context, imageView,
                    String.format("%s_%s.png", signature, size));
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(url);
        }
    }
}
