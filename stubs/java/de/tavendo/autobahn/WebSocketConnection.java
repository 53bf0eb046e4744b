// Stand-in for Autobahn's WebSocketConnection: a WebSocket client that hands the protocol to OkHttp's WebSocket.
package de.tavendo.autobahn;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection {
	private static final OkHttpClient CLIENT = new OkHttpClient();

	private WebSocket mSocket;
	private WebSocketHandler mHandler;
	private boolean mConnected;

	/** Opens the connection in the background; the handler hears of it. A pending attempt is dropped. */
	public synchronized void connect(String wsUri, WebSocketHandler handler) throws WebSocketException {
		if (mConnected) throw new WebSocketException("already connected");
		Request request;
		try {
			request = new Request.Builder().url(wsUri).build();
		} catch (IllegalArgumentException e) {
			throw new WebSocketException("invalid WebSocket URI: " + wsUri);
		}
		if (mSocket != null) mSocket.cancel();
		mHandler = handler;
		mSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				WebSocketHandler h;
				synchronized (WebSocketConnection.this) {
					if (webSocket != mSocket) return;
					mConnected = true;
					h = mHandler;
				}
				h.onOpen();
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				WebSocketHandler h;
				synchronized (WebSocketConnection.this) {
					if (webSocket != mSocket) return;
					h = mHandler;
				}
				h.onTextMessage(text);
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				webSocket.close(1000, null);
				closed(webSocket, code, reason);
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				closed(webSocket, code, reason);
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				closed(webSocket, 1006, String.valueOf(t));
			}
		});
	}

	private void closed(WebSocket webSocket, int code, String reason) {
		WebSocketHandler h;
		synchronized (this) {
			if (webSocket != mSocket) return;
			mSocket = null;
			mConnected = false;
			h = mHandler;
		}
		h.onClose(code, reason);
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	/** Sends the text when connected, otherwise drops it. */
	public synchronized void sendTextMessage(String payload) {
		if (mConnected) mSocket.send(payload);
	}

	public void disconnect() {
		WebSocket socket;
		WebSocketHandler h;
		boolean wasConnected;
		synchronized (this) {
			socket = mSocket;
			h = mHandler;
			wasConnected = mConnected;
			mSocket = null;
			mConnected = false;
		}
		if (socket == null) return;
		if (wasConnected) {
			socket.close(1000, null);
			h.onClose(1000, "disconnect");
		} else {
			socket.cancel();
		}
	}
}
