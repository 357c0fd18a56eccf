/*
 * Holds either a computed value, the exception that replaced it, or neither. Callers test which
 * case applies before reading. Each constructor fills at most one field, so a non-empty instance
 * carries exactly one of value or exception.
 */
package cern.accsoft.commons.util.value;

public class FailSafeValue<V> {

    /**
     * A single shared empty instance. emptyValue casts it to any type, which cannot mislead
     * callers because both fields stay null.
     */
    private static final FailSafeValue<?> EMPTY_VALUE = new FailSafeValue<Object>();
    private final V value;
    private final Exception exception;

    @SuppressWarnings("unchecked")
    public static <V> FailSafeValue<V> emptyValue() {
        return (FailSafeValue<V>) EMPTY_VALUE;
    }

    private FailSafeValue() {
        value = null;
        exception = null;
    }

    /**
     * Passing a null value gives an instance for which isEmpty returns true.
     */
    public FailSafeValue(V value) {
        this.value = value;
        this.exception = null;
    }

    public FailSafeValue(Exception exception) {
        this.value = null;
        this.exception = exception;
    }

    public boolean isEmpty() {
        return (value == null && exception == null);
    }

    public boolean containsValue() {
        return getValue() != null;
    }

    public boolean containsException() {
        return getException() != null;
    }

    public V getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Prints empty when neither field is set, otherwise the value or else the exception.
        if (value == null && exception == null) {
            return "empty";
        } else {
            if (value != null) {
                return value.toString();
            } else {
                return exception.toString();
            }
        }
    }
}
