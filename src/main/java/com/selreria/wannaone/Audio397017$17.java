package com.selreria.wannaone;

// Anonymous inner class that displays the TrackInfo dialog when finished
// loading the track info
final class Audio397017$17 implements TrackInfoCallback
{
	// =============================================================================================
	// Private final member variables
	
	private final Audio397017 outer;
	private final AudioItem item;
	
	// =============================================================================================
	// Methods
	
	// Constructor
	
	Audio397017$17(Audio397017 outer, AudioItem itemToUse)
	{
		this.outer = outer;
		item = itemToUse;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Have loaded track info
		
		// Hide the progress indicator (dialog 3)
		
		outer.removeDialog(3);
		
		// Reset before assigning, so no field from the previous track survives.
		outer.resetTrackInfoState();
		
		// Set new track info
		
		outer.trackInfoTitle = item.title;
		
		// With no info, the tag fields are set to empty strings rather than null before the views
		// are bound.
		if (info != null)
		{
			// Set ID3 tags
			
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// Set ID3 tags to empty strings
			
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Set Shoutcast info to empty
		
		outer.trackInfoShoutcast = "";
		
		// Set track description

		outer.trackInfoDescription = item.description;
		
		// Bind the track info views
		
		outer.bindTrackInfoViews();
		
		// Show the dialog (dialog 2) with the latest track info
		
		outer.showingTrackInfo = true;
		
		// The animation is stopped only after the views are bound, just before the dialog opens.
		outer.stopTrackInfoAnimation();
		
		outer.showDialog(2);
	}

}
