/*
 * Posted to the UI thread by ZipDownloadRunnable once the zip is saved, it retitles the shared
 * progress dialog and makes it indeterminate while unzipping runs.
 */
package fr.welvaro.enb4g;

class DecompressionStarter implements Runnable {
    final ZipDownloadRunnable downloader;

    DecompressionStarter(ZipDownloadRunnable downloader) {
        this.downloader = downloader;
    }
    @Override
    public void run(){
        downloader.fragment.progressDialog.setTitle("D\u00e9compression...");
        downloader.fragment.progressDialog.setIndeterminate(true);
    }
}
