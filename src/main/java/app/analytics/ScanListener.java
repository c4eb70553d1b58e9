package app.analytics;

/**
 * Actions of the Collection sheet: edit the row, look for a new support near a position, unidentify
 * the eNB and show the support's details.
 */
public interface ScanListener {
    void onEdit();

    void onLocateSupport(double lat, double lon, int anfrId);

    void onUnidentify();

    void onSupportDetails();
}
