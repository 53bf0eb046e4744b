/*
 * Keeps one app-wide chat session alive for all screens. start finds the saved account, gets an
 * auth token from AccountManager in the background and, once the token is non-empty,
 * startAuthenticated polls the chat server over HTTP on a timer and can also keep a WebSocket
 * open. Parsed messages collect in a shared queue that screens drain with getMessagesQueue. Every
 * HTTP call goes through request, which checks the auth code in each XML reply and retries once
 * with a fresh token before calling stop. Crash reports are collected by ACRA and posted as a form
 * by the nested sender.
 */
package com.privolin.mafia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ACRA asks the user in a dialog and then sends through MyReportSenderFactory; the logcat
 * arguments take the last 1000 lines with timestamps, keep the Mafia, System.err and
 * AndroidRuntime tags and silence every other tag, and preference keys matching Password are left
 * out of reports.
 */
@ReportsCrashes(
		formUri = "http://wap.chatsite.example/utils/app-email-report.php",
		mode = ReportingInteractionMode.DIALOG,
		reportSenderFactoryClasses = {MyApplication.MyReportSenderFactory.class},
		resDialogText = R.string.acra_crash_dialog_text,
		resDialogCommentPrompt = R.string.acra_crash_dialog_comment_prompt,
		resDialogOkToast = R.string.acra_crash_dialog_ok_toast,
		resToastText = R.string.acra_crash_toast_text,
		logcatArguments = {"-t", "1000", "-v", "time", "Mafia:V", "System.err:V", "AndroidRuntime:V", "*:S" },
		excludeMatchingSharedPreferencesKeys = { "Password" }
		)
public class MyApplication extends Application {
	// Static so that code without an Application reference can reach a context; it stays null
	// until onCreate runs.
	private static Context mContext;
	
	private ArrayList<StateListener> mStateListeners;
	private AccountManager mAccountManager;
	private WebSocketConnection mConnection;
	// chatTimer drives HTTP polling and webSocketTimer reconnects or pings the socket; both are
	// created in startAuthenticated and cancelled in stop.
	private Timer chatTimer, webSocketTimer;
	private SharedPreferences prefs;
	// Holds integer preference values read through getPrefsInt until clearPrefsCache empties it.
	private HashMap<String, Object> prefsCache;
	private Context mActivityContext;
	private Account account;
	// isNowRevalidating lets only one token refresh started by request run at a time.
	private boolean authenticated = false, isNowRevalidating;
	private boolean useWebSockets;
	// When true, start throws away the cached token and fetches a new one; doNotRevalidateToken
	// makes only the next start reuse the cached token.
	private boolean revalidateToken = true;
	private boolean isGcmSent;
	private boolean isRoleBad;
	private String mGcmRegId, SID;
	private String uId;
	private String roomId;
	// Highest message id seen in the current room, sent as startId so each poll asks only for
	// newer messages.
	private long lastMessageId;
    // Lowest message id seen, sent as endId by loadHistory; Long.MAX_VALUE means no message has
    // been seen yet.
    private long firstMessageId;
    // Messages waiting for the UI: parseMessages and the socket handler append to it, and
    // getMessagesQueue drains it.
    private ArrayList<ListItemObject> messagesQueue;
    private OnChatRefreshListener mOnChatRefreshListener;
    private OnKernelEventListener mOnChatCleanedListener, mOnAuthenticationNeededListener;
    // Lets the first setNotAuthenticated call fire the authentication-needed listener even though
    // authenticated is already false.
    private boolean firstRun = false;
    
    public static Context getContext() {
        return mContext;
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
        
        mContext = this.getApplicationContext();
        
        // Session fields start empty here; uId is filled in startAuthenticated.
        uId = "";
        // Room used until changeRoom is called.
        roomId = "43";
        lastMessageId = 0;
        isGcmSent = false;
        isNowRevalidating = false;
        
        prefsCache = new HashMap<>();
    	// Reads the static context assigned just above, so this must come after that assignment.
    	prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mAccountManager = AccountManager.get(MyApplication.getContext());
        mStateListeners = new ArrayList<>();
        
        firstRun = true;
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        
        // MultiDex must be installed here, before classes from the extra dex files are loaded, and
        // ACRA is set up this early so that crashes in onCreate are reported too.
        MultiDex.install(this);
        
        ACRA.init(this);
    }
    
    // Context handed to DataLoader by refreshChat and sendGcmRegId; screens set it before those
    // calls.
    public void setActivityContext(Context context) {
    	mActivityContext = context;
    }
    
    // ACRA creates this factory from the class named in the annotation, so it has to stay a public
    // static nested class.
    public static class MyReportSenderFactory implements ReportSenderFactory {
    	@Override
    	@NonNull
    	public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
    		return new MyReportSender();
    	}
    }
    
    // Turns a crash report into one text block and posts it as a form field; any failure is
    // rethrown as ReportSenderException, so ACRA counts the report as not sent.
    public static class MyReportSender implements ReportSender {
    	@Override
		public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
			try {
    			StringBuilder buffer = new StringBuilder();
    			
    			// Each field becomes a block framed by dashes; for example a key STACK_TRACE with
    			// value x gives "------\nSTACK_TRACE:\nx\n------\n\n".
    			for (Map.Entry<ReportField, String> entry : errorContent.entrySet()) {
    				buffer.append("------\n");
    				buffer.append(entry.getKey().toString());
    				buffer.append(":\n");
    				buffer.append(entry.getValue());
    				buffer.append("\n------\n\n");
    			}
    			
    			OkHttpClient client = new OkHttpClient();
    			Request.Builder requestBuilder = new Request.Builder();
    			requestBuilder.url("http://wap.chatsite.example/utils/app-email-report.php");
    			
    			FormBody.Builder formBodyBuilder = new FormBody.Builder();
                formBodyBuilder.add("aid", "0");
                formBodyBuilder.add("text", buffer.toString());
                formBodyBuilder.add("setMarkupType", "xml");
                requestBuilder.post(formBodyBuilder.build());
                
                Request requestPost = requestBuilder.build();
                // execute is a blocking call; close releases the response, which is not read.
                client.newCall(requestPost).execute().close();
    		} catch (Exception e) {
    			throw new ReportSenderException("The report was not sent", e);
    		}
    	}
    }
    
    // Brings the session up: it resolves the account, then fetches a token whose callback either
    // starts the authenticated session or reports that login is needed.
    public void start() {
    	Log.d("Mafia", "Kernel start");
    	
    	// Only the account whose name matches the one setAuthenticated saved is used; with no
    	// saved name or no match, the session stays unauthenticated.
    	if (account==null) {
    		String savedAccount = prefs.getString("Account", "");
    		Account[] availableAccounts = mAccountManager.getAccountsByType("com.privolin");
    		for (Account availableAccount : availableAccounts) {
    			if (availableAccount.name.equals(savedAccount)) {
    				account = availableAccount;
    				break;
    			}
    		}
    		if (account==null) {
    			Log.d("Mafia", "setNotAuthenticated1");
        		setNotAuthenticated();
        		return;
    		}
    	}
    	
    	OnKernelEventListener onGetTokenListener = new OnKernelEventListener() {
			@Override
			public void onKernelEvent() {
				// getToken leaves SID empty when the token request fails, so an empty SID here
				// means authentication failed.
				if (TextUtils.isEmpty(SID)) {
        			Log.d("Mafia", "setNotAuthenticated2");
					setNotAuthenticated();
	            }
	            else {
	                authenticated = true;
	                startAuthenticated();
	            }
			}
    	};
    	
    	// revalidateToken fetches the cached token, invalidates it and fetches again, so the
    	// server gets a fresh token; the other branch reuses the cached one once and then turns
    	// revalidation back on.
    	if (revalidateToken) {
    		Log.d("Mafia", "Revalidate token");
    		revalidateToken(onGetTokenListener);
    	}
    	else {
    		Log.d("Mafia", "Retrieve token");
    		getToken(onGetTokenListener);
    		revalidateToken = true;
    	}
    }
    
    // Runs after a token is obtained; it resets the per-session message state, loads the chat and
    // starts the timers.
    private void startAuthenticated() {
    	Log.d("Mafia", "Token received");
    	
        // Must be true before reloadChat, because requestGet drops every request while
        // unauthenticated.
        authenticated = true;
        
        uId = account.name;
        lastMessageId = 0;
        firstMessageId = Long.MAX_VALUE;
        // A new queue per session, so messages from an earlier session are never delivered.
        messagesQueue = new ArrayList<ListItemObject>();
        
        // Adds the user id and login to later crash reports.
        ACRA.getErrorReporter().putCustomData("UID", uId);
        ACRA.getErrorReporter().putCustomData("Login", getUserNick());
        
        reloadChat();
        
    	// The period is stored as a string in seconds; the default 60 gives a 60000 ms poll, and 0
    	// or less turns polling off.
    	final long refreshPeriod = Long.valueOf(prefs.getString("RefreshPeriod2", "60")); 
        if (refreshPeriod>0) {
        	final long refreshPeriodMillis = refreshPeriod * 1000;
        	
            chatTimer = new Timer();
            chatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
                    if (isAuthenticated()) {
                        // A null URL makes refreshChat build an incremental poll from
                        // lastMessageId.
                        refreshChat(false, null);
                    }
				}
			}, refreshPeriodMillis, refreshPeriodMillis);
        }
        
    	useWebSockets = prefs.getBoolean("UseWebSockets", true);
    	// WebSockets are never used below Froyo, whatever the preference says.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) useWebSockets = false;
    	
    	if (useWebSockets) {
    		mConnection = new WebSocketConnection();
    	}

        if (useWebSockets) {
        	// Reconnects when the socket is down, otherwise keeps it alive with a ping
        	webSocketTimer = new Timer();
        	// Runs first after 100 ms and then every 55 s: if the socket is closed it reconnects,
        	// otherwise it sends a ping.
        	webSocketTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("Mafia", "WS Timer");
					if (!mConnection.isConnected()) {
						try {
							mConnection.connect("wss://chatsite.example:8047/mafia", new WebSocketHandler() {
							@Override
							public void onOpen() {
								// The socket authenticates with the user id, the account password
								// from AccountManager, the room, the user agent and SID; nothing
								// is sent if the session has been stopped meanwhile.
								if (authenticated) {
									Log.d("Mafia", "Socket connected.");
									Log.d("Mafia", "Socket room: " + roomId);
					
									try {
										JSONObject json = new JSONObject();
										json.put("type", "auth");
										json.put("uid", uId);
										json.put("password", mAccountManager.getPassword(account));
										json.put("room", roomId);
										json.put("user-agent", DataLoader.getUserAgent());
										json.put("sid", SID);
										
										mConnection.sendTextMessage(json.toString());
									} catch (NullPointerException | JSONException e) {
										e.printStackTrace();
									}
								}
							}
							
							@Override
							public void onTextMessage(String payload) {
								// Handles three message types: message, kept only when its room
								// equals the current room; reload, which triggers an incremental
								// HTTP poll; and system, which is only logged.
								try {
									JSONObject json = new JSONObject(payload);
									if (json.getString("type").equals("message")) {
										if (json.getString("room").equals(roomId)) {
											ListItemObject messageObject = new ListItemObject();
											messageObject.fromId = json.getString("from");
											// Only a positive to marks a message as private, while
											// the name prefix below is added for any nonzero to;
											// for example to=5 with tonick N gives the text prefix
											// "[B]N[/B], ".
											messageObject.isPrivate = json.getLong("to")>0;
											messageObject.messageId = json.getLong("id");
											// The server sends times in seconds; ListItemObject
											// stores milliseconds.
											messageObject.messageTime = json.getLong("time") * 1000;
											messageObject.senderName = json.has("fromnick") ? json.getString("fromnick") : "undefined";
											messageObject.senderPhoto = null;
											if (json.has("fromavtr")) {
												String tmp = json.getString("fromavtr");
												if (tmp!=null && tmp.length()>0) {
													messageObject.senderPhoto = tmp;
												}
											}
											messageObject.toId = json.getString("to");
											String messagePrefix = "";
											if (json.getLong("to")!=0 && json.has("tonick")) {
												String tmp = json.getString("tonick");
												if (tmp!=null && tmp.length()>0) messagePrefix = "[B]" + tmp + "[/B], ";
											}
											
											// data is itself a JSON string from which only event
											// is taken; malformed data is logged and the message
											// is still kept.
											if (json.has("data")) {
												String addtnlData = json.getString("data"); 
												if (addtnlData!=null && addtnlData.length()>0) {
													try {
														JSONObject jsonObject = new JSONObject(addtnlData);
														if (jsonObject!=null && jsonObject.has("event")) {
															messageObject.event = jsonObject.getString("event");
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
													
											messageObject.messageText = Utils.bbcode(messagePrefix + json.getString("text"));
											
											Log.d("Mafia", "Socket message: [" + messageObject.messageId + "] " + messageObject.messageText);
											
											// Unlike parseMessages, this path does not move
											// lastMessageId or firstMessageId.
											messagesQueue.add(messageObject);
										}
									}
									else if (json.getString("type").equals("reload")) {
										refreshChat(false, null);
										Log.d("Mafia", "Reload command received");
									}
									else if (json.getString("type").equals("system")) {
										Log.d("Mafia", "System message: " + json.getString("text"));
									}
								}
								catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onClose(int code, String reason) {
								Log.d("Mafia", "Socket connection lost.");
							}
						});
						}
						catch (WebSocketException e) {
							e.printStackTrace();
						}
					}
					else {
						try {
							mConnection.sendTextMessage("{\"type\":\"ping\"}");
						}
						catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
        	}, 100, 55000);
        }
        
        // Listeners are told the session started only after the timers are set up.
        Log.d("Mafia", "Start listeners (" + mStateListeners.size() + ")");
        for(int i=0; i<mStateListeners.size(); i++) {
			mStateListeners.get(i).onStart();
		}

        // Sends a registration id that setGcmRegId stored before authentication finished.
        sendGcmRegId();
    }
    
    // Cancels both timers, closes the socket and notifies listeners; setNotAuthenticated then
    // clears the account, so the next start reads it from preferences again.
    public void stop() {
    	Log.d("Mafia", "Kernel stop");
    	
        if (chatTimer!=null) chatTimer.cancel();
        if (webSocketTimer!=null) webSocketTimer.cancel();
        if (mConnection!=null) mConnection.disconnect();
        
        for(int i=0; i<mStateListeners.size(); i++) {
			mStateListeners.get(i).onStop();
		}
        
        Log.d("Mafia", "setNotAuthenticated3");
        setNotAuthenticated();
    }
    
    // Listeners are never removed; adding one twice notifies it twice.
    public void addOnReadyListener(StateListener stateListener) {
    	mStateListeners.add(stateListener);
    }
    
    public void setOnChatRefreshListener(OnChatRefreshListener onChatRefreshListener) {
    	mOnChatRefreshListener = onChatRefreshListener;
    }
    
    // An empty URL means an incremental poll: up to 300 messages newer than lastMessageId in the
    // current room. The room is captured now so that a reply arriving after changeRoom does not
    // update the new room's state.
    public void refreshChat(boolean progress, String url) {
    	if (TextUtils.isEmpty(url)) url = "http://wap.chat.chatsite.example/chat.php?rm=" + roomId + "&startId=" + lastMessageId + "&mLimit=300&";
    	final String room = roomId;
    	
    	requestGet(mActivityContext, progress, url,
                new DataLoader.OnFinishListener() {
                    @Override
                    public void onFinish(int result, Document document) {
                    	parseMessages(document, System.currentTimeMillis(), room);
                    }
                });
    }
    
    // Reads the users element into id-to-nick and id-to-avatar maps, then walks the messages
    // children from last to first and turns each one not marked deleted into a queued
    // ListItemObject. A missing element or attribute throws NullPointerException, which ends only
    // that section. The refresh listener is called at the end even after such a failure.
    private void parseMessages(Document document, long queryStartTime, String room) {
    	HashMap<String, String> users = new HashMap<>();
    	HashMap<String, String> avatars = new HashMap<>();
    	NodeList nodeList;
    	
    	try {
			nodeList = document.getElementsByTagName("users").item(0).getChildNodes();
			Node node;
	        for (int i = 0; i < nodeList.getLength(); i++) {
	        	node = nodeList.item(i);
	        	String uid = node.getAttributes().getNamedItem("id").getNodeValue();
	        	users.put(uid, node.getFirstChild().getNodeValue());
	        	avatars.put(uid, node.getAttributes().getNamedItem("avatar").getNodeValue());
	        }
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        
        try {
            nodeList = document.getElementsByTagName("messages").item(0).getChildNodes();
            Node node;
            for (int i = nodeList.getLength()-1; i>=0; i--) {
                node = nodeList.item(i);
                
                // Every message node needs a deleted attribute; without one the exception ends the
                // loop for the remaining nodes.
                if (!node.getAttributes().getNamedItem("deleted").getNodeValue().equals("true")) {
                	ListItemObject messageObject = new ListItemObject();
                    try {
                        // A malformed id is logged and the message goes on with whatever messageId
                        // ListItemObject starts with.
                        messageObject.messageId = Long.valueOf(node.getAttributes().getNamedItem("id").getNodeValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    
                    String uid = node.getAttributes().getNamedItem("from").getNodeValue();
                    messageObject.fromId = uid;
                    messageObject.senderName = users.containsKey(uid) ? users.get(uid) : "undefined";
                    messageObject.messageTime = Long.valueOf(node.getAttributes().getNamedItem("time").getNodeValue()) * 1000;
                    
                    messageObject.senderPhoto = avatars.containsKey(uid) ? avatars.get(uid) : null;
                    
                    String to = node.getAttributes().getNamedItem("to").getNodeValue();
                    
                    messageObject.toId = to;
                    
                    // to must be empty or an integer; it is private only when positive.
                    messageObject.isPrivate = to!=null && to.length()>0 && Integer.valueOf(to)>0;
                    
                    String messagePrefix = "";
                    
                    if (to!=null && to.length()>0) {
                    	int toI = Integer.valueOf(to);
                    	// Any nonzero recipient gets a name prefix; the sign is dropped for the
                    	// lookup, so to "-7" looks up user "7".
                    	if (toI!=0) {
                    		toI = Math.abs(toI);
                    		messagePrefix = "[B]" + users.get(String.valueOf(toI)) + "[/B], ";
                    	}
                    }
                    
                    String addtnlData = node.getAttributes().getNamedItem("data").getNodeValue(); 
                    if (addtnlData.length()>0) {
						try {
							JSONObject json = new JSONObject(addtnlData);
							if (json!=null && json.has("event")) {
								messageObject.event = json.getString("event");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    	
                    messageObject.messageText = Utils.bbcode(messagePrefix + node.getFirstChild().getNodeValue());

                    // The id bounds move only while the reply's room is still current; for example
                    // with lastMessageId 100, a message 105 raises it to 105, and the first
                    // message after a reset replaces Long.MAX_VALUE in firstMessageId.
                    if (lastMessageId < messageObject.messageId) {
                        if (room.equals(roomId)) lastMessageId = messageObject.messageId;
                    }
                    if (firstMessageId > messageObject.messageId) {
                        if (room.equals(roomId)) firstMessageId = messageObject.messageId;
                    }
                    
                    Log.d("Mafia", "XML message: [" + messageObject.messageId + "] " + messageObject.messageText);
                    
                    if (room.equals(roomId)) messagesQueue.add(messageObject);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        // The listener gets the raw document and both maps, which may be empty if parsing failed.
        if (mOnChatRefreshListener!=null) mOnChatRefreshListener.onChatRefresh(document, users, avatars, queryStartTime);
    }
    
    // Asks for up to 30 messages older than firstMessageId in the current room.
    public void loadHistory() {
        refreshChat(false, "http://wap.chat.chatsite.example/chat.php?rm=" + roomId + "&endId=" + firstMessageId + "&mLimit=30&");
    }
    
    // Tells the UI to clear its chat, resets the id bounds and the queue, then loads the latest 30
    // messages with startId 0.
    private void reloadChat() {
    	if (mOnChatCleanedListener!=null) mOnChatCleanedListener.onKernelEvent();
        lastMessageId = 0;
        firstMessageId = Long.MAX_VALUE;
        if (messagesQueue!=null) messagesQueue.clear();
        refreshChat(false, "http://wap.chat.chatsite.example/chat.php?rm=" + roomId + "&startId=" + lastMessageId + "&mLimit=30&");
    }
    
    // Posts a chat message; badonly is set when sendToCompanions is true, and prvt and towho only
    // when given. startId makes the reply carry messages newer than lastMessageId, which are
    // parsed like a poll before listener runs, so listener must not be null.
    public void sendMessage(Context context, String message, String to, String privt, boolean sendToCompanions, final DataLoader.OnFinishListener listener) {
    	HashMap<String, String> post = new HashMap<>();
        post.put("msg", message);
        post.put("rm", roomId);
        if (sendToCompanions) post.put("badonly", "1");
        if (privt!=null) post.put("prvt", privt);
        if (to!=null) post.put("towho", to);	//privt, towho, msg
        post.put("startId", String.valueOf(lastMessageId));
        final String room = roomId;
        
        requestPost(context, true, "http://wap.chat.chatsite.example/chat.php", post, new DataLoader.OnFinishListener() {
            @Override
            public void onFinish(int result, Document document) {
                parseMessages(document, System.currentTimeMillis(), room);
                listener.onFinish(result, document);
            }
        });
    }
    
    // Registers the push id at most once per session: isGcmSent turns true only when the reply's
    // error code is "0" and is reset by setNotAuthenticated.
    private void sendGcmRegId() {
    	if (!isGcmSent && !TextUtils.isEmpty(mGcmRegId)) {
        	try {
				requestGet(mActivityContext, false, "http://wap.chatsite.example/utils/app-push-registration.php?os=android&app=mafia&id=" + URLEncoder.encode(mGcmRegId, "utf-8"),
		                new DataLoader.OnFinishListener() {
		                    @Override
		                    public void onFinish(int result, Document document) {
		                        if (result==0) {
		                            try {
		                                Node node = document.getElementsByTagName("error").item(0);
		                                if (node.getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
		                                    isGcmSent = true;
		                                    Log.d("Mafia", "GCM sent successfully");
		                                }
		                            } catch (NullPointerException e) {
		                                e.printStackTrace();
		                            }
		                        }
		                    }
		                });
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
    }
    
    public boolean getBad() {
    	return isRoleBad;
    }
    
    public void setBad(boolean bad) {
    	isRoleBad = bad;
    }
    
    // Before authentication the id is only stored; startAuthenticated sends it later.
    public void setGcmRegId(String gcmRegId) {
    	mGcmRegId = gcmRegId;
    	if (authenticated) sendGcmRegId();
    }
    
    public long getLastMessageId() {
        return lastMessageId;
    }

	public String getUid() {
		return uId;
	}
	
	// Reads the login kept in the account's AccountManager user data; returns an empty string when
	// there is no account.
	public String getUserNick() {
		if (account!=null) {
			try {
				return mAccountManager.getUserData(account, "login");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	// Same lookup as getUserNick but for the avatar user data key.
	public String getUserAvatar() {
		if (account!=null) {
			try {
				return mAccountManager.getUserData(account, "avatar");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public String getRoomId() {
	    return roomId;
	}

    public String getSID() {
        return SID;
    }
    
    // Returns a copy and clears the queue, so each message is handed out once; before the first
    // session it returns an empty list.
    public ArrayList<ListItemObject> getMessagesQueue() {
    	ArrayList<ListItemObject> tmp = new ArrayList<>();
    	if (messagesQueue!=null) {
    		tmp.addAll(messagesQueue);
            messagesQueue.clear();
    	}
    	return tmp;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    // Switches room, reloads the chat and tells an open socket about the change; if the socket is
    // closed, the next onOpen sends the new roomId in its auth message.
    void changeRoom(String room) {
    	Log.d("Mafia", "Old room: " + roomId + ", new room: " + room);
        roomId = room;
        
        reloadChat();
        
        if (useWebSockets && mConnection!=null && mConnection.isConnected()) {
    		try {
    			Log.d("Mafia", "Socket, try to change room");
				JSONObject json = new JSONObject();
				json.put("type", "change-room");
				json.put("room", roomId);
				
				mConnection.sendTextMessage(json.toString());
				
				Log.d("Mafia", "Socket, room changed");
			}
    		catch (NullPointerException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

    // Notified in startAuthenticated after the timers start and in stop before the session is
    // cleared.
    public interface StateListener {
        void onStart();
        void onStop();
    }
    
    public interface OnKernelEventListener {
        void onKernelEvent();
    }
    
    public interface OnChatRefreshListener {
        void onChatRefresh(Document document, HashMap<String, String> users, HashMap<String, String> avatars, long queryStartTime);
    }
    
	// Silently drops the request while unauthenticated, so requestListener is never called.
	public void requestGet(Context context, boolean showProgress, String url, DataLoader.OnFinishListener requestListener) {
		if (authenticated) {
			DataLoader loader = new DataLoader(context, url);
	        if (showProgress) loader.showProgress();
	        request(loader, requestListener, 0);
		}
	}
    
    public void requestPost(Context context, boolean showProgress, String url, HashMap<String, String> post, DataLoader.OnFinishListener requestListener) {
    	if (authenticated) {
			DataLoader loader = new DataLoader(context, url, post);
	        if (showProgress) loader.showProgress();
	    	request(loader, requestListener, 0);
		}
    }
    
    // requestListener runs only for result 0 with auth code "0". On the first auth failure the
    // token is invalidated and fetched again, and the same loader is restarted with attempt 1; a
    // second failure calls stop. A failure that comes while another refresh is running is dropped,
    // and any nonzero result never reaches requestListener.
    private void request(final DataLoader loader, final DataLoader.OnFinishListener requestListener, final int attempt) {
    	loader.setOnFinishListener(new DataLoader.OnFinishListener() {
			@Override
			public void onFinish(int result, Document document) {
				if (result==0) {
	            	
	            	boolean auth = false;
	            	try {
						String authString = document.getElementsByTagName("auth").item(0).getAttributes().getNamedItem("code").getNodeValue();
						auth = authString.equals("0");
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
	            	
	            	if (auth) {
	            		requestListener.onFinish(result, document);
	            	}
	            	else {
	            		Log.d("Mafia", "auth!=0");
	            		if (attempt>0) {
	            			Log.d("Mafia", "setNotAuthenticated4");
	            			stop();
	            		}
	            		else {
	            			if (!isNowRevalidating) {
	            				isNowRevalidating = true;
	            				
	            				// The delay is set on the loader that is restarted once the new
	            				// token arrives.
	            				loader.setDelay(1500);
	            				invalidateToken();
	            			
	            				Log.d("Mafia", "getToken reconnect");
	            				getToken(new OnKernelEventListener() {
									@Override
									public void onKernelEvent() {
										isNowRevalidating = false;
							    	
										// Reuses the same loader and listener; if the new token is
										// empty, the server's auth check fails again and attempt 1
										// leads to stop.
										request(loader, requestListener, attempt+1);
									}
								});
	            			}
	            		}
	            	}
				}				
			}
		});
    	
    	loader.start();
    }
    
	public void setOnAuthenticationNeededListener(OnKernelEventListener onAuthenticationNeededListener) {
		this.mOnAuthenticationNeededListener = onAuthenticationNeededListener;
	}
    
    public void setOnChatCleanedListener(OnKernelEventListener onChatCleanedListener) {
    	this.mOnChatCleanedListener = onChatCleanedListener;
    }
    
    // Affects only the next start, which then clears the flag again.
    public void doNotRevalidateToken() {
    	revalidateToken = false;
    }
   
    // Saves the account name so start can find the account; the authenticated flag is set only
    // after a token has been fetched in start.
    public void setAuthenticated(String sid, Account account) {
    	Log.d("Mafia", "Kernel authenthicated");
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("Account", account.name);
    	editor.apply();
    	
    	this.account = account;
    }
    
    // Fires the authentication-needed listener only on the switch from authenticated, or on the
    // first call after onCreate, so repeated calls do not prompt again.
    private void setNotAuthenticated() {
    	Log.d("Mafia", "Kernel not authenthicated");
    	Log.d("Mafia", "authenticated=" + String.valueOf(authenticated));
    	Log.d("Mafia", "firstRun=" + String.valueOf(firstRun));
    	if (authenticated || firstRun) {
    		firstRun = false;
    		authenticated = false;
			
			account = null;
			
			if (mOnAuthenticationNeededListener!=null) {
				mOnAuthenticationNeededListener.onKernelEvent();
			}
		}
		// Reset on every call, so the push id is sent again in the next session.
		isGcmSent = false;
    }
    
    // Removes SID from the AccountManager cache so the next getAuthToken asks the authenticator
    // for a new token; a null account is caught and logged.
    private void invalidateToken() {
    	try {
			mAccountManager.invalidateAuthToken(account.type, SID);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getToken(OnKernelEventListener finishListener) {
    	Log.d("Mafia", "Get token");
        
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    		private AccountManagerFuture<Bundle> future;
    		private boolean ok = true;
    		
    		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			
    			Log.d("Mafia", "Get token 1");
                
                try {
                	// ICE_CREAM_SANDWICH and later take the overload with an options Bundle; older
                	// versions use the one without it.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                		future = mAccountManager.getAuthToken(account, "full access to privolin.com", null, false, null, null);
                	}
                	else {
                		future = mAccountManager.getAuthToken(account, "full access to privolin.com", false, null, null);
               		}
                } catch (NullPointerException e) {
    				ok = false;
        			e.printStackTrace();
        		}
                
                Log.d("Mafia", "ok="+String.valueOf(ok));
    		}

			@Override
			protected Void doInBackground(Void... params) {
				Log.d("Mafia", "Get token 2");
				
				// Cleared first, so any failure leaves SID empty, which start treats as not
				// authenticated.
				SID = "";
	            if (ok) {
		            try {
		                Bundle bnd = future.getResult();
		                SID = bnd.getString(AccountManager.KEY_AUTHTOKEN);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
	            }
	            
				return null;
			}
			
			@Override
    		protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				Log.d("Mafia", "Get token 3");
				
				finishListener.onKernelEvent();
			}
    	};
    	
    	// On Honeycomb and later the thread pool is used so the task does not wait behind other
    	// serial AsyncTasks.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    	}
    	else {
    		task.execute((Void[]) null);
    	}
    }
    
    // Fetches the token, invalidates it, then fetches again, so listener sees a token the
    // authenticator has just issued.
    private void revalidateToken(final OnKernelEventListener listener) {
    	Log.d("Mafia", "Revalidate token 1");
    	
    	getToken(new OnKernelEventListener() {
			@Override
			public void onKernelEvent() {
				Log.d("Mafia", "Revalidate token 2");
		    	
				invalidateToken();
            	getToken(listener);
			}
		});
    }
    
    // The first call for a name reads preferences and caches the value; later calls return the
    // cached value even if the preference changed, and defValue is ignored, until clearPrefsCache
    // is called.
    public int getPrefsInt(String name, int defValue) {
    	int out;
    	if (prefsCache.containsKey(name)) {
    		out = (Integer) prefsCache.get(name);
    	}
    	else {
    		prefsCache.put(name, prefs.getInt(name, defValue));
    		out = (Integer) prefsCache.get(name);
    	}
    	return out;
    }
    
    public void clearPrefsCache() {
    	prefsCache.clear();
    }
}
