package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162563$18
        implements Runnable {

				Audio162563$18(Audio162563 workstationcodec, AudioItem audioitem) {
                	audio = workstationcodec;
                	item = audioitem;
            	}

            		@Override
            		public final void run() {
            		    audio.removeDialog(3);
            		    Audio162563.access$5100(audio);
                		Audio162563.access$5300(audio);
            		    audio.trackInfoTitle = item.title;
                		audio.trackInfoArtist = "";
                		audio.trackInfoAlbum = "";
                		audio.trackInfoYear = "";
                		audio.trackInfoShoutcast = "";
                		audio.trackInfoDescription = item.description;
           			    Audio162563.access$4900(audio);
           			    audio.showingTrackInfo = true;
                		audio.showDialog(2);
                	}

                	final Audio162563 audio;
                	final AudioItem item;
}
