/*
 * Declares one check of whether the data at a given path should be compacted.
 */
package cern.nxcals.service.client.api.internal;

public interface InternalCompactionService {

    boolean shouldCompact(String path);
}
