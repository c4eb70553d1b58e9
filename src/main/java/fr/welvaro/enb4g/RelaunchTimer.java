/*
 * One-shot CountDownTimer used for the retry: its ticks do nothing, and when it finishes it asks
 * the lookup's fragment to refresh map data at the task's stored coordinates.
 */
package fr.welvaro.enb4g;

import android.os.CountDownTimer;
import android.util.Log;

class RelaunchTimer
        extends CountDownTimer
{
    final UiResultPoster poster;

    RelaunchTimer(UiResultPoster task, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        poster=task;
    }

    public void onTick(long millisUntilFinished)    {    }

    public void onFinish()
    {
        Log.w("[EA] Fra_Discover  ", "Relaunch");
        // Retries with the lat/lon the LookupTask was built with.
        LookupTask task=poster.task;
        task.fragment.refreshMapData(task.lat, task.lon);
    }
}
