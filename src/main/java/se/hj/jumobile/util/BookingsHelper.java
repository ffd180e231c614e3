/*
 * Static helpers for room bookings: they parse server JSON into booking, bookable-period and
 * participant models, build an update request from a chosen period, and format periods and
 * institution names for display. getBookingsFromJson calls getBookablePeriodsFromJson for each
 * booking, and that method calls getParticipants for each period. Each of these parsers catches
 * JSONException, logs a warning and returns the items read before the error, so one bad entry
 * shortens the list instead of failing the call.
 */
package se.hj.jumobile.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingDay;
import se.hj.jumobile.io.model.data.BookingParticipantData;
import se.hj.jumobile.io.model.data.BookingScheduleData;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.MessageData;

public class BookingsHelper
{
	private static final String TAG = LogUtils.makeLogTag(BookingsHelper.class);
	
	protected BookingsHelper()
	{
		// Throwing here stops any instance from being created, including through a subclass
		// calling super.
		throw new UnsupportedOperationException();
	}
	
	public static BookingScheduleData getRoomBookingSchedule(JSONObject json) throws Exception
	{
        Gson gson = new Gson();
        
        // Gson fills the top-level fields first; the message object is then parsed on its own and
        // replaces whatever Gson set. A missing "message" key throws JSONException out of this
        // method, because nothing here catches it.
        BookingScheduleData bookingSchedule = gson.fromJson(json.toString(), BookingScheduleData.class);
        bookingSchedule.message = gson.fromJson(json.getJSONObject("message").toString(), MessageData.class);
        
        return bookingSchedule;
	}
	
	/**
	 * Copies the booking id and period from the period, and the date and room from the booking.
	 * The institution comes from bolag and the signature from userId, and participator holds the
	 * period's participant signatures as one string.
	 */
	public static BookingUpdateData getBookingUpdate(BookingData booking, BookablePeriodData period, String bolag, String userId)
	{
		BookingUpdateData bookingUpdate = new BookingUpdateData(); 
		
 		bookingUpdate.bookingId 	= period.bokningId;
 		bookingUpdate.institution 	= bolag;
 		bookingUpdate.date 			= booking.day.date;
 		bookingUpdate.period 		= period.period;
 		bookingUpdate.participator 	= period.getParticipantsSignatureString();
 		bookingUpdate.room 			= booking.room;
 		bookingUpdate.signature 	= userId;
 		
 		return bookingUpdate;
	}
	
	public static ArrayList<BookingData> getBookingsFromJson(JSONArray bookingsArrayJson) throws Exception
	{
		ArrayList<BookingData> bookingList = new ArrayList<BookingData>();
		try
		{
			// A JSONException on any entry ends the loop: earlier bookings stay in the returned
			// list and later ones are dropped.
			for (int i = 0; i < bookingsArrayJson.length(); i++)
			{
                BookingData booking = new BookingData();                       
                
                JSONObject bookingJson  = bookingsArrayJson.getJSONObject(i);
                JSONObject dayJson      = bookingJson.getJSONObject("day");

                booking.room 			= bookingJson.getString("room");
                // The model's institution field is read from the "bolag" key.
                booking.institution 	= bookingJson.getString("bolag");
                booking.chairs 			= bookingJson.getInt("chairs");
                
                booking.day = new BookingDay(dayJson.getString("date"), dayJson.getString("text"));
                // JSONExceptions inside this call are caught there, so a booking whose period list
                // is broken is still added, with the periods read so far.
                booking.bookablePeriods = getBookablePeriodsFromJson(bookingJson);
                
                bookingList.add(booking);
			}
		}
		catch (JSONException jse)
		{
			LogUtils.LOGW(TAG, "Parse error." , jse);
		}
		
		return bookingList;
	}
	
	public static ArrayList<BookablePeriodData> getBookablePeriodsFromJson(JSONObject bookingJson) throws Exception
	{
		ArrayList<BookablePeriodData> periods = new ArrayList<BookablePeriodData>();
        Gson gson = new Gson();
		
		try
		{
			JSONArray bookablePeriodsJson = bookingJson.getJSONArray("bookablePeriods");
			 
			for (int i = 0; i < bookablePeriodsJson.length(); i++)
			{
                JSONObject bookablePeriodJson = bookablePeriodsJson.getJSONObject(i);
                BookablePeriodData bookablePeriod = gson.fromJson(bookablePeriodJson.toString(), BookablePeriodData.class);
                
                // reservedBy is parsed again from its own object; a period without that key throws
                // JSONException, which drops that period and every later one.
                bookablePeriod.reservedBy = gson.fromJson(bookablePeriodJson.getJSONObject("reservedBy").toString(), BookingParticipantData.class);                                  

                bookablePeriod.participantsList = getParticipants(bookablePeriodJson);
                
                periods.add(bookablePeriod);
			}
		}
		catch (JSONException jse)
		{
			LogUtils.LOGW(TAG, "Parse error." , jse);
		}
		
		return periods;
	}
	
	public static ArrayList<BookingParticipantData> getParticipants(JSONObject bookablePeriodJson) throws Exception
	{
		ArrayList<BookingParticipantData> participants = new ArrayList<BookingParticipantData>();
        Gson gson = new Gson();
        
		try
		{
			// A period without "participantsList" gets an empty list, because getJSONArray throws
			// and the catch returns the list unchanged.
			JSONArray participantsJson = bookablePeriodJson.getJSONArray("participantsList");
			for (int i = 0; i < participantsJson.length(); i++)
			{
				JSONObject participantJson = participantsJson.getJSONObject(i);
				BookingParticipantData participant = gson.fromJson(participantJson.toString(), BookingParticipantData.class);
				participants.add(participant);
			}
		}
		catch (JSONException jse)
		{
			LogUtils.LOGW(TAG, "Parse error." , jse);
		}
		
		return participants;
	}
	
	public static String bookingPeriodToTimeString(Context context, int period, boolean shortFormat)
	{
		String time = null;
		
		// Periods 1 to 4 map to three-hour slots from 8:00 to 20:00, and any other value returns
		// null. For example, period 2 gives "11-14" in short form, or "11:00", the localized
		// joining word and "14:00" in long form.
		switch(period)
		{
			case 1:
				time = shortFormat ? "8-11" : "8:00 " + context.getString(R.string.view_addbooking_to_in_timespan) + " 11:00";
				break;
			case 2:
				time = shortFormat ? "11-14" : "11:00 " + context.getString(R.string.view_addbooking_to_in_timespan) + " 14:00";
				break;
			case 3:
				time = shortFormat ? "14-17" : "14:00 " + context.getString(R.string.view_addbooking_to_in_timespan) + " 17:00";
				break;	
			case 4:
				time = shortFormat ? "17-20" : "17:00 " + context.getString(R.string.view_addbooking_to_in_timespan) + " 20:00";
				break;
		}
		
		return time;		
	}
	
	/**
	 * With an English server locale, "bibliotek" in any case becomes "LIBRARY"; with Swedish,
	 * "library" becomes "BIBLIOTEK". Every other name or locale is returned unchanged, and a null
	 * name throws only when the locale is one of those two.
	 */
	public static String getInstitutionName(Context context, String name)
	{
		// Swedish\english workaround for Library fixed name
		if (LanguageHelper.getLocaleInServerFormat(context).equalsIgnoreCase("eng") && name.equalsIgnoreCase("bibliotek"))
		{
			name = "LIBRARY";
		}
		else if (LanguageHelper.getLocaleInServerFormat(context).equalsIgnoreCase("swe")  && name.equalsIgnoreCase("library"))
		{
			name = "BIBLIOTEK";
		}
		
		return name;
	}	
}
