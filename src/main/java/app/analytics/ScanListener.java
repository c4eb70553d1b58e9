package app.analytics;

/**
 * Callbacks for the scan lifecycle, periodic ticks and position updates. memes is passed through
 * as given.
 */
public interface ScanListener {
    void onTick();

    void onLocation(double lat, double lon, int memes);

    void onScanStart();

    void onScanStop();
}
