/*
 * Stand-in for the publication result of the logging service's client library, which can't be had here.
 */
package cern.nxcals.client;

/**
 * The result of one publication.
 */
public interface Result {
}
