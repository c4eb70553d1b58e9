/*
 * Runs on the UI thread at the end of a zip download to close the progress dialog, refresh the
 * fragment's file list and toast the outcome.
 */
package fr.welvaro.enb4g;

import android.widget.Toast;

class DownloadResultNotifier implements Runnable {
    final ZipDownloadRunnable downloader;

    DownloadResultNotifier(ZipDownloadRunnable downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        if (downloader.fragment.progressDialog.isShowing()) {
            downloader.fragment.progressDialog.dismiss();
            downloader.fragment.refreshFileStatus();
            // Both flags come from arrays shared with the download thread: a false successFlag
            // means a download error whatever unzipFlag holds, and otherwise the unzip failed.
            if (downloader.successFlag[0] && downloader.unzipFlag[0]) {
                Toast.makeText(downloader.fragment.requireContext(), "T\u00e9l\u00e9chargement termin\u00e9 !", Toast.LENGTH_SHORT).show();
            } else if (!downloader.successFlag[0]) {
                Toast.makeText(downloader.fragment.requireContext(), "Erreur lors du t\u00e9l\u00e9chargement", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(downloader.fragment.requireContext(), "Erreur de d\u00e9compression", Toast.LENGTH_LONG).show();
            }
        }
    }
}
