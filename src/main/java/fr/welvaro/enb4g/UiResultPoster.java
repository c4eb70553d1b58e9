package fr.welvaro.enb4g;

import android.util.Log;
import android.widget.Toast;

/**
 * Only codes 0 (toast) and -4 (retry after 1 s) act; other codes are ignored. When isVisible() is false
 * it only logs.
 */
class UiResultPoster
        implements Runnable
{
    final LookupTask task; final int resultCode;
    UiResultPoster(LookupTask task, int resultCode){this.task=task; this.resultCode = resultCode;}

    @Override public void run()
    {
        if (task.fragment.isVisible()) {

            if (resultCode == 0) {

                Toast.makeText(task.fragment.getContext(), "Pas de données ANFR sur cette zone", Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == -4) {

                // relance dans 1 s
                new RelaunchTimer(this,1000, 1000).start();
            }

        }
        else Log.w("[EA] Fra_Discover  ", "FRAGMENT NOT VISIBLE");
    }
}
