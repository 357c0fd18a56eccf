/*
 * Reads the variable records of one metadata group in a time window from the DAO and turns each
 * record into a CMW data entry holding name, group, timestamp and value. The entries are wrapped
 * in a BatchData under a new sequential id. From the same records it derives the newest stamp of
 * each variable id and packs both, with a PublicationTime set to the window end, into a Batch.
 * Once that batch is published, updateBatchInfo writes the stamps back through the DAO.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.dao.DataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableStamp;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BatchProviderImpl implements BatchProvider {
    private static final Logger log = LoggerFactory.getLogger(BatchProviderImpl.class);

    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";
    static final String GROUP = "application_arcgroup";
    static final String TIMESTAMP = "timestamp";
    static final String VALUE = "value";

    // maps a single variable record to CMW data
    private static final Function<VariableData, ImmutableData> DATA_MAPPER = vd -> {
        DataBuilder builder = ImmutableData.builder();
        builder.add(VARIABLE_NAME, vd.getName());
        builder.add(GROUP, vd.getGroup());
        // The record's Instant is stored as the long nanosecond value returned by TimeUtils, not
        // as an Instant.
        builder.add(TIMESTAMP, TimeUtils.getNanosFromInstant(vd.getStamp()));
        builder.add(VALUE, vd.getValue());
        return builder.build();
    };

    /**
     * Each instance counts from zero and incrementAndGet hands out 1, 2, 3 and so on, so
     * concurrent calls still get distinct batch ids.
     */
    private final AtomicLong idGenerator = new AtomicLong(0);

    private final DataDAO dataDAO;

    public BatchProviderImpl(DataDAO dataDAO) {
        this.dataDAO = dataDAO;
    }

    @Override
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        log.debug("Getting data for {} between {} and {}", md, from, to);
        List<VariableData> data = dataDAO.getData(md, from, to);
        //data may contain multiple values for the one variable under different timestamps
        log.debug("Got {} records for {} between {} and {}", data.size(), md, from, to);
        // An empty record list still consumes an id and yields a batch with no entries.
        BatchData batch = new BatchData(
                idGenerator.incrementAndGet(),
                data.stream().map(DATA_MAPPER).collect(Collectors.toList())
        );
        Collection<VariableStamp> stamps = getVariableStampsFrom(data);
        // The window end becomes the publication time, so batches compared by PublicationTime are
        // ordered by window end.
        return new Batch(batch, stamps, new PublicationTime(to));
    }

    @Override
    public void updateBatchInfo(Batch batch) {
        Objects.requireNonNull(batch);
        Collection<VariableStamp> stamps = batch.getVariableLastLoggedStamps();
        // CollectionUtils.isEmpty is also true for null, so neither case reaches the DAO.
        if (CollectionUtils.isEmpty(stamps)) {
            log.debug("Cannot update empty stamps");
            return;
        }
        log.debug("Updating stamps for {} variables", stamps.size());
        dataDAO.updateStamps(stamps);
    }

    private Collection<VariableStamp> getVariableStampsFrom(List<VariableData> data) {
        // keep the latest stamp of each particular variable
        Map<Long, Instant> latestStampByVariable = new HashMap<>();
        for (VariableData vd : data) {
            // Example: variable 7 with records at 10:00, 10:05 and 10:02 keeps 10:05, because the
            // merge function only replaces a strictly later stamp.
            latestStampByVariable.merge(
                    vd.getVariableId(), vd.getStamp(),
                    //keep the newest stamp regardless of the order of the data
                    (previous, current) -> current.isAfter(previous) ? current : previous);
        }
        // One VariableStamp per distinct variable id, in HashMap order, with the Instant converted
        // to a java.sql.Timestamp.
        return latestStampByVariable.entrySet().stream()
                .map(e -> new VariableStamp(e.getKey(), Timestamp.from(e.getValue())))
                .collect(Collectors.toList());
    }
}
