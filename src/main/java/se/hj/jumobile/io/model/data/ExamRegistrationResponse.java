/*
 * Result of an exam registration: a success flag, true by default, and a message.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class ExamRegistrationResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public Boolean ok = true;
	public String message = "";
}
