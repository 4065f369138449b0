package com.selreria.wannaone;

final class LoadResultCallback implements TrackMetadataFetcher.ResultCallback {

	final Audio361285 owner;

	final AudioItem item;

	LoadResultCallback(Audio361285 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	
	@Override
	public final void onWebsiteResult(String html, int websiteResultCode) {
		// Only result codes -3 and -1 keep the HTML. Other codes leave lastBadHtml as it was.
		if (websiteResultCode == -3 || websiteResultCode == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
