/*
 * Shows the room's chat in a pull-to-refresh list backed by a MyArrayAdapter. Messages reach the
 * list from the application's queue: a Handler runnable drains it every second, and the
 * application's chat-refresh callback drains it again after reading the <game> element of the
 * fetched document. Pulling past the list's end asks the application for history, and the spinner
 * stops on the next chat refresh. A tap opens the write dialog addressed to the sender; a long
 * press filters the list to that sender and ticks the activity's filter item.
 */
package com.privolin.mafia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Page 0: the room's chat, newest first. Pulling the list at its end loads older messages.
 */
public class MainChat extends MainFragment {

	MyArrayAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private View mainLayout;
	private MyApplication kernel;
	/**
	 * Bound to the thread that creates the fragment, so the queue reader runs there too.
	 */
	private final Handler mHandler = new Handler();

	// Takes the messages that came over the WebSocket
	private final Runnable mQueueReader = new Runnable() {
		@Override
		public void run() {
			showMessages();
			// Re-posts itself, so the poll repeats every second until onDestroyView removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.main_chat, container, false);
		kernel = (MyApplication) getActivity().getApplication();
		mAdapter = new MyArrayAdapter(getActivity(), new ArrayList<ListItemObject>());
		mPullRefreshListView = (PullToRefreshListView) mainLayout.findViewById(R.id.pull_refresh_list);
		// Only the end of the list pulls, because older messages go below the newest-first rows.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				kernel.loadHistory();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListItemObject item = (ListItemObject) parent.getItemAtPosition(position);
				// A tap prefills the dialog with the sender's name and a comma, e.g. "Vera, ";
				// positions that map to no ListItemObject give null and are ignored.
				if (item != null) ((MainActivity) getActivity()).showSendMessageDialog(item.senderName + ", ");
			}
		});
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ListItemObject item = (ListItemObject) parent.getItemAtPosition(position);
				if (item == null) return false;
				((MyArrayAdapter.MyFilter) mAdapter.getFilter()).filter(MyArrayAdapter.FILTER_BY_NICK, item.fromId);
				MainActivity activity = (MainActivity) getActivity();
				// menuFilter is null-checked; when it is null the list is still filtered but no
				// item is ticked.
				if (activity.menuFilter != null) activity.menuFilter.setChecked(true);
				// True consumes the long press, so the tap handler does not fire as well.
				return true;
			}
		});
		kernel.setOnChatCleanedListener(new MyApplication.OnKernelEventListener() {
			@Override
			public void onKernelEvent() {
				mAdapter.clear();
			}
		});
		kernel.setOnChatRefreshListener(new MyApplication.OnChatRefreshListener() {
			@Override
			public void onChatRefresh(Document document, HashMap<String, String> users, HashMap<String, String> avatars, long queryStartTime) {
				readGame(document);
				showMessages();
				// Closes the spinner that a pull started, once the fetched page has been shown;
				// refreshes that no pull started skip this.
				if (mPullRefreshListView.isRefreshing()) mPullRefreshListView.onRefreshComplete();
			}
		});
		// The first poll comes one second after the view exists.
		mHandler.postDelayed(mQueueReader, 1000);
		return mainLayout;
	}

	@Override
	public void onDestroyView() {
		// Stops the poll; without it the runnable would keep touching an adapter and a view that
		// are gone.
		mHandler.removeCallbacks(mQueueReader);
		super.onDestroyView();
	}

	@Override
	public void onActivityMessageReceived(Intent message) {
		// Moves the list down by the height the activity broadcasts; a missing extra gives 0.
		mainLayout.setPadding(0, message.getIntExtra("padding", 0), 0, 0);
	}

	private void showMessages() {
		ArrayList<ListItemObject> messages = kernel.getMessagesQueue();
		// An empty queue returns early, so the list is not re-sorted and redrawn every second for
		// nothing.
		if (messages.isEmpty()) return;
		for (ListItemObject message : messages) {
			mAdapter.addItem(message);
		}
		// Sorting after adding puts queued messages in order with those already shown, whatever
		// order they arrived in.
		mAdapter.sortItems();
		mAdapter.notifyDataSetChanged();
	}

	// <game bad="true"><gamer id="7"/></game>: the player's role and who plays
	private void readGame(Document document) {
		if (document == null) return;
		NodeList games = document.getElementsByTagName("game");
		if (games.getLength() == 0) return;
		Element game = (Element) games.item(0);
		// Only the exact value "true" marks the player as bad; a missing attribute reads as "" and
		// so as false.
		kernel.setBad(game.getAttribute("bad").equals("true"));
		ArrayList<String> inGame = new ArrayList<String>();
		// Searched below the first game element at any depth; a gamer without an id adds "" to the
		// list.
		NodeList gamers = game.getElementsByTagName("gamer");
		for (int i = 0; i < gamers.getLength(); i++) {
			inGame.add(((Element) gamers.item(i)).getAttribute("id"));
		}
		mAdapter.setInGameList(inGame);
	}
}
