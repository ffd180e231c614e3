package se.hj.jumobile.io.webservice;

import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.processor.Processor;

/**
 * Executes requests.
 */
public interface Executor {
    /**
     * Executes the specified webservice request using
     * the processor specified.
     *
     * @param req The request to execute.
     * @param processor The process to pass the json result to.
     * @return The resulting HTTP status code and error message.
     * @throws Processor.ProcessorException
     */
    HTTPHandledError execute(WebserviceRequestData req, Processor processor)
            throws Processor.ProcessorException;
}
