/*
 * HTTP verbs for requests, whose order matters because WebserviceRequestData stores the ordinal.
 */
package se.hj.jumobile.io.model.data;

/**
 * Existing HTTPMethods
*/
public enum HTTPMethodEnum {
	GET, POST, PUT, DELETE
}
