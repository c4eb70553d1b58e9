package app.analytics;

/**
 * Actions of the Journal sheet: onDelete carries the cell's name, and onUnidentify receives
 * whether the eNB is identified.
 */
public interface StateCallback {
    void onDelete(String name);

    void onIdentify();

    void onAnalyze();

    void onUnidentify(boolean identified);

    void onEditLog();

    void onRefresh();
}
