package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableStamp;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

/**
 * Reads the archived values of a table and records the last logged stamps of variables.
 */
public interface DataDAO {
    /**
     * @return the values of the table and group of the metadata, stamped after from and up to to
     */
    List<VariableData> getData(Metadata md, Instant from, Instant to);

    /**
     * Writes each stamp as its variable's last logged stamp. An empty collection writes nothing.
     */
    void updateStamps(Collection<VariableStamp> stamps);
}
