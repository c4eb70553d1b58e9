/*
 * Runnable that loads the ANFR cells for a DiscoverFragment, clears its refreshPending flag, then
 * hands the result code to the UI thread through a UiResultPoster.
 */
package fr.welvaro.enb4g;

class LookupTask implements Runnable {

    final DiscoverFragment fragment;
    final double lat;
    final double lon;

    LookupTask(DiscoverFragment fragment, double lat, double lon) {

        this.fragment = fragment;
        this.lat = lat;
        this.lon = lon;
    }

    @Override public void run() {

        // 0 : pas de données ANFR, -4 : relance dans 1 s
        int returnedCode = fragment.loadAnfrCells(fragment.lastCenterLat, fragment.lastCenterLon);

        fragment.refreshPending=false;

        // requireActivity() throws if the fragment is no longer attached.
        fragment.requireActivity().runOnUiThread(new UiResultPoster(this, returnedCode));
    }
}
