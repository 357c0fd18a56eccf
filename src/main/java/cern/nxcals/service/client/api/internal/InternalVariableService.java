package cern.nxcals.service.client.api.internal;

import cern.nxcals.service.client.api.VariableService;

/**
 * The variable service as the service's own clients use it.
 */
public interface InternalVariableService extends VariableService {
}
