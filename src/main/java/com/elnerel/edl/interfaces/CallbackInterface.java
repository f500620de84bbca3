/*
 * Callbacks for episode selection and for media playback starting and stopping.
 */
package com.elnerel.edl.interfaces;

public interface CallbackInterface {
	public void onEpisodeSelected(String episodeID);
	public void onMediaPlaying(int type);
	public void onMediaStoped(boolean userPlayedFurther);
}
