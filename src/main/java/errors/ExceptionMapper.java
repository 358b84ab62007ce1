package errors;

/** Maps the failures of a call to exceptions. */
public final class ExceptionMapper {
}
