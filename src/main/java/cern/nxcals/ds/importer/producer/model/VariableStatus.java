/*
 * Registration state of a variable: new, entity registered, or variable registered.
 */
package cern.nxcals.ds.importer.producer.model;

public enum VariableStatus {
    NEW,
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
