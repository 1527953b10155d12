package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands loaded metadata to the owner. Error types -3 and -1 store the message in owner.lastError;
 * all others are ignored.
 */
final class Audio163041$16 implements MetadataTask.DownloadListener {

	Audio163041$16(Audio163041 parent, AudioItem item) {
		this.owner = parent; this.item = item; 
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata tm) {
		Audio163041.access$3100(owner, item, tm);
	}
	
	@Override
	public final void onMetadataError(String error, int errorType) {
		switch (errorType) {
			case -3:
			case -1:
				owner.lastError = error;
				break;
				
			default:
				break;
		}
	}
	
	final Audio163041 owner;
	final AudioItem item; 
}
