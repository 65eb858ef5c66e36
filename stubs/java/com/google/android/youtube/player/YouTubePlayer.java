// Stand-in for the YouTube Android Player API's YouTubePlayer.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	/**
	 * The real PlayerStyle also has DEFAULT and CHROMELESS.
	 */
	enum PlayerStyle { MINIMAL }

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void setFullscreen(boolean fullscreen);

	void setShowFullscreenButton(boolean show);

	void setPlayerStyle(PlayerStyle style);

	void loadVideo(String videoId);

	void play();
}
