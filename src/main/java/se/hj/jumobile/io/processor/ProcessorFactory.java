/*
 * Maps a request type constant to a new processor for that kind of response. Each call creates a
 * fresh instance; the six handled types map one to one onto the six processors, and any other
 * value throws UnsupportedOperationException, so createProcessor never returns null.
 */
package se.hj.jumobile.io.processor;

import se.hj.jumobile.io.provider.JUMobileContract;

public class ProcessorFactory {

	/**
	 * Throws so the factory is used only through its static method; a subclass constructor would
	 * throw as well.
	 */
	protected ProcessorFactory() {
		throw new UnsupportedOperationException();
	}

	public static Processor createProcessor(int requestType)
			throws UnsupportedOperationException {
		Processor processor = null;
		switch (requestType) {
		case JUMobileContract.ContractSchedule.SCHEDULE_GET:
			processor = new ScheduleProcessor();
			break;
		case JUMobileContract.ContractRegistration.REGISTRATION_GET:
			processor = new RegistrationProcessor();
			break;
		case JUMobileContract.ContractGradeDistribution.GRADE_GET:
			processor = new GradeDistributionProcessor();
			break;
		case JUMobileContract.ContractNotification.NOTIFICATION_GET:
			processor = new NotificationProcessor();
			break;
		case JUMobileContract.ContractBooking.BOOKINGS_GET:
			processor = new BookingProcessor();
			break;
		case JUMobileContract.ContractNews.NEWS_GET:
			processor = new NewsProcessor();
			break;
		default:
			throw new UnsupportedOperationException(
							"No processor was found to match the requested URI. " + requestType);
		}
		return processor;
	}

}
