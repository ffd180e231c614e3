package se.hj.jumobile.io.processor;

public class ProcessorFactory {

	/**
	 * Always throws, so instances cannot be created, even through a subclass.
	 */
	protected ProcessorFactory() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a new processor on each call; unknown codes throw rather than return null.
	 */
	public static Processor createProcessor(int requestType)
			throws UnsupportedOperationException {
		Processor processor = null;
		switch (requestType) {
		case 1000:
			processor = new ScheduleProcessor();
			break;
		case 2000:
			processor = new RegistrationProcessor();
			break;
		case 3000:
			processor = new GradeDistributionProcessor();
			break;
		case 4000:
			processor = new NotificationProcessor();
			break;
		case 5000:
			processor = new BookingProcessor();
			break;
		case 6000:
			processor = new NewsProcessor();
			break;
		default:
			throw new UnsupportedOperationException(
							"No processor was found to match the requested URI. " + requestType);
		}
		return processor;
	}

}
