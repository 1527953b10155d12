package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.AsyncTask;

/**
 * A background task of the track-info dialog: a stream's status (MetadataFetchTask) or a file's
 * tags (AssetMetadataTask, RemoteMetadataTask). A screen keeps the running one and cancels it when
 * the dialog goes away; a cancelled task reports nothing to its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
