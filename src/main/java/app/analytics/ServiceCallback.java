package app.analytics;

/**
 * Actions of the identification sheet; every implementer must provide all four, even as empty bodies.
 */
public interface ServiceCallback {
    void onValidateHypothesis();

    void onSearchMethods();

    void onShowMap();

    void onUnidentify();
}
