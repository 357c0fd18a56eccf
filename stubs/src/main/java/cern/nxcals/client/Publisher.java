/*
 * Stand-in for the publisher interface of the logging service's client library, which can't be had here.
 */
package cern.nxcals.client;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Publishes values to the logging service.
 *
 * @param <V> the type of the published values
 */
public interface Publisher<V> extends Closeable {

    Result publish(V value);

    CompletableFuture<Result> publishAsync(V value);

    CompletableFuture<Result> publishAsync(V value, Executor executor);
}
