/*
 * Callback that reports which kind of data a download picker chose and for which operator.
 */
package app.analytics;

/**
 * Choice made in DownloadBottomSheet: downloadType 0 is MLS, 1 NmEa; operatorCode is the PLMN to
 * download, or 99999 for all operators.
 */
public interface DownloadChoiceListener {
    void onChoiceSelected(int downloadType, int operatorCode);
}
