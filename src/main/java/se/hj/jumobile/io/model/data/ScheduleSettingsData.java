/*
 * Keeps the schedule's course list, current semester and a message, and carries them through an
 * Android Parcel. Courses are added, found by index or id, filtered by manuallyAdded, checked for
 * duplicates by code and removed by id. getCurrentSemester turns the stored semester code into a
 * display string using labels the caller supplies.
 */
package se.hj.jumobile.io.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ScheduleSettingsData implements Parcelable {
	private final ArrayList<CourseInformation> courses;
	private String currentSemester;
	private MessageData message;

	/* Constructor */
	public ScheduleSettingsData() {
		courses = new ArrayList<>();
	}

	public void addCourse(final CourseInformation course) {
		courses.add(course);
	}

	public boolean courseExists(final CourseInformation course) {
		for (final CourseInformation c : courses) {
			// A course matches on either code when the codes are equal ignoring case and
			// non-empty, so two courses whose codes are both empty never count as duplicates.
			if ((c.kronoxCode.equalsIgnoreCase(course.kronoxCode) && c.kronoxCode.length() > 0)
					|| (c.ladokcode.equalsIgnoreCase(course.ladokcode) && c.ladokcode.length() > 0)) {
				return true;
			}
		}

		return false;
	}

	public CourseInformation getCourse(final int nr) {
		return courses.get(nr);
	}

	public CourseInformation getCourse(final UUID courseId) {
		for (final CourseInformation course : courses) {
			if (course.id.equals(courseId)) {
				return course;
			}
		}

		return null;
	}

	/**
	 * Returns a new list of the courses whose manuallyAdded equals the argument ignoring case, and
	 * the course objects themselves are shared.
	 */
	public ArrayList<CourseInformation> getCourses(final String manuallyAdded) {
		final ArrayList<CourseInformation> filteredCourses = new ArrayList<>();

		for (final CourseInformation c : courses) {
			if (c.manuallyAdded.equalsIgnoreCase(manuallyAdded)) {
				filteredCourses.add(c);
			}
		}

		return filteredCourses;
	}

	public int getCoursesCount() {
		return courses.size();
	}

	public String getCurrentSemester(final String spring, final String fall) {
		if (TextUtils.isEmpty(currentSemester)) {
			return "";
		} else {
			final StringBuilder semesterString = new StringBuilder();
			// The first character picks the label and the rest is the year suffix, so "V15" gives
			// spring + " 2015", and any other first letter gives just " 20" plus the suffix.
			if (currentSemester.charAt(0) == 'V') {
				semesterString.append(spring);
			} else if (currentSemester.charAt(0) == 'H') {
				semesterString.append(fall);
			}

			semesterString.append(String.format(" 20%s", currentSemester.substring(1)));

			return semesterString.toString();
		}
	}

	public MessageData getMessage() {
		return message;
	}

	public void removeCourse(final CourseInformation c) {
		for (final CourseInformation course : courses) {
			if (course.id.equals(c.id)) {
				// Breaking right after remove stops the for-each from going on over a changed
				// list, which would throw ConcurrentModificationException, and it means only the
				// first course with that id is removed.
				courses.remove(course);
				break;
			}
		}
	}

	public void setCurrentSemester(final String semester) {
		currentSemester = semester;
	}

	public void setMessage(final String text, final String type) {
		message = new MessageData(text, type);
	}

	/*
	 * Parcelable implementation
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// A flag byte of 0x01 tells the reader that a list follows, and the parcel constructor
		// reads flag, list, semester and message in this same order.
		if (courses == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(courses);
		}

		dest.writeString(currentSemester);
		dest.writeValue(message);
	}

	public static final Parcelable.Creator<ScheduleSettingsData> CREATOR = new Parcelable.Creator<ScheduleSettingsData>() {
		@Override
		public ScheduleSettingsData createFromParcel(final Parcel in) {
			return new ScheduleSettingsData(in);
		}

		@Override
		public ScheduleSettingsData[] newArray(final int size) {
			return new ScheduleSettingsData[size];
		}
	};

	protected ScheduleSettingsData(final Parcel in) {
		if (in.readByte() == 0x01) {
			courses = new ArrayList<>();
			in.readList(courses, CourseInformation.class.getClassLoader());
		} else {
			courses = null;
		}
		currentSemester = in.readString();
		message = (MessageData) in.readValue(MessageData.class.getClassLoader());
	}
}
