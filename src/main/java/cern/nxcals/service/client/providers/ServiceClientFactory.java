/*
 * Each create method builds a new Feign proxy for one client interface at the given URL and wraps
 * it in the matching provider, so two calls give two independent services. All proxies share one
 * Jackson mapper for request and response bodies.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.api.internal.InternalCompactionService;
import cern.nxcals.service.client.api.internal.InternalEntityService;
import cern.nxcals.service.client.api.internal.InternalVariableService;
import cern.nxcals.service.client.providers.feign.CompactionClient;
import cern.nxcals.service.client.providers.feign.EntitiyResourcesClient;
import cern.nxcals.service.client.providers.feign.EntityClient;
import cern.nxcals.service.client.providers.feign.VariableClient;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Creates the clients of the logging service's metadata API for the service at a URL.
 */
public final class ServiceClientFactory {

    /**
     * Unknown properties are ignored, so responses carrying fields the domain types lack still
     * decode. The domain interfaces name their implementations through JsonDeserialize, which lets
     * this mapper build them.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private ServiceClientFactory() {
    }

    public static InternalVariableService createVariableService(String serviceUrl) {
        return new VariableProvider(client(VariableClient.class, serviceUrl));
    }

    public static InternalEntityService createEntityService(String serviceUrl) {
        return new EntityProvider(client(EntityClient.class, serviceUrl));
    }

    public static EntitiesResourcesService createEntitiesResourcesService(String serviceUrl) {
        return new EntitiesResourcesProvider(client(EntitiyResourcesClient.class, serviceUrl));
    }

    public static InternalCompactionService createCompactionService(String serviceUrl) {
        return new CompactionProvider(client(CompactionClient.class, serviceUrl));
    }

    /**
     * Encoder and decoder both use the shared mapper; target binds the interface's annotated
     * methods to HTTP requests against serviceUrl.
     */
    private static <C> C client(Class<C> type, String serviceUrl) {
        return Feign.builder().encoder(new JacksonEncoder(MAPPER)).decoder(new JacksonDecoder(MAPPER))
                .target(type, serviceUrl);
    }
}
