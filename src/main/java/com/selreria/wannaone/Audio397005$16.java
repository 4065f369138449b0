package com.selreria.wannaone;

/**
 * Result callback bound to one item, so the shown info always belongs to the item that asked for
 * it.
 */
final class Audio397005$16 implements StreamInfoTask.ResultCallback {
	final Audio397005			audio;
	final AudioItem					item;

	 Audio397005$16(Audio397005 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onResult(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Only some pages are kept. Others are dropped.
	 */
	@Override public final void onHtml(String html, int selectReason) {
		// only pages selected with reason -3 or -1 are remembered
		if(selectReason==-3||selectReason==-1)
			audio.lastBadHtml=html;
	}
}
