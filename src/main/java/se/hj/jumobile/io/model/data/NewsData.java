/*
 * One news item that can update its own row through the app's content provider. deleteFromDatabase
 * blanks the row and marks it deleted and read, while updateReadFlag changes only the read flag.
 * Both match rows on news_id and copy the change into the object only when at least one row was
 * updated.
 */
package se.hj.jumobile.io.model.data;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import se.hj.jumobile.io.provider.JUMobileContract;

public class NewsData implements Serializable {
    private static final long serialVersionUID = 1L;
	public long id = 0;
	public long created = 0;
	public String image = "";
	public String title = "";
	public String text = "";
	public String link = "";
	public Boolean deleted = false;
	public Boolean read = false;

	public boolean deleteFromDatabase(final Context context) {
		boolean success = false;

		// An id of 0 or a null context skips the update, and the method returns false.
		if (id != 0 && context != null) {
			final ContentValues updateValues = new ContentValues();
			updateValues.put("news_created", "");
			updateValues.put("news_image", "");
			updateValues.put("news_title", "");
			updateValues.put("news_text", "");
			updateValues.put("news_link_url", "");
			updateValues.put("deleted", true);
			updateValues.put("read", true);

			// The id becomes the selection argument, so id 42 gives "42" for "news_id=?".
			final int updated = context.getContentResolver().update(JUMobileContract.ContractNews.CONTENT_URI,
					updateValues, "news_id=?", new String[] { String.format("%d", id) });

			// When zero rows are updated the fields stay untouched, so the object does not claim a
			// change the row lacks.
			if (updated != 0) {
				created = 0;
				image = "";
				title = "";
				text = "";
				link = "";
				read = true;
				deleted = true;
				success = true;
			}
		}

		return success;
	}

	public boolean updateReadFlag(final Context context, final Boolean readFlag) {
		boolean success = false;

		if (id != 0 && context != null) {
			final ContentValues updateValues = new ContentValues();
			updateValues.put("read", readFlag);

			final int updated = context.getContentResolver().update(JUMobileContract.ContractNews.CONTENT_URI,
					updateValues, "news_id=?", new String[] { String.format("%d", id) });

			// As in deleteFromDatabase, the object's read flag changes only after the row did.
			if (updated != 0) {
				read = readFlag;
				success = true;
			}
		}

		return success;
	}
}
