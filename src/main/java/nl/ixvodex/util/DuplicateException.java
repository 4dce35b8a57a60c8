package nl.ixvodex.util;

@SuppressWarnings("serial")
public final class DuplicateException extends IllegalArgumentException {

    private final Object key;
    private final Object existingValue;
    private final Object newValue;

    /**
     * Any argument may be null; getMessage chooses its wording by whether key is null.
     */
    public DuplicateException(final Object key, final Object existingValue, final Object newValue) {
        super();
        this.key = key;
        this.existingValue = existingValue;
        this.newValue = newValue;
    }

    public Object getKey() {
        return key;
    }

    // this method does a cast. it will throw an exception if T is incorrect. we want this.
    // make sure you call it with the type you expect so any exception actually shows a problem.
    @SuppressWarnings({"unchecked"})
    public <T> T getExistingValue() {
        return (T) existingValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String getMessage() {
        // Without a key, the message names only the existing value.
        if (key != null)
            return "Value for key " + key
                    + " already exists. Existing value " + existingValue
                    + " new value " + newValue;
        else
            return "Duplicate value " + existingValue;
    }
}
