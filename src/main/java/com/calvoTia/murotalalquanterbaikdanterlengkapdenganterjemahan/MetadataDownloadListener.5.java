package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata download results to the activity for the given item.
 */
final class MetadataDownloadListener implements MetadataTask.DownloadListener {

    private final Audio162626 owner;

    private final AudioItem item;

    MetadataDownloadListener(Audio162626 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata metadata) {
        this.owner.showTrackMetadata(this.item, metadata);
    }

    @Override
    public final void onFailure(String html, int error) {
        // only these error codes keep the returned page
        switch (error) {
            case -3:
            case -1:
                this.owner.lastHtml = html;
                break;
            // Other error codes leave lastHtml holding whatever an earlier failure stored.
            default:
                break;
        }
    }
}
