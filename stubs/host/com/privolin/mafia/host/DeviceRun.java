// Stands for a phone starting the app from its launcher: Splash, then MainActivity signs in against
// the game server stand-in and loads; prints what the chat page, the who-where page and the side
// menu show, then sends a message through the write dialog and prints it back from the chat.
// Run: mvn -q test -Dtest=DeviceRun -Dsurefire.failIfNoSpecifiedTests=false
package com.privolin.mafia.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privolin.mafia.MainActivity;
import com.privolin.mafia.MainChat;
import com.privolin.mafia.R;
import com.privolin.mafia.WhoWhere;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeviceRun extends AppHost {

	@Test
	public void startTheApp() throws JSONException {
		addAccount("101");
		MainActivity main = startApp();
		ListView chat = pageList(main, MainChat.class);

		System.out.println("== Chat ==");
		for (View row : rows(chat)) System.out.println(chatLine(row));
		System.out.println("== Who-where ==");
		for (View row : rows(pageList(main, WhoWhere.class))) System.out.println(texts(row));
		System.out.println("== Side menu ==");
		ListView menu = main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			List<String> texts = texts(menu.getAdapter().getView(i, null, menu));
			if (!texts.isEmpty()) System.out.println(texts);
		}

		String text = "Hello from the device run";
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		dialog.findViewById(R.id.send_message).performClick();
		assertTrue("the sent message comes back in the chat", Device.waitFor(() -> {
			for (View row : rows(chat)) if (chatLine(row).endsWith(text)) return true;
			return false;
		}, LOAD_MILLIS));
		System.out.println("== Sent through the write dialog, back in the chat ==");
		System.out.println(chatLine(rows(chat).get(0)));

		List<String> frames = new ArrayList<>();
		for (String frame : server.socketFrames()) frames.add(new JSONObject(frame).getString("type"));
		System.out.println("The server got " + server.requests().size() + " requests and WebSocket frames " + frames);
	}

	private static String chatLine(View row) {
		return ((TextView) row.findViewById(R.id.txtMessageTime)).getText() + " "
				+ ((TextView) row.findViewById(R.id.txtUserName)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.txtMessage)).getText();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
