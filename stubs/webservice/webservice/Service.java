// A stand-in for the university's REST web service that the app se.hj.jumobile calls.
// This file: every endpoint the app calls, computed from
// the data set, the request and the in-memory state (sessions, bookings, exam registrations,
// push devices, languages). A restart resets the state.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import webservice.DataSet.Course;
import webservice.DataSet.ExamTime;
import webservice.DataSet.Examination;
import webservice.DataSet.Lesson;
import webservice.DataSet.News;
import webservice.DataSet.Person;
import webservice.DataSet.Registration;
import webservice.DataSet.Room;
import webservice.DataSet.ScannedExam;
import webservice.Http.HandledError;
import webservice.Http.Reply;
import webservice.Http.Request;

final class Service {

    // Handled status codes (the app shows the text body of 401 and 420..450).
    static final int UNAUTHORIZED = 401;
    static final int BAD_REQUEST = 420;
    static final int PERIOD_TAKEN = 421;
    static final int NO_BOOKINGS_LEFT = 422;
    static final int PERIOD_PASSED = 423;
    static final int NOT_FOUND = 424;
    static final int NOT_ALLOWED = 425;

    /** How many days the schedule covers, from today. */
    static final int SCHEDULE_DAYS = 28;
    static final String LIBRARY = "BIBLIOTEK";

    private static final Locale SWEDISH = Locale.forLanguageTag("sv-SE");
    private static final DateTimeFormatter NEWS_CREATED = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static final class Session {
        final String validationId;
        final String userId;
        Instant passwordGiven;
        boolean confirmRequired;
        boolean ended;

        Session(String validationId, String userId, Instant passwordGiven) {
            this.validationId = validationId;
            this.userId = userId;
            this.passwordGiven = passwordGiven;
        }
    }

    static final class Booking {
        String id, bolag, room, owner;
        LocalDate date;
        int period;
        List<String> participants = new ArrayList<>();
        boolean confirmed;
    }

    /** One entry of the manual settings string: type#ladok#kronox#regType#groups#multiKronox. */
    static final class Entry {
        String type, ladok, kronox, regType, groups, multi, raw;
    }

    /** A course in the user's schedule, with the settings entry that refines it (may be null). */
    static final class Chosen {
        final Course course;
        final Entry entry;
        final boolean manuallyAdded;

        Chosen(Course course, Entry entry, boolean manuallyAdded) {
            this.course = course;
            this.entry = entry;
            this.manuallyAdded = manuallyAdded;
        }

        String groups() {
            return entry == null ? "" : entry.groups.trim();
        }

        String multi() {
            return entry == null ? "" : entry.multi.trim();
        }

        boolean accepts(Lesson l) {
            String g = groups();
            if (g.equalsIgnoreCase("noselect")) {
                if (!l.group.isEmpty()) {
                    return false;
                }
            } else if (!g.isEmpty() && !l.group.isEmpty()) {
                boolean found = false;
                for (String s : g.split(",")) {
                    found |= s.trim().equalsIgnoreCase(l.group);
                }
                if (!found) {
                    return false;
                }
            }
            String m = multi();
            return m.isEmpty() || course.multiKronoxCode.isEmpty() || l.kronoxCode.equalsIgnoreCase(m);
        }
    }

    private final DataSet data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> languages = new HashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Set<String> examRegistrations = new HashSet<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextBookingId = 1001;

    Service(DataSet data) {
        this.data = data;
        for (DataSet.InitialBooking ib : data.bookings) {
            Booking b = new Booking();
            b.id = "B" + nextBookingId++;
            b.bolag = ib.bolag;
            b.room = ib.room;
            b.owner = ib.owner;
            b.date = ib.date;
            b.period = ib.period;
            b.participants.addAll(ib.participants);
            b.confirmed = ib.confirmed;
            bookings.put(b.id, b);
        }
        for (Person p : data.persons) {
            for (Registration r : p.registrations) {
                for (Examination x : r.examinations) {
                    if (x.examTime != null && x.examTime.registeredAtStart) {
                        examRegistrations.add(p.userId + "|" + x.examTime.examTimeID);
                    }
                }
            }
        }
    }

    // =============================================================================================
    // Routing
    // =============================================================================================

    synchronized Reply handle(Request r) {
        int n = r.segments.size();
        String s0 = r.seg(0), s1 = r.seg(1), s2 = r.seg(2);
        if ("Schedule".equals(s0) && "api".equals(s1) && "ScannedExam".equals(s2) && "v1".equals(r.seg(3)) && n == 4) {
            return only(r, "GET") ? scannedExam(r) : notAllowed();
        }
        if (!"api".equals(s0) || s1 == null) {
            return notFound(r);
        }
        switch (s1) {
            case "schedule":
                return n == 3 ? (only(r, "POST") ? schedule(r, s2) : notAllowed()) : notFound(r);
            case "registrations":
                return n == 3 ? (only(r, "GET") ? registrations(r, s2) : notAllowed()) : notFound(r);
            case "gradeDistribution":
                return n == 3 ? (only(r, "GET") ? gradeDistribution(r, s2) : notAllowed()) : notFound(r);
            case "userBooking":
                return n == 2 ? (only(r, "GET") ? userBookings(r) : notAllowed()) : notFound(r);
            case "ExamRegistration":
                if (n == 3 && "v1".equals(s2)) {
                    return only(r, "PUT") || only(r, "DELETE") ? examRegistration(r) : notAllowed();
                }
                return notFound(r);
            case "logout":
                return n == 3 ? (only(r, "POST") ? logout(r, s2) : notAllowed()) : notFound(r);
            case "login":
                if (n == 4 && "confirm".equals(s2)) {
                    return only(r, "PUT") ? confirmPassword(r, r.seg(3)) : notAllowed();
                }
                return n == 3 ? (only(r, "POST") ? login(r, s2) : notAllowed()) : notFound(r);
            case "searchStaff":
                return n == 3 ? (only(r, "POST") ? searchStaff(r) : notAllowed()) : notFound(r);
            case "staff":
                return n == 3 ? (only(r, "POST") ? staffDescription(r) : notAllowed()) : notFound(r);
            case "participants":
                return n == 2 ? (only(r, "GET") ? participants(r) : notAllowed()) : notFound(r);
            case "courseSearch":
                return n == 3 ? (only(r, "POST") ? courseSearch(r, s2) : notAllowed()) : notFound(r);
            case "settings":
                return n == 3 ? (only(r, "POST") ? scheduleSettings(r, s2) : notAllowed()) : notFound(r);
            case "bookingSchedule":
                return n == 3 ? (only(r, "GET") ? bookingSchedule(r, s2) : notAllowed()) : notFound(r);
            case "booking":
                if (n != 3) {
                    return notFound(r);
                }
                if (s2.isEmpty()) {
                    if (only(r, "POST")) {
                        return addBooking(r);
                    }
                    return only(r, "PUT") ? updateBooking(r) : notAllowed();
                }
                return only(r, "DELETE") ? deleteBooking(r, s2) : notAllowed();
            case "lang":
                return n == 3 ? (only(r, "PUT") ? setLanguage(r, s2) : notAllowed()) : notFound(r);
            case "news":
                return n == 2 ? (only(r, "GET") ? news(r) : notAllowed()) : notFound(r);
            case "newsImage":
                return n == 2 ? (only(r, "GET") ? newsImage(r) : notAllowed()) : notFound(r);
            case "notifications":
                if (n == 3 && "device".equals(s2)) {
                    if (only(r, "PUT")) {
                        return registerDevice(r);
                    }
                    return only(r, "DELETE") ? unregisterDevice(r) : notAllowed();
                }
                return notFound(r);
            case "photo":
                if (n == 3 && "passage".equals(s2)) {
                    return only(r, "GET") ? passagePhoto(r) : notAllowed();
                }
                if (n == 3 && "personal".equals(s2)) {
                    return only(r, "GET") ? personalPhoto(r) : notAllowed();
                }
                return notFound(r);
            default:
                return notFound(r);
        }
    }

    private static boolean only(Request r, String method) {
        return r.method.equals(method);
    }

    private static Reply notFound(Request r) {
        return Reply.text(404, "No such resource: /" + r.path());
    }

    private static Reply notAllowed() {
        return Reply.text(405, "Method not allowed");
    }

    // =============================================================================================
    // Sessions: login, confirm password, logout
    // =============================================================================================

    /** POST api/login/{userName}: password (with --plus--/--percent-- escaping), callingSystem, lang. */
    private Reply login(Request r, String userName) {
        String lang = lang(r, null);
        Person p = data.person(userName.trim());
        String password = unescapePassword(r.p("password"));
        if (p == null || p.password == null || !p.password.equals(password)) {
            throw new HandledError(UNAUTHORIZED, tr(lang, "Wrong user name or password.", "Fel användarnamn eller lösenord."));
        }
        Session s = new Session(newToken(), p.userId, instant());
        sessions.put(s.validationId, s);
        JsonObject o = new JsonObject();
        o.addProperty("civicNumber", p.civicNumber);
        o.addProperty("validationId", s.validationId);
        o.addProperty("userId", p.userId);
        o.addProperty("firstName", p.firstName);
        o.addProperty("lastName", p.lastName);
        o.addProperty("userType", p.userType);
        o.addProperty("language", storedLang(p.userId));
        return Reply.json(o);
    }

    /** PUT api/login/confirm/{uid}: validationId, password, lang. Re-confirms the same session. */
    private Reply confirmPassword(Request r, String uid) {
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person p = data.person(s.userId);
        if (p.password == null || !p.password.equals(unescapePassword(r.p("password")))) {
            throw new HandledError(UNAUTHORIZED, tr(lang, "Wrong password.", "Fel lösenord."));
        }
        s.passwordGiven = instant();
        s.confirmRequired = false;
        return ok(tr(lang, "Password confirmed.", "Lösenordet är bekräftat."));
    }

    /** POST api/logout/{uid}: validationId. Ends the session. */
    private Reply logout(Request r, String uid) {
        Session s = auth(uid, r.p("validationId"), storedLang(uid));
        s.ended = true;
        return ok(tr(storedLang(uid), "Logged out.", "Utloggad."));
    }

    static String unescapePassword(String p) {
        return p.replace("--plus--", "+").replace("--percent--", "%");
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The session for (uid, validationId), or a 401 with a text. */
    private Session auth(String uid, String validationId, String lang) {
        Session s = validationId == null || validationId.isEmpty() ? null : sessions.get(validationId);
        if (s == null || s.ended || uid == null || !s.userId.equals(uid.trim())) {
            throw new HandledError(UNAUTHORIZED, tr(lang,
                    "You are not logged in, or your session has ended. Please log in again.",
                    "Du är inte inloggad, eller så har din session upphört. Logga in igen."));
        }
        return s;
    }

    /** A 401 with a text when the session's password must be given again (registrations, my bookings). */
    private void requirePasswordConfirmed(Session s, String lang) {
        Duration since = Duration.between(s.passwordGiven, instant());
        if (s.confirmRequired || since.compareTo(WebServiceStandIn.getConfirmPasswordAfter()) > 0) {
            s.confirmRequired = true;
            throw new HandledError(UNAUTHORIZED, tr(lang,
                    "Please confirm your password to continue.",
                    "Bekräfta ditt lösenord för att fortsätta."));
        }
    }

    /** Test hook: every open session of the user must re-confirm its password. */
    synchronized void requirePasswordConfirm(String userId) {
        for (Session s : sessions.values()) {
            if (s.userId.equalsIgnoreCase(userId) && !s.ended) {
                s.confirmRequired = true;
            }
        }
    }

    synchronized Set<String> devicesOf(String userId) {
        Person p = data.person(userId);
        Set<String> d = p == null ? null : devices.get(p.userId);
        return d == null ? Set.of() : Set.copyOf(d);
    }

    // =============================================================================================
    // Language
    // =============================================================================================

    /** PUT api/lang/{uid}: validationId, lang (SWE or ENG). */
    private Reply setLanguage(Request r, String uid) {
        Session s = auth(uid, r.p("validationId"), storedLang(uid));
        String l = r.p("lang").trim().toUpperCase(Locale.ROOT);
        if (!l.equals("SWE") && !l.equals("ENG")) {
            throw new HandledError(BAD_REQUEST, tr(storedLang(uid), "Unknown language: ", "Okänt språk: ") + r.p("lang"));
        }
        languages.put(s.userId, l);
        return ok(tr(l, "Language saved.", "Språket är sparat."));
    }

    synchronized String languageOf(String userId) {
        return storedLang(userId);
    }

    private String storedLang(String userId) {
        Person p = data.person(userId);
        if (p == null) {
            return "ENG";
        }
        return languages.getOrDefault(p.userId, p.language);
    }

    /** The request's lang if it has one, else the user's stored language. */
    private String lang(Request r, String userId) {
        String l = r.p("lang").trim();
        if (l.equalsIgnoreCase("SWE") || l.equalsIgnoreCase("ENG")) {
            return l.toUpperCase(Locale.ROOT);
        }
        return storedLang(userId);
    }

    static String tr(String lang, String eng, String swe) {
        return "SWE".equalsIgnoreCase(lang) ? swe : eng;
    }

    // =============================================================================================
    // Schedule: schedule, settings, course search
    // =============================================================================================

    static List<Entry> parseSettings(String s) {
        List<Entry> list = new ArrayList<>();
        if (s == null) {
            return list;
        }
        for (String part : s.split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            String[] f = part.split("#", -1);
            Entry e = new Entry();
            e.raw = part;
            e.type = f.length > 0 ? f[0].trim() : "";
            e.ladok = f.length > 1 ? f[1].trim() : "";
            e.kronox = f.length > 2 ? f[2].trim() : "";
            e.regType = f.length > 3 ? f[3].trim() : "";
            e.groups = f.length > 4 ? f[4].trim() : "";
            e.multi = f.length > 5 ? f[5].trim() : "";
            list.add(e);
        }
        return list;
    }

    /** Students: their registered courses; staff: the courses they teach. */
    private List<Course> ownCourses(Person me) {
        List<Course> list = new ArrayList<>();
        if (me.isStaff()) {
            for (Course c : data.courses) {
                for (String t : c.teachers) {
                    if (t.equalsIgnoreCase(me.userId)) {
                        list.add(c);
                        break;
                    }
                }
            }
        } else {
            for (String code : me.courses) {
                Course c = data.course(code);
                if (c != null) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** The user's own courses refined by Edit# entries, then the Add# courses. */
    private List<Chosen> chosenCourses(Person me, List<Entry> entries) {
        List<Chosen> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Course c : ownCourses(me)) {
            Entry edit = null;
            for (Entry e : entries) {
                if (!e.type.equalsIgnoreCase("Add") && e.ladok.equalsIgnoreCase(c.ladokcode)) {
                    edit = e;
                }
            }
            list.add(new Chosen(c, edit, false));
            seen.add(c.ladokcode.toLowerCase(Locale.ROOT));
        }
        for (Entry e : entries) {
            if (!e.type.equalsIgnoreCase("Add")) {
                continue;
            }
            Course c = data.course(e.ladok);
            if (c == null && !e.kronox.isEmpty()) {
                for (Course k : data.courses) {
                    if (k.kronoxCode.equalsIgnoreCase(e.kronox)) {
                        c = k;
                    }
                }
            }
            if (c != null && seen.add(c.ladokcode.toLowerCase(Locale.ROOT))) {
                list.add(new Chosen(c, e, true));
            }
        }
        return list;
    }

    /**
     * The schedule / settings message: asks for a class choice where one is still missing; the app
     * replaces {settings} with where its settings are.
     */
    private JsonObject settingsMessage(List<Chosen> chosen, String lang) {
        List<String> missing = new ArrayList<>();
        for (Chosen c : chosen) {
            if (!c.course.multiKronoxCode.isEmpty() && c.multi().isEmpty()) {
                missing.add(c.course.name.get(lang));
            }
        }
        JsonObject m = new JsonObject();
        if (missing.isEmpty()) {
            m.addProperty("type", "");
            m.addProperty("text", "");
        } else {
            m.addProperty("type", "INFO");
            m.addProperty("text", tr(lang,
                    "Choose your class in {settings} for: ",
                    "Välj din klass i {settings} för: ") + String.join(", ", missing));
        }
        return m;
    }

    /** POST api/schedule/{uid}: validationId, manualSettings, lang, clientVersion. */
    private Reply schedule(Request r, String uid) {
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        List<Chosen> chosen = chosenCourses(me, parseSettings(r.p("manualSettings")));
        LocalDate first = today();
        LocalDate last = first.plusDays(SCHEDULE_DAYS - 1);

        // Each item: date, sort key, lesson.
        List<Object[]> items = new ArrayList<>();
        for (Chosen c : chosen) {
            for (Lesson l : c.course.lessons) {
                if (l.date.isBefore(first) || l.date.isAfter(last) || !c.accepts(l)) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("time", l.time);
                o.addProperty("date", l.date.toString());
                o.addProperty("code", c.course.ladokcode);
                o.addProperty("name", c.course.name.get(lang));
                o.addProperty("moment", l.moment.get(lang));
                o.addProperty("room", l.room);
                o.addProperty("group", l.group);
                o.addProperty("program", l.kronoxCode);
                o.addProperty("teacher", teacherString(l.teachers));
                o.addProperty("bolag", c.course.bolag);
                o.addProperty("changed", l.changed);
                o.addProperty("deleted", l.deleted);
                items.add(new Object[] {l.date, l.time, o});
            }
        }
        for (Booking b : bookings.values()) {
            if (!involved(b, me.userId) || b.date.isBefore(first) || b.date.isAfter(last)) {
                continue;
            }
            DataSet.Period p = data.period(b.period);
            String time = p.start + "-" + p.end;
            JsonObject o = new JsonObject();
            o.addProperty("time", time);
            o.addProperty("date", b.date.toString());
            o.addProperty("code", "");
            o.addProperty("name", tr(lang, "Group room booking", "Grupprumsbokning"));
            o.addProperty("moment", b.confirmed ? tr(lang, "Booked room (confirmed)", "Bokat rum (bekräftat)")
                    : tr(lang, "Booked room", "Bokat rum"));
            o.addProperty("room", b.room);
            o.addProperty("group", "");
            o.addProperty("program", "");
            o.addProperty("teacher", "");
            o.addProperty("bolag", b.bolag);
            o.addProperty("changed", "");
            o.addProperty("deleted", "");
            items.add(new Object[] {b.date, time, o});
        }
        items.sort(Comparator.comparing((Object[] a) -> (LocalDate) a[0]).thenComparing(a -> (String) a[1]));

        JsonArray days = new JsonArray();
        JsonArray lessons = new JsonArray();
        LocalDate current = null;
        JsonObject day = null;
        for (Object[] it : items) {
            LocalDate d = (LocalDate) it[0];
            if (!d.equals(current)) {
                current = d;
                day = new JsonObject();
                day.addProperty("date", d.toString());
                day.addProperty("toDisplay", longDate(d, lang));
                day.addProperty("count", 0);
                days.add(day);
            }
            day.addProperty("count", day.get("count").getAsInt() + 1);
            lessons.add((JsonObject) it[2]);
        }
        JsonObject o = new JsonObject();
        o.add("message", settingsMessage(chosen, lang));
        o.addProperty("currentSemester", semester(first));
        o.add("dateForLessons", days);
        o.add("lessons", lessons);
        return Reply.json(o);
    }

    private String teacherString(List<String> signatures) {
        List<String> parts = new ArrayList<>();
        for (String sig : signatures) {
            Person p = data.person(sig);
            parts.add(sig + "#" + (p == null ? sig : p.fullName()));
        }
        return String.join(",", parts);
    }

    private JsonObject courseJson(Course c, Entry e, String manuallyAdded, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("name", c.name.get(lang));
        o.addProperty("kronoxCode", c.kronoxCode);
        o.addProperty("ladokcode", c.ladokcode);
        o.addProperty("location", c.location);
        o.addProperty("regType", c.regType);
        o.addProperty("matchErr", "");
        o.addProperty("group", String.join(",", c.groups));
        o.addProperty("groupSelected", e == null ? "" : e.groups);
        o.addProperty("multiKronoxCode", String.join(",", c.multiKronoxCode));
        o.addProperty("multiKronoxCodeSelected", e == null ? "" : e.multi);
        o.addProperty("manuallyAdded", manuallyAdded);
        o.addProperty("manuelSettings", e == null ? "" : e.raw);
        return o;
    }

    /** POST api/settings/{uid}: validationId, manualSettings. */
    private Reply scheduleSettings(Request r, String uid) {
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        List<Chosen> chosen = chosenCourses(me, parseSettings(r.p("manualSettings")));
        JsonArray courses = new JsonArray();
        for (Chosen c : chosen) {
            courses.add(courseJson(c.course, c.entry, c.manuallyAdded ? "YES" : "NO", lang));
        }
        JsonObject o = new JsonObject();
        o.add("message", settingsMessage(chosen, lang));
        o.add("courses", courses);
        o.addProperty("currentSemester", semester(today()));
        return Reply.json(o);
    }

    /** POST api/courseSearch/{uid}: validationId, bolag ("" = all), searchFor. */
    private Reply courseSearch(Request r, String uid) {
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        String term = r.p("searchFor").trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) {
            throw new HandledError(BAD_REQUEST, tr(lang, "Enter something to search for.", "Skriv något att söka efter."));
        }
        String bolag = r.p("bolag").trim();
        Set<Course> own = new HashSet<>(ownCourses(me));
        JsonArray list = new JsonArray();
        for (Course c : data.courses) {
            if (!bolag.isEmpty() && !c.bolag.equalsIgnoreCase(bolag)) {
                continue;
            }
            boolean match = c.name.contains(term) || c.ladokcode.toLowerCase(Locale.ROOT).contains(term)
                    || c.kronoxCode.toLowerCase(Locale.ROOT).contains(term);
            for (String k : c.multiKronoxCode) {
                match |= k.toLowerCase(Locale.ROOT).contains(term);
            }
            if (match) {
                list.add(courseJson(c, null, own.contains(c) ? "NO" : "YES", lang));
            }
        }
        JsonObject o = new JsonObject();
        o.add("courses", list);
        return Reply.json(o);
    }

    // =============================================================================================
    // Courses: registrations, exam registration, grade distribution, scanned exam
    // =============================================================================================

    /** GET api/registrations/{uid}: validationId, lang, clientVersion. */
    private Reply registrations(Request r, String uid) {
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        requirePasswordConfirmed(s, lang);
        Person me = data.person(s.userId);
        JsonArray courses = new JsonArray();
        for (Registration reg : me.registrations) {
            JsonObject c = new JsonObject();
            c.addProperty("code", reg.code);
            c.addProperty("credits", reg.credits);
            c.addProperty("grade", reg.grade);
            c.addProperty("date", reg.start.toString());
            c.addProperty("gradeDistributionCode", reg.gradeDistributionCode);
            c.addProperty("gradeTimestamp", reg.gradeDate == null ? "" : reg.gradeDate.atTime(0, 0).format(TIMESTAMP));
            c.addProperty("name", reg.name.get(lang));
            c.addProperty("program", reg.program);
            c.addProperty("semester", semester(reg.gradeDate == null ? today() : reg.gradeDate));
            c.addProperty("startSemester", semester(reg.start));
            c.addProperty("gradeDate", reg.gradeDate == null ? "" : reg.gradeDate.toString());
            JsonArray exams = new JsonArray();
            for (Examination x : reg.examinations) {
                JsonObject e = new JsonObject();
                e.addProperty("credits", x.credits);
                e.addProperty("date", x.date == null ? "" : x.date.toString());
                e.addProperty("grade", x.grade);
                e.addProperty("gradeDistributionCode", x.gradeDistributionCode);
                e.addProperty("gradeTimeStamp", x.grade.isEmpty() || x.date == null ? "" : x.date.atTime(0, 0).format(TIMESTAMP));
                e.addProperty("name", x.name.get(lang));
                e.add("examTime", x.examTime == null ? JsonNull.INSTANCE : examTimeJson(me, x.examTime, lang));
                exams.add(e);
            }
            c.add("examinations", exams);
            JsonArray scanned = new JsonArray();
            for (ScannedExam se : reg.scannedExams) {
                JsonObject e = new JsonObject();
                e.addProperty("scannedExamId", se.scannedExamId);
                e.addProperty("date", se.date.toString());
                e.addProperty("name", se.name.get(lang));
                scanned.add(e);
            }
            c.add("scannedExam", scanned);
            courses.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("message", emptyMessage());
        o.add("courses", courses);
        return Reply.json(o);
    }

    private JsonObject examTimeJson(Person me, ExamTime t, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("examDateName", longDate(t.date, lang));
        o.addProperty("examTimeName", t.time);
        o.addProperty("examRegistered", examRegistrations.contains(me.userId + "|" + t.examTimeID) ? "YES" : "NO");
        o.addProperty("examOpen", examOpen(t) ? "YES" : "NO");
        o.addProperty("examOpenDate", t.openDate.toString());
        o.addProperty("examCloseDate", t.closeDate.toString());
        o.addProperty("examRoom", t.room);
        o.addProperty("examText", t.text.get(lang));
        o.addProperty("examLpwUrl", t.lpwUrl);
        o.addProperty("examTimeID", t.examTimeID);
        return o;
    }

    private boolean examOpen(ExamTime t) {
        LocalDate d = today();
        return !d.isBefore(t.openDate) && !d.isAfter(t.closeDate);
    }

    /** PUT (register) / DELETE (cancel) api/ExamRegistration/v1?sign&validationId&examTimeID&lang&clientVersion. */
    private Reply examRegistration(Request r) {
        String uid = r.p("sign");
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        String id = r.p("examTimeID");
        Examination exam = null;
        for (Registration reg : me.registrations) {
            for (Examination x : reg.examinations) {
                if (x.examTime != null && x.examTime.examTimeID.equals(id)) {
                    exam = x;
                }
            }
        }
        if (exam == null) {
            return examAnswer(false, tr(lang, "You have no examination with that id.", "Du har ingen examination med det id:t."));
        }
        String key = me.userId + "|" + id;
        String what = exam.name.get(lang) + ", " + longDate(exam.examTime.date, lang) + " " + exam.examTime.time;
        boolean registered = examRegistrations.contains(key);
        if (r.method.equals("PUT")) {
            if (registered) {
                return examAnswer(false, tr(lang, "You are already registered for ", "Du är redan anmäld till ") + what);
            }
            if (!examOpen(exam.examTime)) {
                return examAnswer(false, tr(lang, "Registration is closed for ", "Anmälan är stängd för ") + what);
            }
            examRegistrations.add(key);
            return examAnswer(true, tr(lang, "You are registered for ", "Du är anmäld till ") + what);
        }
        if (!registered) {
            return examAnswer(false, tr(lang, "You are not registered for ", "Du är inte anmäld till ") + what);
        }
        if (!examOpen(exam.examTime)) {
            return examAnswer(false, tr(lang, "The registration can no longer be cancelled for ",
                    "Anmälan kan inte längre avregistreras för ") + what);
        }
        examRegistrations.remove(key);
        return examAnswer(true, tr(lang, "Your registration is cancelled for ", "Din anmälan är borttagen för ") + what);
    }

    private static Reply examAnswer(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        return Reply.json(o);
    }

    /** GET api/gradeDistribution/{uid}: validationId, gradeDistributionCode, lang. */
    private Reply gradeDistribution(Request r, String uid) {
        String lang = lang(r, uid);
        auth(uid, r.p("validationId"), lang);
        String code = r.p("gradeDistributionCode");
        List<String[]> rows = data.gradeDistributions.get(code);
        if (rows == null) {
            throw new HandledError(NOT_FOUND, tr(lang, "There is no grade distribution for ", "Det finns ingen betygsfördelning för ") + code);
        }
        long total = 0;
        for (String[] row : rows) {
            total += Long.parseLong(row[1]);
        }
        JsonArray list = new JsonArray();
        for (String[] row : rows) {
            int number = Integer.parseInt(row[1]);
            JsonObject o = new JsonObject();
            o.addProperty("grade", row[0]);
            o.addProperty("number", number);
            o.addProperty("percent", total == 0 ? 0 : (int) Math.round(100.0 * number / total));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("numberOfParticipants", total);
        o.add("distributions", list);
        return Reply.json(o);
    }

    /** GET Schedule/api/ScannedExam/v1?sign&validationId&scannedExamId&lang&clientVersion: a PDF. */
    private Reply scannedExam(Request r) {
        String uid = r.p("sign");
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        String id = r.p("scannedExamId");
        for (Registration reg : me.registrations) {
            for (ScannedExam se : reg.scannedExams) {
                if (se.scannedExamId.equals(id)) {
                    List<String> lines = new ArrayList<>();
                    lines.add(tr(lang, "Scanned examination", "Skannad tentamen"));
                    lines.add("");
                    lines.add(reg.code + " " + reg.name.get(lang));
                    lines.add(se.name.get(lang) + ", " + se.date);
                    lines.add(tr(lang, "Student: ", "Student: ") + me.fullName() + " (" + me.userId + ")");
                    lines.add(tr(lang, "Document: ", "Dokument: ") + se.scannedExamId);
                    // Answers with a one-page PDF built from text lines (course code and name,
                    // exam name and date, the student's name and user id, and the document id),
                    // not with the scanned pages of a real scanned examination.
                    return Reply.bytes("application/pdf", Placeholders.pdf(lines));
                }
            }
        }
        throw new HandledError(NOT_FOUND, tr(lang, "There is no scanned examination ", "Det finns ingen skannad tentamen ") + id);
    }

    // =============================================================================================
    // Staff: search, description, photo
    // =============================================================================================

    private static JsonObject staffJson(Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p.fullName());
        o.addProperty("photo", p.staff.photo);
        o.addProperty("signature", p.userId);
        o.addProperty("mail", p.staff.mail);
        o.addProperty("phone", p.staff.phone);
        o.addProperty("mobile", p.staff.mobile);
        o.addProperty("room", p.staff.room);
        o.addProperty("web", p.staff.web);
        return o;
    }

    /** POST api/searchStaff/{uid or ""}: validationId (may be ""), bolag ("" = all), searchFor. */
    private Reply searchStaff(Request r) {
        String lang = storedLang(r.seg(2));
        String term = r.p("searchFor").trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) {
            throw new HandledError(BAD_REQUEST, tr(lang, "Enter a name or a signature.", "Skriv ett namn eller en signatur."));
        }
        String bolag = r.p("bolag").trim();
        List<Person> found = new ArrayList<>();
        for (Person p : data.persons) {
            if (p.staff == null || (!bolag.isEmpty() && !p.bolag.equalsIgnoreCase(bolag))) {
                continue;
            }
            String hay = (p.fullName() + " " + p.userId).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : term.split("\\s+")) {
                all &= hay.contains(w);
            }
            if (all) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparing((Person p) -> p.lastName).thenComparing(p -> p.firstName));
        JsonArray list = new JsonArray();
        for (Person p : found) {
            list.add(staffJson(p));
        }
        JsonObject o = new JsonObject();
        o.add("staff", list);
        return Reply.json(o);
    }

    /** POST api/staff/{uid or ""}: validationId, signature. A top-level Staff object. */
    private Reply staffDescription(Request r) {
        String lang = storedLang(r.seg(2));
        Person p = data.person(r.p("signature").trim());
        if (p == null || p.staff == null) {
            throw new HandledError(NOT_FOUND, tr(lang, "No staff member has the signature ", "Ingen anställd har signaturen ")
                    + r.p("signature"));
        }
        return Reply.json(staffJson(p));
    }

    /** GET api/photo/personal?signature&height: a placeholder PNG. */
    private Reply personalPhoto(Request r) {
        int h = height(r.p("height"));
        Person p = data.person(r.p("signature"));
        int colour = p != null && p.staff != null && "yes".equalsIgnoreCase(p.staff.photo)
                ? Placeholders.colourFor("staff:" + p.userId) : 0x9a9a9a;
        // No real photo is served here. The picture is a flat 3:4 rectangle whose colour follows
        // from the signature when the staff record's photo field is "yes", and grey otherwise;
        // e.g. height 200 gives a 150 by 200 image.
        return Reply.bytes("image/png", Placeholders.png(Math.max(1, h * 3 / 4), h, colour));
    }

    /** GET api/photo/passage?civicNumber&height: a placeholder PNG. */
    private Reply passagePhoto(Request r) {
        int h = height(r.p("height"));
        Person p = data.personByCivic(r.p("civicNumber"));
        // No passage photo is served either. Each known civic number gets its own fixed colour and
        // an unknown one gets grey, so an unknown person still gets an image rather than an error.
        int colour = p != null ? Placeholders.colourFor("civic:" + p.civicNumber) : 0x9a9a9a;
        return Reply.bytes("image/png", Placeholders.png(Math.max(1, h * 3 / 4), h, colour));
    }

    private static int height(String s) {
        int h;
        try {
            h = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            h = 130;
        }
        return Math.max(16, Math.min(1024, h));
    }

    // =============================================================================================
    // News: news, image
    // =============================================================================================

    /** GET api/news?sign&validationId&fromId&lang&clientVersion. */
    private Reply news(Request r) {
        String uid = r.p("sign");
        String lang = lang(r, uid);
        auth(uid, r.p("validationId"), lang);
        long fromId;
        try {
            fromId = Long.parseLong(r.p("fromId").trim());
        } catch (NumberFormatException e) {
            fromId = 0;
        }
        List<News> sorted = new ArrayList<>(data.news);
        sorted.sort(Comparator.comparingLong(n -> n.id));
        JsonArray list = new JsonArray();
        for (News n : sorted) {
            if (n.id > fromId) {
                if (!n.deleted) {
                    list.add(newsJson(n, "new", lang));
                }
            } else if (n.deleted) {
                JsonObject o = new JsonObject();
                o.addProperty("status", "deleted");
                o.addProperty("referenceId", n.id);
                list.add(o);
            } else if (n.changed) {
                list.add(newsJson(n, "changed", lang));
            }
        }
        JsonObject o = new JsonObject();
        o.add("messages", list);
        return Reply.json(o);
    }

    private static JsonObject newsJson(News n, String status, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("id", n.id);
        o.addProperty("created", n.created.format(NEWS_CREATED));
        o.addProperty("image", n.image);
        o.addProperty("title", n.title.get(lang));
        o.addProperty("text", n.text.get(lang));
        o.addProperty("linkUrl", n.linkUrl);
        return o;
    }

    /** GET api/newsImage?image=name: a placeholder PNG for a news item's image. */
    private Reply newsImage(Request r) {
        String name = r.p("image");
        for (News n : data.news) {
            if (n.image.equals(name)) {
                // The news picture is a flat 200 by 120 rectangle coloured from its name. Only
                // names that some news item uses are served.
                return Reply.bytes("image/png", Placeholders.png(200, 120, Placeholders.colourFor("news:" + name)));
            }
        }
        throw new HandledError(NOT_FOUND, "No such image: " + name);
    }

    // =============================================================================================
    // Push devices: register, unregister
    // =============================================================================================

    /** PUT api/notifications/device?sign&validationId, form deviceIdentifier. */
    private Reply registerDevice(Request r) {
        String uid = r.p("sign");
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        String device = r.p("deviceIdentifier").trim();
        if (device.isEmpty()) {
            throw new HandledError(BAD_REQUEST, tr(lang, "No device identifier.", "Ingen enhetsidentitet."));
        }
        devices.computeIfAbsent(s.userId, k -> new LinkedHashSet<>()).add(device);
        return ok(tr(lang, "Device registered.", "Enheten är registrerad."));
    }

    /** DELETE api/notifications/device?sign&validationId. Also accepts a logged-out session. */
    private Reply unregisterDevice(Request r) {
        String uid = r.p("sign");
        String lang = storedLang(uid);
        Session s = sessions.get(r.p("validationId"));
        if (s == null || !s.userId.equals(uid.trim())) {
            throw new HandledError(UNAUTHORIZED, tr(lang, "Unknown session.", "Okänd session."));
        }
        devices.remove(s.userId);
        return ok(tr(lang, "Device removed.", "Enheten är borttagen."));
    }

    // =============================================================================================
    // Room bookings: schedule, my bookings, add, update/confirm, cancel, participants
    // =============================================================================================

    private static boolean involved(Booking b, String userId) {
        return b.owner.equalsIgnoreCase(userId) || containsIgnoreCase(b.participants, userId);
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) {
            if (x.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isOld(LocalDate date, int period) {
        DataSet.Period p = data.period(period);
        return !now().isBefore(date.atTime(p.end));
    }

    /** A booking needs confirming on its own day until it is confirmed. */
    private boolean confirmDue(Booking b) {
        return !b.confirmed && b.date.equals(today());
    }

    private Booking bookingAt(String bolag, String room, LocalDate date, int period) {
        for (Booking b : bookings.values()) {
            if (b.bolag.equalsIgnoreCase(bolag) && b.room.equalsIgnoreCase(room) && b.date.equals(date) && b.period == period) {
                return b;
            }
        }
        return null;
    }

    /** Today, or tomorrow once today's last period has ended. */
    private LocalDate firstBookableDay() {
        LocalDate d = today();
        return isOld(d, data.periods.get(data.periods.size() - 1).period) ? d.plusDays(1) : d;
    }

    /** The institutions whose rooms the user may book: their own and the library. */
    private List<String> access(Person me) {
        List<String> list = new ArrayList<>();
        DataSet.Institution own = data.institution(me.bolag);
        if (own != null) {
            list.add(own.code);
        }
        if (!list.contains(LIBRARY)) {
            list.add(LIBRARY);
        }
        return list;
    }

    private String accessible(Person me, String bolag, String lang) {
        for (String a : access(me)) {
            if (a.equalsIgnoreCase(bolag.trim())) {
                return a;
            }
        }
        throw new HandledError(NOT_ALLOWED, tr(lang, "You cannot book group rooms at ", "Du kan inte boka grupprum på ")
                + institutionName(bolag, lang) + ".");
    }

    private String institutionName(String code, String lang) {
        DataSet.Institution i = data.institution(code);
        return i == null ? code : i.name.get(lang);
    }

    private int activeOwned(String userId, String bolag) {
        int n = 0;
        for (Booking b : bookings.values()) {
            if (b.owner.equalsIgnoreCase(userId) && b.bolag.equalsIgnoreCase(bolag) && !isOld(b.date, b.period)) {
                n++;
            }
        }
        return n;
    }

    private int ownedOn(String userId, String bolag, LocalDate date) {
        int n = 0;
        for (Booking b : bookings.values()) {
            if (b.owner.equalsIgnoreCase(userId) && b.bolag.equalsIgnoreCase(bolag) && b.date.equals(date)) {
                n++;
            }
        }
        return n;
    }

    private JsonObject participantJson(String userId) {
        Person p = data.person(userId);
        JsonObject o = new JsonObject();
        o.addProperty("bolag", p == null ? "" : p.bolag);
        o.addProperty("name", p == null ? userId : p.fullName());
        o.addProperty("signature", p == null ? userId : p.userId);
        return o;
    }

    private static JsonObject freeParticipant() {
        JsonObject o = new JsonObject();
        o.addProperty("bolag", "");
        o.addProperty("name", "");
        o.addProperty("signature", "");
        return o;
    }

    private JsonObject dayJson(LocalDate d, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("date", d.toString());
        o.addProperty("text", shortDate(d, lang));
        return o;
    }

    /** A period; status is the booking schedule's grid status, or the my-bookings list status when forList. */
    private JsonObject periodJson(Booking b, int period, LocalDate date, String me, boolean forList) {
        JsonObject o = new JsonObject();
        JsonArray plist = new JsonArray();
        if (b == null) {
            o.addProperty("bokningId", "");
            o.addProperty("participants", "");
            o.add("reservedBy", freeParticipant());
            o.addProperty("reservedByUserType", "");
        } else {
            List<String> names = new ArrayList<>();
            for (String sig : b.participants) {
                JsonObject pj = participantJson(sig);
                names.add(pj.get("name").getAsString());
                plist.add(pj);
            }
            Person owner = data.person(b.owner);
            o.addProperty("bokningId", b.id);
            o.addProperty("participants", String.join(", ", names));
            o.add("reservedBy", participantJson(b.owner));
            o.addProperty("reservedByUserType", owner == null ? "" : owner.userType);
        }
        o.addProperty("period", period);
        String status;
        if (forList) {
            status = b.confirmed ? "verified" : confirmDue(b) ? "confirm" : "unconfirmed";
        } else if (isOld(date, period)) {
            status = "Old";
        } else if (b == null) {
            status = "Free";
        } else {
            status = (involved(b, me) ? "Involved" : "") + (confirmDue(b) ? "Confirm" : "Reserved");
        }
        o.addProperty("status", status);
        o.add("participantsList", plist);
        return o;
    }

    /** A booking as my bookings lists it: one booking, one period. */
    private JsonObject bookingListJson(Booking b, String me, String lang) {
        Room room = data.room(b.bolag, b.room);
        JsonObject o = new JsonObject();
        o.addProperty("bolag", b.bolag);
        o.addProperty("room", b.room);
        o.addProperty("chairs", room == null ? 0 : room.chairs);
        o.add("day", dayJson(b.date, lang));
        JsonArray periods = new JsonArray();
        periods.add(periodJson(b, b.period, b.date, me, true));
        o.add("bookablePeriods", periods);
        return o;
    }

    /** The user's bookings (owner or participant) whose period has not ended, in time order. */
    private List<Booking> upcomingFor(String userId) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (involved(b, userId) && !isOld(b.date, b.period)) {
                list.add(b);
            }
        }
        list.sort(Comparator.comparing((Booking b) -> b.date).thenComparingInt(b -> b.period).thenComparing(b -> b.room));
        return list;
    }

    /** GET api/userBooking?sign&validationId&lang&clientVersion. */
    private Reply userBookings(Request r) {
        String uid = r.p("sign");
        String lang = lang(r, uid);
        Session s = auth(uid, r.p("validationId"), lang);
        requirePasswordConfirmed(s, lang);
        JsonArray list = new JsonArray();
        for (Booking b : upcomingFor(s.userId)) {
            list.add(bookingListJson(b, s.userId, lang));
        }
        JsonObject o = new JsonObject();
        o.add("message", emptyMessage());
        o.add("userBooking", list);
        return Reply.json(o);
    }

    /** GET api/bookingSchedule/{uid}?validationId&date&bolag ("" = today / own institution). */
    private Reply bookingSchedule(Request r, String uid) {
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        List<String> access = access(me);
        String bolag = r.p("bolag").trim().isEmpty() ? access.get(0) : accessible(me, r.p("bolag"), lang);

        LocalDate first = firstBookableDay();
        LocalDate last = today().plusDays(data.daysAhead - 1);
        LocalDate day = parseDate(r.p("date"));
        if (day == null || day.isBefore(first)) {
            day = first;
        } else if (day.isAfter(last)) {
            day = last;
        }

        JsonArray rooms = new JsonArray();
        for (Room room : data.rooms) {
            if (!room.bolag.equalsIgnoreCase(bolag)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("bolag", room.bolag);
            o.addProperty("room", room.room);
            o.addProperty("chairs", room.chairs);
            o.add("day", dayJson(day, lang));
            JsonArray periods = new JsonArray();
            for (DataSet.Period p : data.periods) {
                periods.add(periodJson(bookingAt(bolag, room.room, day, p.period), p.period, day, s.userId, false));
            }
            o.add("bookablePeriods", periods);
            rooms.add(o);
        }

        JsonArray selectable = new JsonArray();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            selectable.add(dayJson(d, lang));
        }
        JsonArray accessBolag = new JsonArray();
        for (String a : access) {
            JsonObject o = new JsonObject();
            o.addProperty("bolag", a);
            o.addProperty("haveBookingsLeft", activeOwned(s.userId, a) < data.maxActiveBookingsPerInstitution ? "yes" : "no");
            o.addProperty("haveBookingsLeftForCurrDateInView", ownedOn(s.userId, a, day) < data.maxBookingsPerDay ? "yes" : "no");
            accessBolag.add(o);
        }
        JsonObject userAccess = new JsonObject();
        userAccess.add("accessBolag", accessBolag);
        userAccess.addProperty("currDateInView", day.toString());
        userAccess.add("user", participantJson(s.userId));

        JsonArray mine = new JsonArray();
        for (Booking b : upcomingFor(s.userId)) {
            mine.add(bookingListJson(b, s.userId, lang));
        }

        JsonObject o = new JsonObject();
        o.addProperty("bolag", bolag);
        o.addProperty("bolagDisplayText", institutionName(bolag, lang));
        o.addProperty("inEnglish", !"SWE".equals(lang));
        o.addProperty("allowUnlimitedClientUpdate", "yes");
        o.add("day", dayJson(day, lang));
        o.addProperty("previousAvailable", day.isAfter(first) ? "yes" : "no");
        o.add("previousDay", dayJson(day.isAfter(first) ? day.minusDays(1) : day, lang));
        o.addProperty("followingAvailable", day.isBefore(last) ? "yes" : "no");
        o.add("followingDay", dayJson(day.isBefore(last) ? day.plusDays(1) : day, lang));
        o.add("selectableDays", selectable);
        o.add("rooms", rooms);
        o.add("userAccess", userAccess);
        o.add("userbooking", mine);
        JsonObject m = emptyMessage();
        m.addProperty("status", "");
        m.addProperty("title", "");
        o.add("message", m);
        return Reply.json(o);
    }

    /** The participants' user ids from "a,b,c": known people only, without the owner, no repeats. */
    private List<String> parseParticipants(String s, String owner, String lang) {
        List<String> list = new ArrayList<>();
        for (String part : s.split(",")) {
            String sig = part.trim();
            if (sig.isEmpty()) {
                continue;
            }
            Person p = data.person(sig);
            if (p == null) {
                throw new HandledError(BAD_REQUEST, tr(lang, "Unknown participant: ", "Okänd deltagare: ") + sig);
            }
            if (!p.userId.equalsIgnoreCase(owner) && !list.contains(p.userId)) {
                list.add(p.userId);
            }
        }
        return list;
    }

    private void checkSeats(Room room, int participants, String lang) {
        if (participants + 1 > room.chairs) {
            throw new HandledError(BAD_REQUEST, String.format(tr(lang,
                    "Room %s has only %d seats.", "Rum %s har bara %d platser."), room.room, room.chairs));
        }
    }

    /** POST api/booking/?sign&validationId, form room, date, period, participator, signature, bolag, bokningId, confirm. */
    private Reply addBooking(Request r) {
        String uid = r.p("sign");
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        String bolag = accessible(me, r.p("bolag"), lang);
        Room room = data.room(bolag, r.p("room").trim());
        if (room == null) {
            throw new HandledError(BAD_REQUEST, tr(lang, "There is no such room: ", "Det finns inget sådant rum: ") + r.p("room"));
        }
        LocalDate date = parseDate(r.p("date"));
        int period = parsePeriod(r.p("period"));
        if (date == null || data.period(period) == null) {
            throw new HandledError(BAD_REQUEST, tr(lang, "Unknown day or period.", "Okänd dag eller period."));
        }
        if (isOld(date, period)) {
            throw new HandledError(PERIOD_PASSED, tr(lang, "That period has already passed.", "Den perioden har redan passerat."));
        }
        if (date.isAfter(today().plusDays(data.daysAhead - 1))) {
            throw new HandledError(BAD_REQUEST, String.format(tr(lang,
                    "Rooms can be booked at most %d days ahead.", "Rum kan bokas högst %d dagar framåt."), data.daysAhead));
        }
        if (bookingAt(bolag, room.room, date, period) != null) {
            throw new HandledError(PERIOD_TAKEN, tr(lang,
                    "The room is already booked for that period.", "Rummet är redan bokat den perioden."));
        }
        for (Booking b : bookings.values()) {
            if (b.date.equals(date) && b.period == period && involved(b, me.userId)) {
                throw new HandledError(PERIOD_TAKEN, tr(lang,
                        "You already have a room booked for that period.", "Du har redan ett rum bokat den perioden."));
            }
        }
        if (activeOwned(me.userId, bolag) >= data.maxActiveBookingsPerInstitution) {
            throw new HandledError(NO_BOOKINGS_LEFT, String.format(tr(lang,
                    "You have no bookings left at %s (at most %d at a time).",
                    "Du har inga bokningar kvar på %s (högst %d åt gången)."),
                    institutionName(bolag, lang), data.maxActiveBookingsPerInstitution));
        }
        if (ownedOn(me.userId, bolag, date) >= data.maxBookingsPerDay) {
            throw new HandledError(NO_BOOKINGS_LEFT, String.format(tr(lang,
                    "You have no bookings left at %s on %s.", "Du har inga bokningar kvar på %s den %s."),
                    institutionName(bolag, lang), shortDate(date, lang)));
        }
        List<String> participants = parseParticipants(r.p("participator"), me.userId, lang);
        checkSeats(room, participants.size(), lang);

        Booking b = new Booking();
        b.id = "B" + nextBookingId++;
        b.bolag = bolag;
        b.room = room.room;
        b.owner = me.userId;
        b.date = date;
        b.period = period;
        b.participants = participants;
        b.confirmed = false;
        bookings.put(b.id, b);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("bokningId", b.id);
        o.addProperty("message", tr(lang, "The room is booked.", "Rummet är bokat."));
        return Reply.json(o);
    }

    /** PUT api/booking/?sign&validationId, same form as a new booking: new participants, confirm=YES confirms. */
    private Reply updateBooking(Request r) {
        String uid = r.p("sign");
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Person me = data.person(s.userId);
        Booking b = bookings.get(r.p("bokningId").trim());
        if (b == null && r.p("bokningId").trim().isEmpty()) {
            LocalDate date = parseDate(r.p("date"));
            b = date == null ? null : bookingAt(r.p("bolag"), r.p("room").trim(), date, parsePeriod(r.p("period")));
        }
        if (b == null) {
            throw new HandledError(NOT_FOUND, tr(lang, "The booking no longer exists.", "Bokningen finns inte längre."));
        }
        if (!involved(b, me.userId)) {
            throw new HandledError(NOT_ALLOWED, tr(lang, "That booking is not yours.", "Den bokningen är inte din."));
        }
        if (isOld(b.date, b.period)) {
            throw new HandledError(PERIOD_PASSED, tr(lang, "That period has already passed.", "Den perioden har redan passerat."));
        }
        List<String> participants = parseParticipants(r.p("participator"), b.owner, lang);
        boolean changed = !new HashSet<>(participants).equals(new HashSet<>(b.participants));
        if (changed && !b.owner.equalsIgnoreCase(me.userId)) {
            throw new HandledError(NOT_ALLOWED, tr(lang,
                    "Only the person who made the booking can change its participants.",
                    "Bara den som gjorde bokningen kan ändra deltagarna."));
        }
        if (changed) {
            checkSeats(data.room(b.bolag, b.room), participants.size(), lang);
        }
        boolean confirm = "YES".equalsIgnoreCase(r.p("confirm").trim());
        if (confirm && !b.confirmed && !b.date.equals(today())) {
            throw new HandledError(BAD_REQUEST, tr(lang,
                    "A booking can be confirmed only on the day it is for.",
                    "En bokning kan bara bekräftas samma dag som den gäller."));
        }
        if (changed) {
            b.participants = participants;
        }
        if (confirm) {
            b.confirmed = true;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("bokningId", b.id);
        o.addProperty("message", confirm ? tr(lang, "The booking is confirmed.", "Bokningen är bekräftad.")
                : tr(lang, "The booking is updated.", "Bokningen är ändrad."));
        return Reply.json(o);
    }

    /** DELETE api/booking/{bokningId}?sign&validationId. */
    private Reply deleteBooking(Request r, String id) {
        String uid = r.p("sign");
        String lang = storedLang(uid);
        Session s = auth(uid, r.p("validationId"), lang);
        Booking b = bookings.get(id);
        if (b == null) {
            throw new HandledError(NOT_FOUND, tr(lang, "The booking no longer exists.", "Bokningen finns inte längre."));
        }
        if (!b.owner.equalsIgnoreCase(s.userId)) {
            throw new HandledError(NOT_ALLOWED, tr(lang,
                    "Only the person who made the booking can cancel it.", "Bara den som gjorde bokningen kan avboka den."));
        }
        if (isOld(b.date, b.period)) {
            throw new HandledError(PERIOD_PASSED, tr(lang, "That period has already passed.", "Den perioden har redan passerat."));
        }
        bookings.remove(id);
        return ok(tr(lang, "The booking is cancelled.", "Bokningen är avbokad."));
    }

    /** GET api/participants?sign&validationId&search: people to add to a booking. */
    private Reply participants(Request r) {
        final int limit = 20;
        String uid = r.p("sign");
        String lang = storedLang(uid);
        auth(uid, r.p("validationId"), lang);
        String term = r.p("search").trim().toLowerCase(Locale.ROOT);
        List<Person> found = new ArrayList<>();
        for (Person p : data.persons) {
            String hay = (p.fullName() + " " + p.userId).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : term.isEmpty() ? new String[0] : term.split("\\s+")) {
                all &= hay.contains(w);
            }
            if (all) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparing((Person p) -> p.lastName).thenComparing(p -> p.firstName));
        JsonArray list = new JsonArray();
        for (Person p : found.subList(0, Math.min(limit, found.size()))) {
            list.add(participantJson(p.userId));
        }
        JsonObject m = new JsonObject();
        if (found.isEmpty()) {
            m.addProperty("type", "info");
            m.addProperty("text", tr(lang, "No one matches \"", "Ingen matchar \"") + r.p("search").trim() + "\"");
            m.addProperty("status", "INFO");
        } else if (found.size() > limit) {
            m.addProperty("type", "info");
            m.addProperty("text", String.format(tr(lang,
                    "Showing %d of %d. Narrow your search.", "Visar %d av %d. Förfina din sökning."), limit, found.size()));
            m.addProperty("status", "INFO");
        } else {
            m.addProperty("type", "");
            m.addProperty("text", "");
            m.addProperty("status", "");
        }
        m.addProperty("title", "");
        JsonObject o = new JsonObject();
        o.add("participants", list);
        o.add("message", m);
        return Reply.json(o);
    }

    // =============================================================================================
    // Shared helpers
    // =============================================================================================

    private static Reply ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("message", message);
        return Reply.json(o);
    }

    private static JsonObject emptyMessage() {
        JsonObject m = new JsonObject();
        m.addProperty("type", "");
        m.addProperty("text", "");
        return m;
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(WebServiceStandIn.clock());
    }

    private static Instant instant() {
        return WebServiceStandIn.clock().instant();
    }

    private static LocalDate today() {
        return now().toLocalDate();
    }

    private static LocalDate parseDate(String s) {
        try {
            return LocalDate.parse(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int parsePeriod(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "V26" for spring 2026, "H25" for autumn 2025. */
    static String semester(LocalDate d) {
        return (d.getMonthValue() <= 6 ? "V" : "H") + String.format("%02d", d.getYear() % 100);
    }

    private static String longDate(LocalDate d, String lang) {
        Locale l = "SWE".equalsIgnoreCase(lang) ? SWEDISH : Locale.ENGLISH;
        return DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", l).format(d);
    }

    private static String shortDate(LocalDate d, String lang) {
        Locale l = "SWE".equalsIgnoreCase(lang) ? SWEDISH : Locale.ENGLISH;
        return DateTimeFormatter.ofPattern("EEE d MMM", l).format(d);
    }
}
