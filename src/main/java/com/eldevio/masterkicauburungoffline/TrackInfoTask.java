package com.eldevio.masterkicauburungoffline;

import android.os.AsyncTask;

/**
 * The type of every screen's track info task, so the screen can cancel whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
