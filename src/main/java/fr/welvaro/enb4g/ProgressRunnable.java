/*
 * Carries one running byte total from the download thread to the UI thread, where it sets the
 * dialog's progress in units of 1000 bytes, matching setMax.
 */
package fr.welvaro.enb4g;

class ProgressRunnable implements Runnable {
    final long bytesRead;
    final ZipDownloadRunnable downloader;

    ProgressRunnable(ZipDownloadRunnable downloader,long bytesRead) {
        this.downloader = downloader;
        this.bytesRead = bytesRead;
    }

    @Override
    public void run() {
        downloader.fragment.progressDialog.setProgress((int)(bytesRead /1000));
    }
}
