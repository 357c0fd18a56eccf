package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

public interface BatchDAO {
    Batch getBatchFor(Metadata md, Instant from, Instant to);

    void updateBatchInfo(Batch batch);

    @Getter
    @RequiredArgsConstructor
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        @NonNull
        private final Instant until;
        private final AtomicBoolean status = new AtomicBoolean(false);

        public void done() {
            status.set(true);
        }

        public boolean isDone() {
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
    }

    /**
     * Batch equality uses batchData only; queryTime may be null.
     */
    @Getter
    @ToString
    @EqualsAndHashCode(of = "batchData")
    @Builder
    class Batch {
        @NonNull
        private final BatchData<VariableData> batchData;
        @NonNull
        private final PublicationTime publicationTime;
        private final Duration queryTime;
    }
}
