package cern.nxcals.service.client;

/**
 * The base of the service providers: holds the HTTP client that the provider's calls go through.
 *
 * @param <K> the key of the data
 * @param <V> the value the data is created for
 * @param <D> the data
 * @param <C> the HTTP client
 */
public abstract class AbstractProvider<K, V, D, C> {

    /**
     * Fixed at construction, so every call of one provider goes through this same client.
     */
    private final C httpClient;

    protected AbstractProvider(C httpClient) {
        this.httpClient = httpClient;
    }

    protected C getHttpClient() {
        return httpClient;
    }

    /**
     * @return the data for that key and value, null when the provider keeps none
     */
    protected abstract D createDataForCache(K key, V value);
}
