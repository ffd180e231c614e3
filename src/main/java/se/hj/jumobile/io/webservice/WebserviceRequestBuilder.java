/*
 * Builds one WebserviceRequestData per backend call, each holding the HTTP method, the full URL
 * and an optional list of ParcelableNameValuePair form fields. Most builders read the stored user
 * id and validation id from PrefsHelper and throw InvalidParameterException when these or their
 * own arguments are missing. They then join getServerUrl with a path taken from a string resource,
 * add key/value pairs whose keys also come from string resources, and hand all three to setData.
 * Nothing is kept between calls: every method is static and reads preferences afresh, so the
 * builders that need stored credentials throw until those values have been saved. Login and device
 * unregistration take their identity from parameters instead.
 */
package se.hj.jumobile.io.webservice;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.HTTPMethodEnum;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.util.LanguageHelper;
import se.hj.jumobile.util.ParcelableNameValuePair;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Helper class that fills the request data object with correct
 * values for each REST call.
 */
public class WebserviceRequestBuilder {

  /**
   * Get the server URL
   * @param context
   * @return URL string
   */
  public static String getServerUrl(Context context) {
    // No context? Use default URL.
    String url = "https://mobile-api.example/";

    // With no Context the hard-coded default is returned. Otherwise the test-mode flag in
    // preferences picks the test or the normal server resource.
    if (context != null) {
      if (PrefsHelper.getApplicationInTestMode(context)) {
        url = context.getString(R.string.rest_testServerUrl);
      } else {
        url = context.getString(R.string.rest_serverUrl);
      }
      // An empty or null resource falls back to the default, so the returned URL is never empty.
      // Every builder appends its path directly to this value.
      if (TextUtils.isEmpty(url)) {
        url = "https://mobile-api.example/";
      }
    }

    return url;
  }

  /**
   * Hide constructor
   */
  protected WebserviceRequestBuilder() {
    // Throwing here stops any instance from being created, including through super() in a
    // subclass, so the class is only usable through its static methods.
    throw new UnsupportedOperationException();
  }

  /**
   * Create request data object for the schedule request.
   *
   * @param context Context object
   * @return Data object.
   */
  public static WebserviceRequestData getScheduleRequestData(Context context) throws InvalidParameterException {
    // Both credentials are read before validation, so a missing Context fails inside PrefsHelper
    // rather than in the check below.
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Missing manual settings become an empty string, so the settings pair is always sent.
    // getScheduleSettingsRequestData instead rejects null settings.
    String manualSettings = PrefsHelper.getScheduleManualSettings(context);
    if (manualSettings == null) {
      manualSettings = "";
    }

    // Both credentials must be non-null and non-empty; TextUtils.isEmpty treats null and "" alike.
    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // The user id is concatenated straight after the path, with no separator added here. For
    // example, a user id "u1" gives "<server><schedule path>u1".
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_schedule) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_schedule_manualSettings), manualSettings));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    // The build version is formatted as a decimal integer, so a build number of 57 is sent as
    // "57".
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    // POST with four form pairs: validation id, manual settings, language and client version.
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }
  /**
   * Create request data object for the registrations request.
   *
   * @param context Context object
   * @return Data object.
   */
  public static WebserviceRequestData getRegistrationsRequestData(Context context) throws InvalidParameterException {
    // Same credential rules as the schedule request, but no settings pair is sent and the method
    // is GET.
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // The user id goes in the URL path, and the validation id goes in the form data.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_registrations) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.GET, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the grade distribution request.
   *
   * @param context Context object
   * @param gradeDistributionCode Grade distribution code.
   * @return Data object.
   */
  public static WebserviceRequestData getGradeRequestData(Context context, String gradeDistributionCode) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The grade distribution code is only null-checked, so an empty code passes and is sent as an
    // empty value.
    if (TextUtils.isEmpty(userId) || TextUtils
        .isEmpty(validationId) || gradeDistributionCode == null) {
      throw new InvalidParameterException("Invalid parameters or data provided");
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_gradeDistribution) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // Unlike the schedule and registrations requests, no client version pair is added here.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_ladok_gradeDC), gradeDistributionCode));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.GET, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the bookings request.
   *
   * @param context Context object
   * @return Data object.
   */
  public static WebserviceRequestData getBookingsRequestData(Context context) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // No user id is appended to this URL. The user is identified by the bookings_sign form pair
    // instead.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_userBooking);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(4);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_sign), userId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.GET, restApi, formData);

    return r;
  }

  /**
   * Create a exam registration rest request data
   * @param context Context object
   * @param examRegistered Are we registered for this exam already?
   * @param examTimeId Exam time ID
   * @return Request data object
   * @throws InvalidParameterException In case the call cant be properly created
   */
  public static WebserviceRequestData getExamRegistration(Context context, boolean examRegistered, String examTimeId) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The exam time id must also be non-empty, since it is the only value naming the exam.
    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)
        || TextUtils.isEmpty(examTimeId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // This path is a literal rather than a string resource, so it does not change with the
    // resource files.
    String restApi = getServerUrl(context)
        + "api/ExamRegistration/v1";
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(5);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_sign), userId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // The key for the exam time id is a literal as well, unlike the resource-based keys around it.
    formData.add(new ParcelableNameValuePair("examTimeID", examTimeId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    // The flag picks the verb: true gives DELETE and false gives PUT, against the same URL and the
    // same five form pairs.
    r.setData(examRegistered ? HTTPMethodEnum.DELETE : HTTPMethodEnum.PUT, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the logout request.
   *
   * @param context Context object
   * @return Data object.
   */
  public static WebserviceRequestData getLogoutRequestData(Context context) throws InvalidParameterException {
    // Both credentials are required, even though only the validation id travels in the form data.
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // The user id is appended to the logout path. The form carries only the validation id, with no
    // language or client version.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_logout) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(1);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the login request.
   *
   * @param context Context object
   * @param userName User name
   * @param password Password
   * @return Data object.
   */
  public static WebserviceRequestData getLoginRequestData(Context context, String userName, String password) throws InvalidParameterException {
    // A name made only of spaces is rejected, as it trims to nothing in the URL. The password is
    // sent exactly as given.
    if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userName.trim()) || TextUtils.isEmpty(password)) {
      // The calling-system pair below sends the rest_validationCode resource, so the server learns
      // which client is logging in before any user id is stored.
      throw new InvalidParameterException("Invalid data provided");
    }

    // The trimmed name is used in the URL, so "  abc " becomes "abc" here.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_login) + userName.trim();
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(4);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_login_password), password));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_login_calling_system), context.getString(R.string.rest_validationCode)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Builds a PUT that confirms a login. Only the stored user id and the password are checked; the
   * stored validation id is read and sent without a check. The user id is trimmed before being
   * appended to the confirm path, so " u1 " gives "<server><confirm path>u1". The form carries
   * validation id, password and language.
   */
  public static WebserviceRequestData getConfirmLoginRequestData(Context context, String password) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_login_confirm) + userId.trim();
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_login_password), password));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.PUT, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the staff search request.
   *
   * @param context Context object
   * @param institution Institution to search in
   * @param searchTerm Term to search for
   * @return Data object.
   */
  public static WebserviceRequestData getStaffSearchRequestData(Context context, String institution, String searchTerm) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Only the search term is required, so a search can be built with no stored user at all.
    if (TextUtils.isEmpty(searchTerm)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // Missing values are replaced by empty strings so that every pair below has a value. With no
    // user id, the URL ends at the search path.
    if (userId == null) {
      userId = "";
    }
    if (validationId == null) {
      validationId = "";
    }
    if (institution == null) {
      institution = "";
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_searchStaff) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // The institution goes under the searchStaff_bolag key; an empty value is sent when none was
    // given.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_searchStaff_bolag), institution));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_searchStaff_searchFor), searchTerm));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the staff description.
   *
   * @param context Context object
   * @param signature Staff signature
   * @return Data object.
   */
  public static WebserviceRequestData getStaffDescriptionRequestData(Context context, String signature) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Only the signature is required. Missing credentials become empty strings, exactly as in the
    // staff search.
    if (TextUtils.isEmpty(signature)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    if (userId == null) {
      userId = "";
    }
    if (validationId == null) {
      validationId = "";
    }

    // POST with two pairs: the validation id and the staff signature being looked up.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_staff) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(2);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_signature), signature));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the booking participants search request.
   *
   * @param context Context object
   * @param searchTerm Search term
   * @return Data object
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getBookingParticipantsSearchRequestData(Context context, String searchTerm) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The search term is only null-checked, so "" is accepted here, while staff and course search
    // demand a non-empty term.
    if (searchTerm == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // No user id is appended to this URL. The user is sent as the bookings_sign pair, as in
    // getBookingsRequestData.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_participants_search);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_sign), userId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_search), searchTerm));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.GET, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the course search request.
   *
   * @param context Context object
   * @param institution Institution to search in
   * @param searchTerm Term to search for
   * @return Request data object.
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getCourseSearchRequestData(Context context, String institution, String searchTerm) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The institution may be empty but not null. The search term and both credentials must be
    // non-empty.
    if (institution == null || TextUtils.isEmpty(searchTerm) || TextUtils.isEmpty(userId) ||
        TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_course_search) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // Course search uses its own searchCourses_bolag and searchCourses_searchFor keys, not the
    // staff-search keys.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_searchCourses_bolag), institution));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_searchCourses_searchFor), searchTerm));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the schedule setting request.
   *
   * @param context Context object
   * @param manualSettings Schedule settings string
   * @return Request data object.
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getScheduleSettingsRequestData(Context context, String manualSettings) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Null settings are rejected, but an empty string is accepted and sent.
    if (manualSettings == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_settings) + userId;
    // POST to the settings path with the user id appended. Only the validation id and the settings
    // string are sent.
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(2);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_schedule_manualSettings), manualSettings));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.POST, restApi, formData);
    return r;
  }

  /**
   * Create request data object for the booking add request.
   *
   * @param context Context object
   * @param bookingData Booking data object
   * @return Request data object.
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getBookingAddRequestData(Context context, BookingUpdateData bookingData) throws InvalidParameterException {
    // The HTTP method comes from bookingData.mode, not from which wrapper was called. A
    // bookingData in UPDATE mode passed here still produces a PUT.
    return getBookingAddUpdateRequestData(context, bookingData);
  }

  /**
   * Create request data object for the booking update request.
   *
   * @param context Context object
   * @param bookingData Booking data object
   * @return Request data object.
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getBookingUpdateRequestData(Context context, BookingUpdateData bookingData) throws InvalidParameterException {
    // Shares its body with the add request. The mode field of bookingData alone decides between
    // POST and PUT.
    return getBookingAddUpdateRequestData(context, bookingData);
  }

  /**
   * Create request data object for the booking add/update request.
   *
   * @param context Context object
   * @param bookingData Booking data object
   * @return Request data object.
   * @throws InvalidParameterException
   */
  private static WebserviceRequestData getBookingAddUpdateRequestData(Context context, BookingUpdateData bookingData) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Unlike the read requests, the credentials go into the URL query, not into the form data.
    if (bookingData == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // Traced: with server+path "S", sign key "k1", user "u1", validation key "k2" and id "v2", the
    // URL is "S?k1=u1&k2=v2". The values are inserted as given, with no encoding step here.
    String restApi = String.format("%s?%s=%s&%s=%s",
        getServerUrl(context) + context.getString(R.string.rest_url_booking),
        context.getString(R.string.rest_keyword_bookings_sign), userId,
        context.getString(R.string.rest_keyword_user_validationId), validationId);
    // The form data is built before the mode check, so every field of bookingData is read even
    // when the mode is then rejected.
    ArrayList<ParcelableNameValuePair> formData = getBookingFormData(context, bookingData);

    WebserviceRequestData r = new WebserviceRequestData();
    // ADD maps to POST and UPDATE to PUT; any other mode, including null, throws.
    if (bookingData.mode == BookingUpdateData.EditMode.ADD) {
      r.setData(HTTPMethodEnum.POST, restApi, formData);
    } else if (bookingData.mode == BookingUpdateData.EditMode.UPDATE) {
      r.setData(HTTPMethodEnum.PUT, restApi, formData);
    } else {
      throw new InvalidParameterException("Invalid update mode provided");
    }
    return r;
  }

  /**
   * Create request data object for the booking delete request.
   *
   * @param context Context object
   * @param bookingData Booking data object
   * @return Request data object.
   * @throws InvalidParameterException
   */
  public static WebserviceRequestData getBookingDeleteRequestData(Context context, BookingUpdateData bookingData) throws InvalidParameterException {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    if (bookingData == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // The booking id follows the booking path directly, before the query. With path "S", id "42",
    // and the values from the add/update trace, this gives "S42?k1=u1&k2=v2". A null bookingId is
    // formatted as the text "null".
    String restApi = String.format("%s%s?%s=%s&%s=%s",
        getServerUrl(context) + context.getString(R.string.rest_url_booking), bookingData.bookingId,
        context.getString(R.string.rest_keyword_bookings_sign), userId,
        context.getString(R.string.rest_keyword_user_validationId), validationId);
    // Delete sends no form data at all; everything the server needs is in the URL.
    ArrayList<ParcelableNameValuePair> formData = null;

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.DELETE, restApi, formData);
    return r;
  }

  /**
   * Get booking edit data.
   *
   * @param context Context object
   * @param bookingData Booking data
   * @return Booking edit data
   */
  private static ArrayList<ParcelableNameValuePair> getBookingFormData(Context context, BookingUpdateData bookingData) {
    // Adds eight pairs in a fixed order; the list grows past its initial capacity as needed. Every
    // value except period is passed through as stored in bookingData.
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(2);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_room), bookingData.room));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_date), bookingData.date));
    // The period is the only converted field; String.valueOf turns 3 into "3".
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_period), String.valueOf(bookingData.period)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_participator), bookingData.participator));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_signature), bookingData.signature));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_institution), bookingData.institution));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_bookingId), bookingData.bookingId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_booking_confirm), bookingData.confirm));

    return formData;
  }

  /**
   * Create request data object for the booking schedule request.
   *
   * @param context Context object
   * @param date Date
   * @param institution Institution
   * @return Request data
   */
  public static WebserviceRequestData getBookingScheduleRequestData(Context context, String date, String institution) {
    // This method declares no throws clause, which compiles because InvalidParameterException is
    // an unchecked IllegalArgumentException.
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The date and institution are only null-checked, so empty strings are accepted and sent.
    if (date == null || institution == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // GET to the booking-schedule path with the user id appended. The date and institution go as
    // form pairs next to the validation id.
    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_booking_schedule) + userId;
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(3);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_date), date));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_bookings_bolag), institution));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.GET, restApi, formData);

    return r;
  }

  /**
   * Get request data for registering notifications device ID
   * @param context Context object
   * @param deviceId Device ID
   * @return Request data object
   */
  public static WebserviceRequestData getRegisterNotificationsDeviceIdRequestData(Context context, String deviceId) {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The device id is only null-checked. The user and validation ids must be non-empty and come
    // from preferences.
    if (deviceId == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }
    // Credentials go into the query string under the notifications_sign key rather than
    // bookings_sign, following the same "S?k1=u1&k2=v2" pattern as the booking calls.
    String restApi = String.format("%s?%s=%s&%s=%s",
        getServerUrl(context) + context.getString(R.string.rest_url_notifications_device_id),
        context.getString(R.string.rest_keyword_notifications_sign), userId,
        context.getString(R.string.rest_keyword_user_validationId), validationId);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(1);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_notifications_deviceIdentifier), deviceId));

    WebserviceRequestData r = new WebserviceRequestData();
    // PUT with one pair, the device identifier. The unregister request below uses the same URL
    // with DELETE.
    r.setData(HTTPMethodEnum.PUT, restApi, formData);

    return r;
  }

  /**
   * Get request data for unregistering notifications device ID
   * @param context Context object
   * @param userId User ID
   * @param validationId Validation ID
   * @return Request data object
   */
  public static WebserviceRequestData getUnregisterNotificationsDeviceIdRequestData(Context context, String userId, String validationId) {
    // Credentials come from the parameters, not from PrefsHelper, so this request does not depend
    // on what is currently stored.
    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }
    // The URL is built exactly as in getRegisterNotificationsDeviceIdRequestData, so the HTTP
    // method is the only thing that tells the two apart.
    String restApi = String.format("%s?%s=%s&%s=%s",
        getServerUrl(context) + context.getString(R.string.rest_url_notifications_device_id),
        context.getString(R.string.rest_keyword_notifications_sign), userId,
        context.getString(R.string.rest_keyword_user_validationId), validationId);

    WebserviceRequestData r = new WebserviceRequestData();
    // DELETE with null form data; no device id is sent, only the user named in the query.
    r.setData(HTTPMethodEnum.DELETE, restApi, null);

    return r;
  }

  /**
   * Get request data for setting language
   * @param context Context object
   * @param language Language to set
   * @return Request data
   */
  public static WebserviceRequestData getLanguageSetRequestData(Context context, String language) {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // The language argument must be non-empty. It replaces the value LanguageHelper would supply
    // in other requests.
    if (TextUtils.isEmpty(language) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // A slash is inserted between the path and the user id, unlike the requests that concatenate
    // the two. With path "S" and user "u1" this gives "S/u1".
    String restApi = String.format("%s/%s",
        getServerUrl(context) + context.getString(R.string.rest_url_language),
        userId);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(2);
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // The given language is sent under the same user_lang key that other requests fill from
    // LanguageHelper.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), language));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.PUT, restApi, formData);

    return r;
  }

  /**
   * Get request data for student password confirmation
   * @param context Context object
   * @param password Password to send
   * @return Request data object
   */
  public static WebserviceRequestData confirmStudentPasswordRequestData(Context context, String password) {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // Password and both stored credentials must be non-empty, which is stricter than the check in
    // getConfirmLoginRequestData.
    if (TextUtils.isEmpty(password) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    // Uses the same confirm path as getConfirmLoginRequestData, but with a slash before the user
    // id and no trimming of it.
    String restApi = String.format("%s/%s",
        getServerUrl(context) + context.getString(R.string.rest_url_login_confirm),
        userId);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<>(3);
    // The validation id is keyed by login_validationId here, not user_validationId as in
    // getConfirmLoginRequestData.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_login_validationId), validationId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_login_password), password));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));

    WebserviceRequestData r = new WebserviceRequestData();
    r.setData(HTTPMethodEnum.PUT, restApi, formData);

    return r;
  }

  /**
   * Create request data object for the news request.
   *
   * @param context Context object
   * @param fromNewsId News ID to start from
   * @return Data object.
   */
  public static WebserviceRequestData getNewsRequestData(Context context, long fromNewsId) {
    String userId = PrefsHelper.getUserId(context);
    String validationId = PrefsHelper.getUserValidationId(context);

    // fromNewsId itself is not range-checked: any long value, including zero or negatives, is
    // formatted and sent.
    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(validationId)) {
      throw new InvalidParameterException("Invalid data provided");
    }

    String restApi = getServerUrl(context)
        + context.getString(R.string.rest_url_news_get);
    ArrayList<ParcelableNameValuePair> formData = new ArrayList<ParcelableNameValuePair>(5);
    // The user id goes under the general rest_keyword_sign key, not under bookings_sign or
    // notifications_sign.
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_sign), userId));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_validationId), validationId));
    // The start id is formatted as a decimal, so 0 is sent as "0" and -5 as "-5".
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_news_from_id), String.format("%d", fromNewsId)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_user_lang), LanguageHelper.getLocaleInServerFormat(context)));
    formData.add(new ParcelableNameValuePair(context.getString(R.string.rest_keyword_client_version), String.format("%d", Helper.getApplicationBuildVersion(context))));

    WebserviceRequestData r = new WebserviceRequestData();
    // GET with five pairs: user, validation id, start news id, language and client version.
    r.setData(HTTPMethodEnum.GET, restApi, formData);
    return r;
  }
}
