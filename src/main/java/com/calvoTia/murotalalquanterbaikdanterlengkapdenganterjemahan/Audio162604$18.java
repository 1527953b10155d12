package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the same fields as Audio162604$17 with no track info, but calls access$5300 before setting
 * them.
 */
final class Audio162604$18 implements Runnable {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604$18(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Audio162604.access$5100(this.owner);
		Audio162604.access$5300(this.owner);

		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio162604.access$4900(this.owner);

		this.owner.playerOpening = true;
		this.owner.showDialog(2);
	}
}
