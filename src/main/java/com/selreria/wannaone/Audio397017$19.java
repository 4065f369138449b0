package com.selreria.wannaone;

import android.widget.Toast;

// Anonymous inner class that handles the case when the track info can't be retrieved
final class Audio397017$19 implements Runnable
{
	// =============================================================================================
	// Private final member variables
	
	private final Audio397017 outer;
	
	// =============================================================================================
	// Methods
	
	Audio397017$19(Audio397017 outer)
	{
		// outer also serves as the Context for the Toast.
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Hide the progress indicator (dialog 3)
		
		outer.removeDialog(3);
		
		// A long toast is shown in place of dialog 2, which is not opened in this case.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		
		toast.show();
	}

}
