/*
 * Checks how Video combines the Network objects it builds itself from a class. The listener hears
 * only changes in whether any network is available, and show goes to the first available network
 * in the order they were added. TestNetwork records each instance and each show in static lists,
 * which the tests use to reach the networks Video created.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.privolin.mafia.video.Network;
import com.privolin.mafia.video.Video;
import com.privolin.mafia.video.VideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class VideoTest {
	static final List<TestNetwork> created = new ArrayList<TestNetwork>();
	static final List<String> shown = new ArrayList<String>();

	public static class TestNetwork extends Network {
		final String name;
		boolean available;

		public TestNetwork(Context context, String userId) {
			super(context, userId);
			// Names follow creation order, n0 to n2, matching the order of the addNetwork calls in
			// setUp.
			name = "n" + created.size();
			created.add(this);
		}

		void setAvailable(boolean a) {
			available = a;
			// Passes the change to the listener that Video set on this network, which is how Video
			// learns of it.
			getListener().onAvailabilityChanged(a);
		}

		@Override
		public boolean isAvailable() {
			return available;
		}

		@Override
		public void show() {
			shown.add(name);
		}
	}

	private Video video;
	private final List<Boolean> events = new ArrayList<Boolean>();

	@Before
	public void setUp() {
		created.clear();
		shown.clear();
		video = new Video(null);
		video.setListener(new VideoListener() {
			@Override
			public void onAvailabilityChanged(boolean success) {
				events.add(success);
			}
		});
		for (int i = 0; i < 3; i++)
			video.addNetwork(TestNetwork.class, "7");
	}

	@Test
	public void listenerFiresOnlyWhenCombinedStateFlips() {
		created.get(0).setAvailable(true);
		created.get(1).setAvailable(true);
		// n1 is still available, so n0 going off adds no event. The combined state turns false
		// only when n1 goes off too, and n2's false, already off, adds nothing.
		created.get(0).setAvailable(false);
		assertEquals(Arrays.asList(true), events);
		created.get(1).setAvailable(false);
		created.get(2).setAvailable(false);
		assertEquals(Arrays.asList(true, false), events);
	}

	@Test
	public void showUsesFirstAvailableNetwork() {
		video.show();
		assertEquals(0, shown.size());
		created.get(1).setAvailable(true);
		created.get(2).setAvailable(true);
		video.show();
		assertEquals(Arrays.asList("n1"), shown);
	}
}
