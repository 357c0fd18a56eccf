/*
 * Stand-in for the exception of the logging service's client library, which can't be had here, for a
 * record the service refuses.
 */
package cern.nxcals.client;

/**
 * A record the logging service refuses; publishing it again fails again.
 */
public class IllegalRecordRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalRecordRuntimeException(String message) {
        super(message);
    }
}
