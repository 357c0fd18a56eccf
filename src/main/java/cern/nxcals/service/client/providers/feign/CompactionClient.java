/*
 * Declares a Feign client that POSTs a path as the JSON request body and reads back a boolean
 * compaction decision.
 */
package cern.nxcals.service.client.providers.feign;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

public interface  CompactionClient {

    @RequestLine(value="POST /compaction/shouldCompact")
    @Headers("Content-Type: application/json")
    @Body("{path}")
    boolean shouldCompact(@Param("path") String path);
}
