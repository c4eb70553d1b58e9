package app.analytics;

/**
 * Service lifecycle callbacks; every implementer must provide all four, even as empty bodies.
 */
public interface ServiceCallback {
    void onRefresh();

    void onConnect();

    void onDisconnect();

    void onRelease();
}
