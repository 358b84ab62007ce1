package api;

import com.google.android.gms.common.api.Status;

/** A status failure that the user can resolve through the status's resolution. */
public class ResolvableStatusException extends StatusException {
    public ResolvableStatusException(Status status) {
        super(status);
    }
}
