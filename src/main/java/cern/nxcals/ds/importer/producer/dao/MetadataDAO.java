/*
 * Declares data access for Metadata records: fetching them by group id, updating one over an
 * Instant range, and locking one from an Instant.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

public interface MetadataDAO {
    Collection<Metadata> getMetadata(int groupId);

    Metadata updateMetadata(Metadata md, Instant from, Instant to);

    Metadata lockMetadata(Metadata md, Instant from);
}
