package app.analytics;

/**
 * Actions of the discovery sheet: analyse an eNB, attribute the support to an eNB and cell, or
 * reset the support. The sheet calls onPause before each.
 */
public interface CellListener {
    void onAnalyze(int tableBand, int enb, int unused);

    void onPause();

    void onAttribute(int enb, int cid);

    void onReset();
}
