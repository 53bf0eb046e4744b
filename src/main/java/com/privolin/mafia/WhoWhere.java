/*
 * Lists the rooms whose module starts with "mafia", with their users, and refreshes on a pull or
 * every minute while the app reports it is ready. `listItems` holds one display row per room and
 * `userList` holds that room's users at the same index; refresh() clears and rebuilds both
 * together. Tapping a row switches to that room and shows the first pager page. A long press lists
 * the room's users, and choosing one opens UserInfo with the room id and user id.
 */
package com.privolin.mafia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WhoWhere extends MainFragment {

	private PullToRefreshListView mPullRefreshListView;
	private View mainLayout;
	protected Timer timer;
	private SimpleAdapter simpleAdapter;
	/**
	 * One row per kept room, with keys "room", "id", "users_list" and "alert"; the index matches
	 * `userList`.
	 */
	private ArrayList<HashMap<String, String>> listItems;
	/**
	 * Per room, the users as maps of "id" and "nick", in the same order as `listItems`.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> userList;
	private MyApplication kernel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.who_where, container, false);
		kernel = (MyApplication) (getActivity().getApplication());
		// Applies the current theme's background_default attribute as this layout's background.
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.background_default });
		mainLayout.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		listItems = new ArrayList<HashMap<String, String>>();
		userList = new ArrayList<ArrayList<HashMap<String, String>>>();
		simpleAdapter = new SimpleAdapter(getActivity(), listItems, R.layout.who_where_item,
				new String[] { "room", "users_list", "alert" }, new int[] { R.id.room, R.id.users_list, R.id.alert });
		simpleAdapter.setViewBinder(new MyViewBinder());
		mPullRefreshListView = (PullToRefreshListView) mainLayout.findViewById(R.id.pull_refresh_list);
		// The empty view is added to the activity's content so it appears over the list when there
		// are no rows.
		View emptyView = inflater.inflate(R.layout.main_empty, null);
		getActivity().addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPullRefreshListView.setEmptyView(emptyView);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});
		mPullRefreshListView.setAdapter(simpleAdapter);
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					// id is the adapter row id, which SimpleAdapter sets to the row index. This
					// skips the pull-to-refresh header that shifts the click position.
					HashMap<String, String> tmp = listItems.get((int) id);
					// The room is changed only if it differs from the current one, but the pager
					// jumps to page 0 either way.
					if (!tmp.get("id").equals(kernel.getRoomId())) {
						kernel.changeRoom(tmp.get("id"));
					}
					activity.viewPager.setCurrentItem(0);
				}
			}
		});
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					// This listener is on the inner ListView, whose positions include the
					// pull-to-refresh header at 0, so pos - 1 is the room index. For example, pos
					// 1 is the first room, and pos equal to userList.size() is the last.
					if (pos <= userList.size()) {
						final ArrayList<HashMap<String, String>> usersInRoom = userList.get(pos - 1);
						if (usersInRoom.size() > 0) {
							String[] users = new String[usersInRoom.size()];
							for (int i = 0; i < usersInRoom.size(); i++) {
								users[i] = usersInRoom.get(i).get("nick");
							}
							final String roomId = listItems.get((int) id).get("id");
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setItems(users, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only indexes inside the captured room list open a user.
									if (which < usersInRoom.size()) {
										HashMap<String, String> tmp = usersInRoom.get(which);
										MainActivity activity = (MainActivity) getActivity();
										if (activity != null) {
											Intent intent = new Intent(activity, UserInfo.class);
											intent.putExtra("room", roomId);
											intent.putExtra("uid", tmp.get("id"));
											startActivity(intent);
										}
									}
								}
							});
							alert.show();
						}
					}
				}
				return true;
			}
		});
		// Ready and stop events drive polling. Each start creates a new Timer that refreshes at
		// once and then every 60 seconds, and stop cancels it.
		kernel.addOnReadyListener(new MyApplication.StateListener() {
			@Override
			public void onStop() {
				Log.d("Mafia", "WhoWhere stop");
				if (timer != null) {
					timer.cancel();
				}
			}
			@Override
			public void onStart() {
				Log.d("Mafia", "WhoWhere start");
				timer = new Timer();
				timer.schedule(new TimerRefresh(), 0, 60 * 1000);
			}
		});
		return mainLayout;
	}
	
	@Override
	public void onActivityMessageReceived(Intent message) {
		// Sets the top padding from the message's "padding" extra, defaulting to 0.
		mainLayout.setPadding(0, message.getIntExtra("padding", 0), 0, 0);
	}

	void refresh() {
		kernel.requestGet(getActivity(), false, "http://wap.chatgame.example/whowhere.php?section=2", new DataLoader.OnFinishListener() {
			@Override
			public void onFinish(int result, Document data) {
				try {
					// Both lists are cleared before parsing. If parsing fails partway, the rooms
					// read before the failure stay and the rest disappear.
					listItems.clear();
					userList.clear();
					NodeList roomsList = data.getElementsByTagName("rooms").item(0).getChildNodes();
					NodeList usersList;
					for (int i = 0; i < roomsList.getLength(); i++) {
						StringBuffer users = new StringBuffer();
						Node roomNode = roomsList.item(i);
						// Rooms whose module does not start with "mafia" add nothing to either
						// list, so the two lists stay aligned.
						if (roomNode.getAttributes().getNamedItem("module").getNodeValue().startsWith("mafia")) {
							int length = 0;
							ArrayList<HashMap<String, String>> usersInRoom = new ArrayList<HashMap<String, String>>();
							if (roomNode.hasChildNodes()) {
								usersList = roomNode.getChildNodes();
								// length counts every child node, including ones skipped below. It
								// is used for the "(n)" count and to decide where commas go: a
								// comma follows each user except one at the last child index.
								length = usersList.getLength();
								for (int j = 0; j < length; j++) {
									Node userNode = usersList.item(j);
									if (userNode != null && userNode.hasChildNodes()) {
										// Styles are chosen in this order: a friend is shown bold,
										// the current user red, a bookmarked user blue, and anyone
										// else plain.
										if (userNode.getAttributes().getNamedItem("friend").getNodeValue().equals("true")) {
											users.append("<b>" + userNode.getFirstChild().getNodeValue() + "</b>");
										} else if (userNode.getAttributes().getNamedItem("id").getNodeValue()
												.equals(kernel.getUid())) {
											users.append("<font color=\"red\">" + userNode.getFirstChild().getNodeValue()
													+ "</font>");
										} else if (userNode.getAttributes().getNamedItem("bookmark").getNodeValue()
												.equals("true")) {
											users.append("<font color=\"blue\">" + userNode.getFirstChild().getNodeValue()
													+ "</font>");
										} else {
											users.append(userNode.getFirstChild().getNodeValue());
										}
										if (j < length - 1) {
											users.append(", ");
										}
										HashMap<String, String> tmp = new HashMap<String, String>();
										tmp.put("id", userNode.getAttributes().getNamedItem("id").getNodeValue());
										tmp.put("nick", userNode.getFirstChild().getNodeValue());
										usersInRoom.add(tmp);
									}
								}
							}
							userList.add(usersInRoom);
							HashMap<String, String> tmp = new HashMap<String, String>();
							String room = roomNode.getAttributes().getNamedItem("name").getNodeValue();
							// For example, a room named "Hall" with 3 children shows as "Hall
							// (3)"; with no children it gets no count.
							if (length > 0) {
								room += " (" + length + ")";
							}
							// A "reg" value of "true" wraps the whole label, count included, in
							// red.
							if (roomNode.getAttributes().getNamedItem("reg").getNodeValue().equals("true")) {
								room = "<font color=\"red\">" + room + "</font>";
							}
							tmp.put("room", room);
							tmp.put("id", roomNode.getAttributes().getNamedItem("id").getNodeValue());
							tmp.put("users_list", users.toString());
							tmp.put("alert", roomNode.getAttributes().getNamedItem("alert").getNodeValue());
							listItems.add(tmp);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// This runs whether or not parsing succeeded, so the list learns of the cleared
				// rows and the pull-to-refresh indicator always stops.
				simpleAdapter.notifyDataSetChanged();
				if (mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Renders the room and user cells as HTML and shows the alert view only for "true"; any other
	 * view returns false, so SimpleAdapter binds it the default way.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean result = false;
			switch (view.getId()) {
			case R.id.room:
			case R.id.users_list:
				((TextView) view).setText(Html.fromHtml((String) data));
				result = true;
				break;
			case R.id.alert:
				view.setVisibility((data.equals("true")) ? View.VISIBLE : View.GONE);
				result = true;
				break;
			}
			return result;
		}
	}
	
	/**
	 * Timer task that reloads the room list on each tick.
	 */
	class TimerRefresh extends TimerTask {
		@Override
		public void run() {
			refresh();
		}
	}
}
