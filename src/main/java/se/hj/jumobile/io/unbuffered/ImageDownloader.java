/*
 * Builds the photo request URL from the server address and string resources, then reuses the
 * parent's task and drawable types: the drawable linking the view to its task goes into the view
 * first, then the task runs with the URL. The signature and size are used twice, as query values
 * and as the saved file's name.
 */
package se.hj.jumobile.io.unbuffered;

import android.content.Context;
import android.widget.ImageView;

import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;

/**
 * Loads staff photos into ImageViews with NewsImageDownloader's task, from the personal photo URL
 * that DownloadPhotoPersonalTask uses. Every downloaded photo is also saved to private app storage
 * as "<signature>_<size>.png".
 */
public class ImageDownloader extends NewsImageDownloader {

    public void download(Context context, String signature, String size, ImageView imageView) {
        // The signature and size go into the query string as given, with no encoding, after the
        // two keyword names taken from resources.
        String url = String.format("%s%s?%s=%s&%s=%s",
                WebserviceRequestBuilder.getServerUrl(context),
                context.getString(R.string.rest_photoPersonal),
                context.getString(R.string.rest_keyword_signature), signature,
                context.getString(R.string.rest_keyword_photoPassage_height), size);

        // The task saves the image as "<name>.png", so the name is "<signature>_<size>". Rows are
        // inflated anew for every item, so no earlier download on the same view needs cancelling.
        BitmapDownloaderTask task = new BitmapDownloaderTask(context, imageView, signature + "_" + size);
        // Putting the drawable in before execute means the view already points at this task while
        // the download runs.
        imageView.setImageDrawable(new DownloadedDrawable(task));
        task.execute(url);
    }
}
