/*
 * Tests how the producer walks one table. It splits the time from the table's last checked stamp
 * up to now into fixed windows, fetches a batch for each window, and hands it to the processor.
 * The stored stamp moves forward only across confirmed windows that run unbroken from the start.
 * The mocked batch provider uses each window's end as the batch id, and the mocked processor
 * returns one pending future per window end, so tests confirm or fail windows by hand. Both
 * executors run tasks on the calling thread, and the clock is fixed, so each run and every
 * completion takes effect at once.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.BatchProvider.Batch;
import cern.nxcals.ds.importer.producer.BatchProvider.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataProducerTest {

    /**
     * Last checked stamp of the only table; every window is counted from it.
     */
    private static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");

    private final MetadataDAO metadataDAO = mock(MetadataDAO.class);
    private final BatchProvider batchProvider = mock(BatchProvider.class);
    private final DataProcessor dataProcessor = mock(DataProcessor.class);
    /** the publication of each window, by the window's end */
    private final Map<Instant, CompletableFuture<BatchPublicationResult>> publications = new TreeMap<>();
    /**
     * Each fetched batch, keyed by its window end, so verifications can check that the exact batch
     * is passed to updateBatchInfo.
     */
    private final Map<Instant, Batch> batches = new TreeMap<>();
    /**
     * A mutable table description: tests read and clear its lock cause. The mocked DAO never
     * changes its stamp, so it stays at T0 across runs.
     */
    private final Metadata md = new Metadata(1, "EVENT_A", T0);
    private DataProducer producer;

    @BeforeEach
    void setUp() {
        when(metadataDAO.getMetadata(1)).thenReturn(List.of(md));
        // The third argument is the window end. It serves as both the batch id and the publication
        // time of the one-record batch.
        when(batchProvider.getBatchFor(eq(md), any(), any())).thenAnswer(call -> {
            Instant to = call.getArgument(2);
            Batch batch = new Batch(new BatchData(to, List.of(ImmutableData.builder().add("v", 1L).build())),
                    List.of(), new PublicationTime(to));
            batches.put(to, batch);
            return batch;
        });
        // computeIfAbsent returns a future a test placed beforehand, and on a later run it returns
        // the already completed future of a window sent before.
        when(dataProcessor.process(any())).thenAnswer(call -> publications.computeIfAbsent(
                (Instant) call.<BatchData>getArgument(0).getId(), id -> new CompletableFuture<>()));
        // now is 20 s after the last check: windows of 5 s end at 5, 10 and 15 s
        producer = new DataProducer(Runnable::run, Runnable::run, dataProcessor, metadataDAO, batchProvider,
                Clock.fixed(T0.plusSeconds(20), ZoneOffset.UTC));
        // With now at T0+20 and 5 s windows, the test expects windows ending at 5, 10 and 15 s, so
        // the window reaching now is not sent.
        producer.setTimeWindowSeconds(5);
    }

    /**
     * Completes the window ending at T0 plus the given seconds with success.
     */
    private void confirm(int seconds) {
        publications.get(T0.plusSeconds(seconds)).complete(new BatchPublicationResult(T0.plusSeconds(seconds), null));
    }

    @Test
    void onlyClosedWindowsAreSent() {
        producer.collectAndProcess(1);

        assertThat(publications).containsOnlyKeys(T0.plusSeconds(5), T0.plusSeconds(10), T0.plusSeconds(15));
        // Windows are contiguous: each one starts where the previous one ended, from T0 up to
        // T0+15.
        verify(batchProvider).getBatchFor(md, T0, T0.plusSeconds(5));
        verify(batchProvider).getBatchFor(md, T0.plusSeconds(10), T0.plusSeconds(15));
    }

    @Test
    void stampAdvancesOnlyOverContiguousConfirmedWindows() {
        producer.collectAndProcess(1);

        // Window 10 is confirmed while window 5 is still pending, so neither the stamp nor any
        // batch info may be written yet.
        confirm(10);
        verify(metadataDAO, never()).updateMetadata(any(), any(), any());
        verify(batchProvider, never()).updateBatchInfo(any());

        // Confirming window 5 completes the prefix 5 and 10, so one update moves the stamp from T0
        // straight to T0+10 and records both batches.
        confirm(5);
        verify(metadataDAO).updateMetadata(md, T0, T0.plusSeconds(10));
        verify(batchProvider).updateBatchInfo(batches.get(T0.plusSeconds(5)));
        verify(batchProvider).updateBatchInfo(batches.get(T0.plusSeconds(10)));

        // The prefix now reaches 15: the stamp moves from 10 to 15, giving three batch-info
        // updates in all.
        confirm(15);
        verify(metadataDAO).updateMetadata(md, T0.plusSeconds(10), T0.plusSeconds(15));
        verify(batchProvider, times(3)).updateBatchInfo(any());

        // all confirmed: the next run starts again from the stored stamp
        producer.collectAndProcess(1);
        // The mocked DAO still returns md at T0, so the first window is fetched a second time.
        verify(batchProvider, times(2)).getBatchFor(md, T0, T0.plusSeconds(5));
    }

    @Test
    void failedPublicationLocksTheTableAndStopsItsWindows() {
        IllegalStateException cause = new IllegalStateException("refused");
        // Window 5 fails before the run starts, so the failure is seen as soon as that window is
        // processed.
        publications.put(T0.plusSeconds(5),
                CompletableFuture.completedFuture(new BatchPublicationResult(T0.plusSeconds(5), cause)));
        // The lock call returns md itself; the test then expects the producer to have recorded the
        // failure cause on it.
        when(metadataDAO.lockMetadata(any(), any())).thenReturn(md);

        producer.collectAndProcess(1);

        assertThat(md.getLockedDue()).isSameAs(cause);
        verify(metadataDAO).lockMetadata(md, T0);
        // The failure of the first window stops the run before windows 10 and 15 are fetched, and
        // the table is locked at the failed window's start, T0.
        assertThat(publications).containsOnlyKeys(T0.plusSeconds(5));
        verify(metadataDAO, never()).updateMetadata(any(), any(), any());

        // md now carries a lock cause, so the second run fetches nothing and the fetch count stays
        // at one.
        producer.collectAndProcess(1);
        verify(batchProvider, times(1)).getBatchFor(any(), any(), any());
    }

    @Test
    void aFailedWindowEndsTheRunSoTheTableIsSentAgainOnceUnlocked() {
        producer.collectAndProcess(1);
        // Windows 10 and 15 succeed around the failed window 5. Because the prefix is broken at
        // its first window, no stamp or batch info is written.
        confirm(10);
        publications.get(T0.plusSeconds(5)).complete(
                new BatchPublicationResult(T0.plusSeconds(5), new IllegalStateException("refused")));
        confirm(15);

        verify(metadataDAO).lockMetadata(md, T0);
        verify(metadataDAO, never()).updateMetadata(any(), any(), any());
        verify(batchProvider, never()).updateBatchInfo(any());

        // Clearing the cause unlocks the table, and the next run starts again from T0.
        md.setLockedDue(null);
        producer.collectAndProcess(1);
        verify(batchProvider, times(2)).getBatchFor(md, T0, T0.plusSeconds(5));
    }

    @Test
    void aFailedFetchEndsTheRunAfterTheWindowsSentBeforeIt() {
        // Only the fetch of the second window, 5 to 10 s, fails.
        doThrow(new IllegalStateException("database down")).when(batchProvider)
                .getBatchFor(md, T0.plusSeconds(5), T0.plusSeconds(10));

        producer.collectAndProcess(1);
        // The fetch failure ends the run, but the window already sent stays pending and can still
        // be confirmed.
        assertThat(publications).containsOnlyKeys(T0.plusSeconds(5));
        confirm(5);
        // Window 5 is confirmed alone, so the stamp moves only from T0 to T0+5.
        verify(metadataDAO).updateMetadata(md, T0, T0.plusSeconds(5));

        producer.collectAndProcess(1);
        verify(batchProvider, times(2)).getBatchFor(md, T0, T0.plusSeconds(5));
    }

    @Test
    void windowsOfAGroupLieOnOneGrid() {
        Metadata later = new Metadata(1, "EVENT_B", T0.plusSeconds(7));
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(List.of(md, later), 5);

        assertThat(aligner.getInitialToTime(later)).isEqualTo(T0.plusSeconds(12));
        assertThat(aligner.getInitialToTime(md)).isEqualTo(T0.plusSeconds(2));
        assertThat(aligner.getInitialToTime(new Metadata(1, "EVENT_C", T0.plusSeconds(2))))
                .isEqualTo(T0.plusSeconds(7));
        assertThat(aligner.getNextToTime(T0.plusSeconds(2))).isEqualTo(T0.plusSeconds(7));
    }
}
