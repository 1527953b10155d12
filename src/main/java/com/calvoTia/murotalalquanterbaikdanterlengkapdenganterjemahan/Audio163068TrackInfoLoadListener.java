package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * When the track info is available, call back from here with it.
 */
final class Audio163068TrackInfoLoadListener implements TrackInfoListener {

	/** Instance of the parent activity. */
	private final Audio163068 owner;
	/** The playlist item. */
	final private AudioItem item;

	/**
	 * Constructor takes the Audio163068 owner and the audio item.
	 */
	Audio163068TrackInfoLoadListener(Audio163068 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the owner's track info fields and shows the track info dialog.
	 * @param trackInfo The track info, or null to leave artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown, as in Audio163068ShowTrackInfoTask and
		// Audio163068TrackInfoErrorTask.
		this.owner.removeDialog(3);

		this.owner.trackInfoTask = null;
		this.owner.trackTitle = this.item.title;
		// A null trackInfo gives empty strings, never null, so the display can read these fields
		// without a null check.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		// Set before showDialog, so the flag is already true when the dialog is created.
		this.owner.showingTrackInfo = true;

		this.owner.pendingTrackItem = null;
		this.owner.showDialog(2);
	}
}
