// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: there is no YouTube service here.
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	/** Reports at once that the YouTube service is missing. */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// The developer key is ignored here, while the real fragment checks it with the YouTube
		// service.
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
