package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;

/**
 * Puts the time windows of every table of a group on one grid of steps of the window's length,
 * anchored at the latest last-checked stamp among the tables.
 */
public class MetaDataQueryToTimeAligner {

    private final Instant anchor;
    private final Duration window;

    public MetaDataQueryToTimeAligner(Collection<Metadata> metadata, int windowSeconds) {
        // The latest last-checked stamp of the group, so all tables share the same grid points.
        this.anchor = metadata.stream().map(Metadata::getLastCheckedUtcStamp).max(Comparator.naturalOrder())
                .orElseThrow(() -> new IllegalArgumentException("No metadata to align"));
        this.window = Duration.ofSeconds(windowSeconds);
    }

    /**
     * @return the first grid point after the last-checked stamp of the metadata
     */
    public Instant getInitialToTime(Metadata md) {
        // floorDiv rounds down for stamps before the anchor. Window 300 s, anchor 10:00, stamp
        // 09:52: floorDiv(-480, 300) = -2, so the result is 09:55. A stamp on a grid point gives
        // the next one.
        long steps = Math.floorDiv(Duration.between(anchor, md.getLastCheckedUtcStamp()).toNanos(), window.toNanos());
        return anchor.plus(window.multipliedBy(steps + 1));
    }

    /**
     * @return the end of the window that starts at from
     */
    public Instant getNextToTime(Instant from) {
        // Every window after the first has the full length.
        return from.plus(window);
    }
}
