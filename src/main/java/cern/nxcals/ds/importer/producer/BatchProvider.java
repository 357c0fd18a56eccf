package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableStamp;

import java.time.Instant;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Supplies data batches per metadata and time window, then records the last logged stamps once a
 * batch is known to be published.
 */
public interface BatchProvider {

    /**
     * Gets batch data for provided metadata in specified time window.
     *
     * @param md group metadata used to get data from the source system
     * @param from time since which the data should be returned
     * @param to time up to which the data should be returned
     * @return batch containing data in CMW format with id that can be used to correlate the publication of it
     * and the information on the last logged stamps of the variables
     */
    Batch getBatchFor(Metadata md, Instant from, Instant to);

    /**
     * This should be called when the batch has been published.
     * It allows to update the database info about the last logged values of the variables contained in the batch.
     *
     * @param batch info about batch publication and logging info
     */
    void updateBatchInfo(Batch batch);

    /**
     * Equality covers only the batch data, which carries the correlation id; the stamps and
     * publication time are extra payload for the update after publishing.
     */
    @Getter
    @ToString
    @EqualsAndHashCode(of = "batchData")
    @AllArgsConstructor
    class Batch {
        @NonNull
        private final BatchData batchData;
        @NonNull
        private final Collection<VariableStamp> variableLastLoggedStamps;
        @NonNull
        private final PublicationTime publicationTime;
    }

    /**
     * Equality and hash use only 'until', so two batches of one metadata ending at the same
     * instant count as one entry in a set; ordering is by 'until' as well, which keeps equals and
     * compareTo consistent.
     */
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        @NonNull
        @Getter
        private final Instant until;
        /**
         * Shared flag set from publication callbacks on other threads; it is not part of equality,
         * so marking done never moves an entry inside a hash set.
         */
        @Getter
        private final AtomicBoolean status = new AtomicBoolean(false);

        /**
         * Called once the batch ending at 'until' has been published; the flag never goes back to
         * false.
         */
        void done() {
            status.set(true);
        }

        boolean isDone() {
            return status.get();
        }

        @Override
        public int compareTo(PublicationTime o) {
            return until.compareTo(o.getUntil());
        }

        @Override
        public String toString() {
            return "PublicationTime{" +
                    "until=" + until +
                    '}';
        }

        public PublicationTime(@NonNull Instant until) {
            this.until = until;
        }
    }
}
