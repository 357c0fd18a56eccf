/*
 * Implements the compaction check by forwarding the path to the HTTP compaction client and
 * returning its boolean answer unchanged.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.service.client.api.internal.InternalCompactionService;
import cern.nxcals.service.client.providers.feign.CompactionClient;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates the constructor that takes the compaction client.
 */
@AllArgsConstructor
class CompactionProvider implements InternalCompactionService {
    private static final Logger log = LoggerFactory.getLogger(CompactionProvider.class);

    private final CompactionClient compactionClient;

    @Override
    public boolean shouldCompact(String path) {
        return compactionClient.shouldCompact(path);
    }
}
