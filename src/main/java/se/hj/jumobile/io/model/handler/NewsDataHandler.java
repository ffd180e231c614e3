/*
 * Supplies the stored news entries and refreshes them through a webservice request when needed.
 * retrieveNews uses the same gating as the bookings handler, but with a 5 minute window. Freshness
 * comes from a last-check preference rather than a stored row, and only a successful request
 * updates that preference. Each request carries the highest stored news_id, which is 0 when
 * nothing is stored.
 */
package se.hj.jumobile.io.model.handler;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.NewsCollection;
import se.hj.jumobile.io.model.data.NewsData;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.PrefsHelper;

public class NewsDataHandler extends DataHandlerBase {

	public interface ResultCallback {
		public void onNewsAvailable(NewsCollection messages);
	}
	
	private ResultCallback mCallback=null;

	public NewsDataHandler(ResultCallback callback, Fragment fragment, boolean displayWaitOverlay, boolean displayErrorOverlay) {
		super(fragment, displayWaitOverlay, displayErrorOverlay, R.string.dialog_loading_news);
		
		mCallback=callback;
	}
	
	/**
	 * The cache is served only when the force flag is off, the last check is within 5 minutes and
	 * from today, and the view lacks valid data. Example: a check 3 minutes ago with an empty view
	 * reads the provider without a request.
	 */
	public void retrieveNews(boolean validDataExistsInView) throws IllegalArgumentException {					
		
		boolean forcedUpdate=PrefsHelper.getNewsForceUpdate(this.fragment.getActivity());				
		long timestamp=getLastCheck();
		boolean timestampInWindow=isTimestampInWindow(timestamp, 5*MINUTES_IN_MILLI);
		boolean timestampToday=isTimestampToday(timestamp);		
		
		if(!isRequestInProgress()) {
			if(forcedUpdate) {
				PrefsHelper.setNewsForceUpdate(this.fragment.getActivity(), false);
			}
			
			if((forcedUpdate || !validDataExistsInView) || !timestampInWindow || !timestampToday ) {

				indicateRequestStarted();
				
				if(!forcedUpdate && timestampInWindow && timestampToday) {				
					showFakeOverlay();
					NewsCollection news=getLatestDownloadedNews();
					if(!CommunicationHelper.isNetworkAvailable(this.context)) {
						displayRequestErrorDialog(news);
					}
					indicateRequestStopped();
					mCallback.onNewsAvailable(news);
				}else {
					
					WebserviceRequestData webRequest=null;
					try {
						webRequest=WebserviceRequestBuilder.getNewsRequestData(this.context, getLastNewsId());
					}catch (InvalidParameterException e) {
                        indicateRequestStopped();
                        return;
					}
					
					executeRequest(webRequest, JUMobileContract.ContractNews.NEWS_GET, null);
				}
			}
		}
	}


	/**
	 * This value is written only after a successful request, so after a failed one the next call
	 * sees the old time and requests again.
	 */
	private long getLastCheck() {
		
		return PrefsHelper.getLastNewsCheck(this.fragment.getActivity());
	}
	
	/**
	 * Ordering by news_id ascending and taking the last row gives the highest id; an empty table
	 * gives 0.
	 */
	private long getLastNewsId() {
		long maxId=0;
		
		Cursor cursor = this.context.getContentResolver().query(JUMobileContract.ContractNews.CONTENT_URI, 
				new String[]{"news_id"}, null, null, "news_id ASC");	 //$NON-NLS-1$
		
		if(cursor.getCount()!=0) {
			cursor.moveToLast();					
			// news_id is read as a string. A non-numeric value makes Long.parseLong throw
			// NumberFormatException.
			maxId=Long.parseLong(cursor.getString(cursor.getColumnIndex("news_id"))); //$NON-NLS-1$
		}
		cursor.close();
		
		return maxId;
	}

	/**
	 * Selects only rows not marked deleted, newest first; returns null when there are none.
	 */
	private NewsCollection getLatestDownloadedNews() {
		NewsCollection news=null;
		
		Cursor cursor = this.context.getContentResolver().query(JUMobileContract.ContractNews.CONTENT_URI, 
				null, "deleted = 0", null, "news_created DESC");	 //$NON-NLS-1$
		
		if(cursor.getCount()!=0) {
			news=parseDatabaseData(cursor);
		}
		cursor.close();
		
		return news;
	}

	/**
	 * The cursor is still before its first row, so moveToNext starts at row 0 and the loop
	 * collects every row in query order. The read and deleted columns count any non-zero value as
	 * true.
	 */
	private NewsCollection parseDatabaseData(Cursor c) {
		NewsCollection news=new NewsCollection();
		news.newsEntries=new ArrayList<>();
		
		while(c.moveToNext()) {
			NewsData msg=new NewsData();
			msg.id=c.getLong(c.getColumnIndex("news_id")); //$NON-NLS-1$
			msg.created=c.getLong(c.getColumnIndex("news_created")); //$NON-NLS-1$
			msg.image=c.getString(c.getColumnIndex("news_image")); //$NON-NLS-1$
			msg.title=c.getString(c.getColumnIndex("news_title")); //$NON-NLS-1$
			msg.text=c.getString(c.getColumnIndex("news_text")); //$NON-NLS-1$
			msg.link=c.getString(c.getColumnIndex("news_link_url")); //$NON-NLS-1$
			msg.read=c.getInt(c.getColumnIndex("read"))!=0; //$NON-NLS-1$
			msg.deleted=c.getInt(c.getColumnIndex("deleted"))!=0; //$NON-NLS-1$
			news.newsEntries.add(msg);
		}
		return news;
	}

	@Override
	protected void requestFinished(Bundle resultData, Bundle storeToResponse) {
		// The flag is cleared first so the next retrieveNews is not blocked; the last-check time
		// is saved only on the success path, before the provider is reread.
		indicateRequestStopped();
		HTTPHandledError httpError=(HTTPHandledError) resultData.getSerializable(SyncService.HTTP_ERROR_DATA); //$NON-NLS-1$
		if((httpError!=null && httpError.HTTPStatusCode!=HttpURLConnection.HTTP_OK) && !TextUtils.isEmpty(httpError.errorMessage)) {
			displayRequestHandledErrorDialog(httpError.errorMessage);
		}else {
			PrefsHelper.setLastNewsCheck(this.fragment.getActivity(), System.currentTimeMillis());
			NewsCollection news=getLatestDownloadedNews();
			mCallback.onNewsAvailable(news);
		}
	}

	@Override
	protected void requestError(Bundle resultData, Bundle storeToResponse) {
		// Clearing the flag first keeps the next retrieveNews from being blocked; the callback
		// gets the cached news, or null when none is stored.
		indicateRequestStopped();
		NewsCollection news=getLatestDownloadedNews();
		displayRequestErrorDialog(news);
		mCallback.onNewsAvailable(news);
	}
}
