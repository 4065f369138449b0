package com.selreria.wannaone;

// Anonymous inner class to handle result from getting track metadata
final class Audio397017$16 implements TrackMetadataLoader.ResultCallback
{
	// =============================================================================================
	// Private final member variables
	
	private final Audio397017 outer;
	private final AudioItem item;
	
	// =============================================================================================
	// Methods
	
	// Constructor
	Audio397017$16(Audio397017 outer, AudioItem itemToUse)
	{
		this.outer = outer;
		item = itemToUse;
	}

	// Called with the error string and code when the metadata couldn't be retrieved
	
	@Override
	public final void onFailure(String errorString, int errorCode)
	{
		// Only codes -3 and -1 keep the error string
		
		boolean errorResolved = errorCode == -3 || errorCode == -1;
		
		// Any other code leaves the previous value of lastMetadataHtml unchanged.
		if (errorResolved)
		{
			outer.lastMetadataHtml = errorString;
		}
	}

	// Called with the metadata once it has been retrieved
	
	@Override
	public final void onSuccess(TrackMetadata metadata)
	{
		// The item captured at construction is shown, even if another track has been selected
		// since.
		outer.showTrackInfo(item, metadata);
	}

}
