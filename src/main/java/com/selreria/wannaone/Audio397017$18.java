package com.selreria.wannaone;

// Anonymous inner class that displays the TrackInfo dialog without
// any loaded track info
final class Audio397017$18 implements Runnable
{
	// =============================================================================================
	// Private final member variables
	
	private final Audio397017 outer;
	private final AudioItem item;
	
	// =============================================================================================
	// Methods
	
	// Constructor
	
	Audio397017$18(Audio397017 outer, AudioItem itemToUse)
	{
		this.outer = outer;
		item = itemToUse;
	}

	@Override
	public final void run()
	{
		// Hide the progress indicator (dialog 3)
		
		outer.removeDialog(3);
		
		// This is the fallback when no track info is available: only the title and description
		// come from the item.
		outer.resetTrackInfoState();
		
		// Stop the progress indicator
		
		outer.stopTrackInfoAnimation();
		
		// Set new track info
		
		outer.trackInfoTitle = item.title;
		
		// Set ID3 tags to empty strings
		
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		// Set Shoutcast info to empty
		
		outer.trackInfoShoutcast = "";
		
		// Set track description

		outer.trackInfoDescription = item.description;
		
		// Bind the track info views
		
		outer.bindTrackInfoViews();
		
		// Show the dialog (dialog 2) with the latest track info
		
		outer.showingTrackInfo = true;
		
		// showingTrackInfo is set before showing so the dialog's state is consistent when it is
		// created.
		outer.showDialog(2);
	}

}
