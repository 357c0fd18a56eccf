package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * A data table of a transfer group and the stamp its variables were last checked at. Equal by group
 * and table only, so it keys the state of a table across runs while the stamp moves.
 */
@Getter
@ToString
@EqualsAndHashCode(of = {"groupId", "dataTableName"})
public class Metadata {
    private final int groupId;
    @NonNull
    private final String dataTableName;
    @NonNull
    private final Instant lastCheckedUtcStamp;
    /**
     * The failure the table is locked due to, null while it is not locked.
     */
    @Setter
    private Throwable lockedDue;

    // Lombok's NonNull adds checks that throw NullPointerException for a null table name or stamp.
    public Metadata(int groupId, @NonNull String dataTableName, @NonNull Instant lastCheckedUtcStamp) {
        this.groupId = groupId;
        this.dataTableName = dataTableName;
        this.lastCheckedUtcStamp = lastCheckedUtcStamp;
    }

    /**
     * @return the same table checked at that stamp
     */
    public Metadata checkedAt(Instant stamp) {
        // lockedDue is not copied. The copy is equal to this one, since only group and table
        // count.
        return new Metadata(groupId, dataTableName, stamp);
    }
}
