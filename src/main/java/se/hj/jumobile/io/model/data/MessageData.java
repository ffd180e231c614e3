/*
 * Message with text, type, status and title that only getters expose. The three constructors fill
 * two, three or all four values and leave the rest as empty strings.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

/**
 * Information to show from the jumobile API if something special has happened
*/
public class MessageData implements Serializable {
    private static final long serialVersionUID = 1L;
	private String text = ""; // Message to the user
	private String type = "";
	private String status = "";
	private String title = "";

	/**
	 * ScheduleCollection.setMessage and ScheduleSettingsData.setMessage build messages with this
	 * two-argument form.
	 */
	public MessageData(final String text, final String type) {
		this.text = text;
		this.type = type;
	}

	public MessageData(final String text, final String type, final String status) {
		this.text = text;
		this.type = type;
		this.status = status;
	}

	public MessageData(final String text, final String type, final String status, final String title) {
		this.text = text;
		this.type = type;
		this.status = status;
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}
}
