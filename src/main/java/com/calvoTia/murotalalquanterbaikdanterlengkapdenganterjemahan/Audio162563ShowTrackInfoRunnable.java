/*
 * Shows dialog 2 for one item without fetched track info. Title and description come from the
 * item, and artist, album, year and shoutcast are emptied, the same result as
 * Audio162563TrackInfoListener with null info.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162563ShowTrackInfoRunnable
        implements Runnable {

				Audio162563ShowTrackInfoRunnable(Audio162563 screen, AudioItem trackItem) {
                	audio = screen;
                	item = trackItem;
            	}

            		@Override
            		public final void run() {
            		    audio.removeDialog(3);
            		    audio.trackInfoTask = null;
                		// pendingTrackItem is cleared here before the fields are filled, unlike
                		// the listener, which clears it after setting showingTrackInfo.
                		audio.pendingTrackItem = null;
            		    audio.trackInfoTitle = item.title;
                		audio.trackInfoArtist = "";
                		audio.trackInfoAlbum = "";
                		audio.trackInfoYear = "";
                		audio.trackInfoShoutcast = "";
                		audio.trackInfoDescription = item.description;
           			    audio.trackInfoScrollY = 0;
           			    audio.showingTrackInfo = true;
                		audio.showDialog(2);
                	}

                	final Audio162563 audio;
                	final AudioItem item;
}
