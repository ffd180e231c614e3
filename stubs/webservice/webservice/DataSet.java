// A stand-in for the university's REST web service that the app se.hj.jumobile calls.
// This file: the stand-in's own data set, read from a JSON file (stubs/webservice/data.json by
// default) with every day offset turned into a date counted from the day the stand-in starts.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data set: institutions, rooms, people, courses, registrations, grades, bookings, news. */
final class DataSet {

    /** A text in English and Swedish; a plain string in the JSON file serves both. */
    static final class Text {
        final String eng;
        final String swe;

        Text(String eng, String swe) {
            this.eng = eng;
            this.swe = swe;
        }

        String get(String lang) {
            return "SWE".equalsIgnoreCase(lang) ? swe : eng;
        }

        boolean contains(String lowerCaseTerm) {
            return eng.toLowerCase().contains(lowerCaseTerm) || swe.toLowerCase().contains(lowerCaseTerm);
        }
    }

    static final class Institution {
        String code;
        Text name;
    }

    static final class Room {
        String bolag;
        String room;
        int chairs;
    }

    static final class Period {
        int period;
        LocalTime start;
        LocalTime end;
    }

    static final class Staff {
        String mail, phone, mobile, room, web, photo;
    }

    static final class Person {
        String userId;
        String password; // null: cannot log in
        String civicNumber, firstName, lastName, userType, bolag, language;
        List<String> courses = new ArrayList<>();
        List<Registration> registrations = new ArrayList<>();
        Staff staff; // null unless staff

        String fullName() {
            return firstName + " " + lastName;
        }

        boolean isStaff() {
            return "staff".equalsIgnoreCase(userType);
        }
    }

    static final class ExamTime {
        String examTimeID;
        LocalDate date, openDate, closeDate;
        String time, room, lpwUrl;
        Text text;
        boolean registeredAtStart;
    }

    static final class Examination {
        Text name;
        String credits, grade, gradeDistributionCode;
        LocalDate date; // null if none
        ExamTime examTime; // null: a result row
    }

    static final class ScannedExam {
        String scannedExamId;
        LocalDate date;
        Text name;
    }

    static final class Registration {
        String code, credits, grade, program, gradeDistributionCode;
        Text name;
        LocalDate start;
        LocalDate gradeDate; // null if not graded
        List<Examination> examinations = new ArrayList<>();
        List<ScannedExam> scannedExams = new ArrayList<>();
    }

    static final class Lesson {
        LocalDate date;
        String time, room, group, kronoxCode, changed, deleted;
        Text moment;
        List<String> teachers = new ArrayList<>();
    }

    static final class Course {
        String ladokcode, kronoxCode, bolag, location, regType;
        Text name;
        List<String> groups = new ArrayList<>();
        List<String> multiKronoxCode = new ArrayList<>();
        List<String> teachers = new ArrayList<>();
        List<Lesson> lessons = new ArrayList<>();
    }

    static final class InitialBooking {
        String bolag, room, owner;
        LocalDate date;
        int period;
        List<String> participants = new ArrayList<>();
        boolean confirmed;
    }

    static final class News {
        long id;
        LocalDateTime created;
        String image, linkUrl;
        Text title, text;
        boolean changed, deleted;
    }

    final LocalDate today;
    final Map<String, Institution> institutions = new LinkedHashMap<>();
    final List<Room> rooms = new ArrayList<>();
    final List<Period> periods = new ArrayList<>();
    int daysAhead = 14;
    int maxActiveBookingsPerInstitution = 3;
    int maxBookingsPerDay = 2;
    final List<Person> persons = new ArrayList<>();
    final List<Course> courses = new ArrayList<>();
    final Map<String, List<String[]>> gradeDistributions = new LinkedHashMap<>();
    final List<InitialBooking> bookings = new ArrayList<>();
    final List<News> news = new ArrayList<>();

    private DataSet(LocalDate today) {
        this.today = today;
    }

    /** Reads the data set; day offsets count from {@code today}, news ages from {@code now}. */
    static DataSet load(Path file, LocalDate today, LocalDateTime now) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        DataSet d = new DataSet(today);

        for (JsonElement e : root.getAsJsonArray("institutions")) {
            JsonObject o = e.getAsJsonObject();
            Institution i = new Institution();
            i.code = str(o, "code");
            i.name = text(o, "name");
            d.institutions.put(i.code.toLowerCase(), i);
        }

        JsonObject rules = root.getAsJsonObject("bookingRules");
        d.daysAhead = rules.get("daysAhead").getAsInt();
        d.maxActiveBookingsPerInstitution = rules.get("maxActiveBookingsPerInstitution").getAsInt();
        d.maxBookingsPerDay = rules.get("maxBookingsPerDay").getAsInt();
        for (JsonElement e : rules.getAsJsonArray("periods")) {
            JsonObject o = e.getAsJsonObject();
            Period p = new Period();
            p.period = o.get("period").getAsInt();
            p.start = LocalTime.parse(str(o, "start"));
            p.end = LocalTime.parse(str(o, "end"));
            d.periods.add(p);
        }

        for (JsonElement e : root.getAsJsonArray("rooms")) {
            JsonObject o = e.getAsJsonObject();
            Room r = new Room();
            r.bolag = str(o, "bolag");
            r.room = str(o, "room");
            r.chairs = o.get("chairs").getAsInt();
            d.rooms.add(r);
        }

        for (JsonElement e : root.getAsJsonArray("persons")) {
            JsonObject o = e.getAsJsonObject();
            Person p = new Person();
            p.userId = str(o, "userId");
            p.password = o.has("password") ? str(o, "password") : null;
            p.civicNumber = str(o, "civicNumber");
            p.firstName = str(o, "firstName");
            p.lastName = str(o, "lastName");
            p.userType = str(o, "userType");
            p.bolag = str(o, "bolag");
            p.language = o.has("language") ? str(o, "language") : "ENG";
            p.courses = strings(o, "courses");
            if (o.has("registrations")) {
                for (JsonElement re : o.getAsJsonArray("registrations")) {
                    p.registrations.add(registration(re.getAsJsonObject(), today, p.userId));
                }
            }
            if (o.has("staff")) {
                JsonObject so = o.getAsJsonObject("staff");
                Staff s = new Staff();
                s.mail = str(so, "mail");
                s.phone = str(so, "phone");
                s.mobile = str(so, "mobile");
                s.room = str(so, "room");
                s.web = str(so, "web");
                s.photo = str(so, "photo");
                p.staff = s;
            }
            d.persons.add(p);
        }

        for (JsonElement e : root.getAsJsonArray("courses")) {
            JsonObject o = e.getAsJsonObject();
            Course c = new Course();
            c.ladokcode = str(o, "ladokcode");
            c.kronoxCode = str(o, "kronoxCode");
            c.name = text(o, "name");
            c.bolag = str(o, "bolag");
            c.location = str(o, "location");
            c.regType = str(o, "regType");
            c.groups = strings(o, "groups");
            c.multiKronoxCode = strings(o, "multiKronoxCode");
            c.teachers = strings(o, "teachers");
            for (JsonElement le : o.getAsJsonArray("lessons")) {
                JsonObject lo = le.getAsJsonObject();
                Lesson l = new Lesson();
                l.date = today.plusDays(lo.get("day").getAsInt());
                l.time = str(lo, "time");
                l.moment = text(lo, "moment");
                l.room = str(lo, "room");
                l.group = str(lo, "group");
                l.kronoxCode = lo.has("kronoxCode") ? str(lo, "kronoxCode") : c.kronoxCode;
                l.teachers = strings(lo, "teachers");
                l.changed = lo.has("changed") ? str(lo, "changed") : "";
                l.deleted = lo.has("deleted") ? str(lo, "deleted") : "";
                c.lessons.add(l);
            }
            d.courses.add(c);
        }

        JsonObject gd = root.getAsJsonObject("gradeDistributions");
        for (Map.Entry<String, JsonElement> en : gd.entrySet()) {
            List<String[]> rows = new ArrayList<>();
            for (JsonElement row : en.getValue().getAsJsonArray()) {
                JsonArray a = row.getAsJsonArray();
                rows.add(new String[] {a.get(0).getAsString(), a.get(1).getAsString()});
            }
            d.gradeDistributions.put(en.getKey(), rows);
        }

        for (JsonElement e : root.getAsJsonArray("bookings")) {
            JsonObject o = e.getAsJsonObject();
            InitialBooking b = new InitialBooking();
            b.bolag = str(o, "bolag");
            b.room = str(o, "room");
            b.date = today.plusDays(o.get("day").getAsInt());
            b.period = o.get("period").getAsInt();
            b.owner = str(o, "owner");
            b.participants = strings(o, "participants");
            b.confirmed = o.get("confirmed").getAsBoolean();
            d.bookings.add(b);
        }

        for (JsonElement e : root.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            News n = new News();
            n.id = o.get("id").getAsLong();
            n.created = now.minusHours(o.get("hoursAgo").getAsLong()).withSecond(0).withNano(0);
            n.image = str(o, "image");
            n.title = text(o, "title");
            n.text = text(o, "text");
            n.linkUrl = str(o, "linkUrl");
            n.changed = o.has("changed") && o.get("changed").getAsBoolean();
            n.deleted = o.has("deleted") && o.get("deleted").getAsBoolean();
            d.news.add(n);
        }
        return d;
    }

    private static Registration registration(JsonObject o, LocalDate today, String userId) {
        Registration r = new Registration();
        r.code = str(o, "code");
        r.name = text(o, "name");
        r.credits = str(o, "credits");
        r.program = str(o, "program");
        r.start = today.plusDays(o.get("startOffset").getAsInt());
        r.grade = str(o, "grade");
        r.gradeDate = o.has("gradeOffset") ? today.plusDays(o.get("gradeOffset").getAsInt()) : null;
        r.gradeDistributionCode = str(o, "gradeDistributionCode");
        for (JsonElement ee : o.getAsJsonArray("examinations")) {
            JsonObject eo = ee.getAsJsonObject();
            Examination x = new Examination();
            x.name = text(eo, "name");
            x.credits = str(eo, "credits");
            x.grade = str(eo, "grade");
            x.gradeDistributionCode = eo.has("gradeDistributionCode") ? str(eo, "gradeDistributionCode") : "";
            x.date = eo.has("dateOffset") ? today.plusDays(eo.get("dateOffset").getAsInt()) : null;
            if (eo.has("examTime")) {
                JsonObject to = eo.getAsJsonObject("examTime");
                ExamTime t = new ExamTime();
                t.examTimeID = str(to, "examTimeID");
                t.date = today.plusDays(to.get("dateOffset").getAsInt());
                t.time = str(to, "time");
                t.openDate = today.plusDays(to.get("openOffset").getAsInt());
                t.closeDate = today.plusDays(to.get("closeOffset").getAsInt());
                t.room = str(to, "room");
                t.text = text(to, "text");
                t.lpwUrl = str(to, "lpwUrl");
                t.registeredAtStart = strings(to, "registered").contains(userId);
                x.examTime = t;
                x.date = t.date;
            }
            r.examinations.add(x);
        }
        for (JsonElement se : o.getAsJsonArray("scannedExams")) {
            JsonObject so = se.getAsJsonObject();
            ScannedExam s = new ScannedExam();
            s.scannedExamId = str(so, "scannedExamId");
            s.date = today.plusDays(so.get("dateOffset").getAsInt());
            s.name = text(so, "name");
            r.scannedExams.add(s);
        }
        return r;
    }

    // ----- look-ups -----

    Person person(String userId) {
        if (userId == null) {
            return null;
        }
        for (Person p : persons) {
            if (p.userId.equalsIgnoreCase(userId)) {
                return p;
            }
        }
        return null;
    }

    Person personByCivic(String civic) {
        for (Person p : persons) {
            if (p.civicNumber.equals(civic)) {
                return p;
            }
        }
        return null;
    }

    Course course(String ladokcode) {
        for (Course c : courses) {
            if (c.ladokcode.equalsIgnoreCase(ladokcode)) {
                return c;
            }
        }
        return null;
    }

    Room room(String bolag, String room) {
        for (Room r : rooms) {
            if (r.bolag.equalsIgnoreCase(bolag) && r.room.equalsIgnoreCase(room)) {
                return r;
            }
        }
        return null;
    }

    Period period(int number) {
        for (Period p : periods) {
            if (p.period == number) {
                return p;
            }
        }
        return null;
    }

    Institution institution(String code) {
        return code == null ? null : institutions.get(code.toLowerCase());
    }

    // ----- JSON helpers -----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Text text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return new Text("", "");
        }
        if (e.isJsonObject()) {
            JsonObject t = e.getAsJsonObject();
            String eng = str(t, "ENG");
            String swe = t.has("SWE") ? str(t, "SWE") : eng;
            return new Text(eng, swe);
        }
        return new Text(e.getAsString(), e.getAsString());
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}
