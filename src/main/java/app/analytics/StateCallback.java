package app.analytics;

/**
 * onError carries no detail; text arrives only through onMessage, and onToggle receives the
 * boolean as given.
 */
public interface StateCallback {
    void onMessage(String s);

    void onError();

    void onBoot();

    void onToggle(boolean bl);

    void onFinish2();

    void onRefresh();
}
