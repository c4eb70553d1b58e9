package app.analytics;

/**
 * Receives serving-cell updates and signal readings as plain ints, plus pause and reset events.
 */
public interface CellListener {
    void onCellUpdate(int pci, int channel, int signal);

    void onPause();

    void onSignal(int pci, int signal);

    void onReset();
}
