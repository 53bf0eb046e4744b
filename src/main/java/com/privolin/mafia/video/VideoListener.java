/*
 * Callback that carries the new true-or-false state of video availability.
 */
package com.privolin.mafia.video;

public interface VideoListener {
	void onAvailabilityChanged(boolean available);
}
