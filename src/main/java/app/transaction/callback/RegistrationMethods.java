package app.transaction.callback;

import feature.Feature;

/** A registration: its target, the features it needs, and whether missing ones auto-resolve. */
public final class RegistrationMethods {
    public final Object target;
    public final Feature[] features;
    public final boolean autoResolveMissingFeatures;

    public RegistrationMethods(Object target, Feature[] features, boolean autoResolveMissingFeatures) {
        this.target = target;
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }
}
