package feature;

/** A feature that an API call needs. */
public final class Feature {
}
