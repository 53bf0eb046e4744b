/*
 * Exercises the message filter of MyArrayAdapter. Each FILTER_ bit keeps one kind of chat message,
 * bits combine as a union, and zero brings back the whole list. Adding an item refuses a repeated
 * id and joins the filtered view only if the item qualifies. The fixture sets the application's
 * uId to "7" by reflection, so "from me" and "for me" have an owner, then fills the adapter with
 * eight messages whose from and to ids cover each case. A data-set observer counts notifications,
 * which is how the filter helper knows the asynchronous result has arrived.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyArrayAdapterTest {
	private MyArrayAdapter adapter;
	/**
	 * Counts onChanged calls. The filter helper resets it before each run and polls it to detect
	 * that the run has finished.
	 */
	private int changes;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// uId is private in MyApplication, so it is set through reflection before the adapter is
		// built.
		Field uId = MyApplication.class.getDeclaredField("uId");
		uId.setAccessible(true);
		uId.set(activity.getApplication(), "7");
		adapter = new MyArrayAdapter(activity, new ArrayList<ListItemObject>());
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes++;
			}
		});
		// id, from, to: from me, private for me, public to me, presenter, messenger, a player
		// in the game, the nick to filter by, and a message public to someone else
		String[][] rows = { { "7", "0" }, { "3", "7" }, { "4", "-7" }, { "2", "0" }, { "5", "0" },
				{ "9", "0" }, { "8", "0" }, { "6", "-8" } };
		// Message ids run from 1 to 8 in the order of rows; for example, row {"4","-7"} becomes
		// message 3. Every add must succeed because no id repeats.
		for (int i = 0; i < rows.length; i++)
			assertTrue(adapter.addItem(item(i + 1, rows[i][0], rows[i][1])));
		// Only player 9 is in the game, so FILTER_GAMERS keeps message 6 alone.
		adapter.setInGameList(new ArrayList<String>(Arrays.asList("9")));
	}

	private static ListItemObject item(long id, String from, String to) {
		ListItemObject item = new ListItemObject();
		item.messageId = id;
		item.fromId = from;
		item.toId = to;
		item.messageText = "m" + id;
		return item;
	}

	// Runs the filter and waits, bounded, until its results are published on the main thread
	private List<Long> filter(int constraint, String data) throws InterruptedException {
		changes = 0;
		MyArrayAdapter.MyFilter f = (MyArrayAdapter.MyFilter) adapter.getFilter();
		if (data == null)
			f.filter(constraint);
		else
			f.filter(constraint, data);
		// Polls up to 500 times with a 10 ms sleep, about five seconds, and idles the main looper
		// each time so published results reach the observer. The loop stops at the first change;
		// on timeout the current contents are returned and the caller's assertion fails.
		for (int i = 0; i < 500 && changes == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ids();
	}

	private List<Long> ids() {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(adapter.getItem(i).messageId);
		return ids;
	}

	@Test
	public void eachFilterBitSelectsItsMessagesAndZeroRestoresAll() throws InterruptedException {
		// The adapter lists the newest id first, so the unfiltered order runs from 8 down to 1.
		List<Long> all = Arrays.asList(8L, 7L, 6L, 5L, 4L, 3L, 2L, 1L);
		// Each case gives the bits, optional nick data and the expected ids. For example,
		// FILTER_BY_NICK with "8" keeps message 7, the only one from id 8, and FROM_ME|PRESENTER
		// gives 4 and 1.
		Object[][] cases = {
				{ MyArrayAdapter.FILTER_FROM_ME, null, Arrays.asList(1L) },
				{ MyArrayAdapter.FILTER_FOR_ME, null, Arrays.asList(3L, 2L) },
				{ MyArrayAdapter.FILTER_PRESENTER, null, Arrays.asList(4L) },
				{ MyArrayAdapter.FILTER_MESSENGER, null, Arrays.asList(5L) },
				{ MyArrayAdapter.FILTER_GAMERS, null, Arrays.asList(6L) },
				{ MyArrayAdapter.FILTER_BY_NICK, "8", Arrays.asList(7L) },
				{ MyArrayAdapter.FILTER_FROM_ME | MyArrayAdapter.FILTER_PRESENTER, null, Arrays.asList(4L, 1L) } };
		for (Object[] c : cases) {
			assertEquals("filter " + c[0], c[2], filter((Integer) c[0], (String) c[1]));
			// After every case, filtering with 0 must restore all eight messages, so no case
			// depends on the one before it.
			assertEquals(all, filter(0, null));
		}
	}

	@Test
	public void repeatedIdIsRefusedAndFilteredListTakesOnlyQualified() throws InterruptedException {
		// Id 3 already exists, so the add is refused and the count stays at 8.
		assertFalse(adapter.addItem(item(3, "4", "-7")));
		assertEquals(8, adapter.getCount());

		filter(MyArrayAdapter.FILTER_PRESENTER, null);
		// While the presenter filter is active, id 9 from presenter "2" joins the visible list at
		// the top, while id 10 from "3" is kept but hidden.
		assertTrue(adapter.addItem(item(9, "2", "0")));
		assertTrue(adapter.addItem(item(10, "3", "0")));
		assertEquals(Arrays.asList(9L, 4L), ids());
		// Clearing the filter shows both new messages as well: 8 + 2 = 10.
		assertEquals(10, filter(0, null).size());
	}
}
