// Stand-in for Autobahn's WebSocketHandler: the callbacks of a WebSocketConnection (called on OkHttp's thread).
package de.tavendo.autobahn;

public class WebSocketHandler {
	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	/** code: the close code the server sent, 1000 after disconnect(), 1006 when the connection failed or was lost. */
	public void onClose(int code, String reason) {
	}
}
