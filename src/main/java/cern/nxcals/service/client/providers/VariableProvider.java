/*
 * Implements the variable service by handing each call to the HTTP variable client kept by the
 * provider base class, passing arguments in and results back unchanged. The type parameters bind
 * the base class to Long ids, String values, VariableData entries and the variable client.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.VariableData;
import cern.nxcals.service.client.AbstractProvider;
import cern.nxcals.service.client.api.internal.InternalVariableService;
import cern.nxcals.service.client.providers.feign.VariableClient;

import java.util.List;

import lombok.NonNull;

class VariableProvider extends AbstractProvider<Long, String, VariableData, VariableClient>
        implements InternalVariableService {

    /**
     * Passes the client to the base class constructor; every method below reaches it again through
     * getHttpClient.
     */
    VariableProvider(VariableClient httpClient) {
        super(httpClient);
    }

    @Override
    public VariableData findByVariableName(@NonNull String variableName) {
        return getHttpClient().findByVariableName(variableName);
    }

    @Override
    public VariableData findByVariableNameAndTimeWindow(@NonNull String variableName, long startTime, long endTime) {
        return getHttpClient().findByVariableNameAndTimeWindow(variableName, startTime, endTime);
    }

    @Override
    public List<VariableData> findByNameLike(@NonNull String nameExpression) {
        return getHttpClient().findByNameLike(nameExpression);
    }

    @Override
    public List<VariableData> findByDescriptionLike(@NonNull String descriptionExpression) {
        return getHttpClient().findByDescriptionLike(descriptionExpression);
    }

    /**
     * Returns whatever the server answers with, not the object passed in.
     */
    @Override
    public VariableData registerOrUpdateVariableFor(@NonNull VariableData variableData) {
        return getHttpClient().registerOrUpdateVariableFor(variableData);
    }

    /**
     * Returns null for any id and value, so this provider builds no cache entry from them.
     */
    @Override
    protected VariableData createDataForCache(Long id, String value) {
        return null;
    }
}
