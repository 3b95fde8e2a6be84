package com.zenbevio.neo.firebase.message;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules local notifications with AlarmManager and keeps a copy of each one in
 * NeoMsgDataManager, so restore can reschedule them.
 */
public class NeoMsgLocal {

	public static final String ACTION_MESSAGE_LOCAL = "com.zenbevio.neo.firebase.message.local";

	private static final String TAG = "NeoMsgLocal";

	private static final String KEY_MESSAGE_LOCAL = "neo_msg_local";

	private NeoMsgLocal() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * receiver에서 받은 intent를 기반으로 notification을 실제 발송
	 * @param context
	 * @param intent
	 */
	public static void showNotification(Context context, Intent intent) {
		// A missing id, tag or message drops the alarm silently, and the stored copy is left in
		// place.
		int pushId = intent.getIntExtra("push_id", -1);
		if (pushId == -1) {
			return;
		}
		String tag = intent.getStringExtra("tag");
		if (TextUtils.isEmpty(tag)) {
			return;
		}
		String messageJson = intent.getStringExtra("message");
		if (TextUtils.isEmpty(messageJson)) {
			return;
		}

		// A synthetic FCM receive broadcast, so the Firebase receiver builds the notification the
		// same way it does for remote messages.
		Intent iNotification = new Intent(context, FirebaseInstanceIdReceiver.class);
		iNotification.setAction(NeoMsgReceiver.ACTION_MESSAGE_REMOTE_RECEIVE);

		iNotification.putExtra("gcm.n.tag", tag);
		iNotification.putExtra("from", "local_" + pushId);
		iNotification.putExtra("collapse_key", context.getPackageName());
		iNotification.putExtra("format", "neo");
		iNotification.putExtra("message", messageJson);
		// Unique per delivery. For example, push 7 at 1000 ms gives "7_1000".
		iNotification.putExtra("google.message_id", String.format(Locale.getDefault(), "%d_%d", pushId, System.currentTimeMillis()));

		// 받은 Intent를 기반으로 Firebase Receiver에 전달하여 기본 처리 형태로 notification 발송
		context.sendBroadcast(iNotification);

		// 발신 후 로컬에서 메시지 제거
		removeMessage(context, pushId);
	}

	/**
	 * notification 등록
	 * @param context
	 * @param pushId push id
	 * @param intervalSecond 발송까지의 시간 (sec단위)
	 * @param tag notification tag
	 * @param messageJson message json (data 필드)
	 */
	public static void registerMessage(Context context, int pushId, int intervalSecond, String tag, String messageJson) {

		Log.d(TAG, String.format("Local Message register, pushId : %d, intervalSecond : %d, messageJson : %s", pushId, intervalSecond, messageJson));

		Intent serviceIntent = new Intent(context, NeoMsgReceiver.class);
		serviceIntent.setAction(ACTION_MESSAGE_LOCAL);
		serviceIntent.putExtra("push_id", pushId);
		serviceIntent.putExtra("tag", tag);
		serviceIntent.putExtra("message", messageJson);

		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// pushId is the request code, so registering the same id again replaces the earlier alarm.
		// FLAG_UPDATE_CURRENT swaps in the new extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId, serviceIntent, flag);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Multiplying in long avoids int overflow: 3,000,000 s is 3,000,000,000 ms, which is above
		// Integer.MAX_VALUE.
		long triggerAt = System.currentTimeMillis() + intervalSecond * 1000L;

		try {
			// From Android 12, exact alarms need special access. Without it, an inexact alarm is
			// set instead.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				if(am.canScheduleExactAlarms())
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
				else
					am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
			}else {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
			}
		} catch(Exception e) {
			Log.w(TAG, "Local Message register error : " + e.getMessage());
			am.set(AlarmManager.RTC_WAKEUP, triggerAt , pendingIntent);
		}
		finally {
			// Saved even when scheduling threw, so a later restore can try again.
			saveMessage(context, pushId, triggerAt, tag, messageJson);
		}
	}

	/**
	 * notification 해제
	 * @param context
	 * @param pushId push id
	 */
	public static void unregisterMessage(Context context, int pushId) {

		Intent intent = new Intent(context, NeoMsgReceiver.class);
		intent.setAction(ACTION_MESSAGE_LOCAL);

		// FLAG_CANCEL_CURRENT로 기존 PendingIntent를 취소
		int flag = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
		// Extras are not part of PendingIntent matching. This finds the entry from registerMessage
		// by action, receiver and pushId alone.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId, intent, flag);
		// Cancelled here as well, for hosts whose FLAG_NO_CREATE lookup returns the match uncancelled.
		if (pendingIntent != null) {
			pendingIntent.cancel();
		}

		Log.d(TAG, String.format("Local Message Unregister, pushId : %d", pushId));

		// 등록 해제후 로컬에서 메시지 제거
		removeMessage(context, pushId);
	}

	/**
	 * 활성화된 notification 취소
	 * @param context
	 * @param tag notification tag
	 */
	public static void cancelNotification(Context context, String tag) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		manager.cancel(tag, 0);
	}

	/**
	 * 활성화된 notification 전체 취소
	 * @param context
	 */
	public static void cancelAllNotification(Context context) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
			return;
		manager.cancelAll();
	}

	/**
	 * 애플리케이션 앱 실행시에 데이터 복구 시도
	 * 현재 저장된 모든 푸시 메시지를 발송 주기를 계산하여 주기 정보를 재등록 한다.
	 * 등록된 메시지중 발송주기를 넘긴 메시지는 해제하고 로컬에서 제거한다.
	 * @param context
	 */
	public static void restore(Context context) {
		// Iterates a map parsed once up front. registerMessage and unregisterMessage rewrite
		// storage, not this map.
		for (Map.Entry<String, LocalMessage> item : getAllMessage(context).entrySet()) {
			LocalMessage message = item.getValue();

			// 발송 시간이 지난 메시지는 등록 해제 후 로컬 스토리지에서 제거한다.
			long remainTime = (message.getNotifyDt() - System.currentTimeMillis()) / 1000L;
			// Integer division truncates toward zero. 1,500 ms left gives 1 s. Up to 999 ms
			// overdue gives 0, which is re-registered and fires at once. Only 1,000 ms or more
			// overdue is dropped without being shown.
			if (remainTime < 0) {
				unregisterMessage(context, message.getPushId());
				continue;
			}

			registerMessage(context, message.getPushId(),(int)remainTime, message.getTag(), message.getMessageJson());
		}
	}

	/**
	 * key : data로 푸시 메시지 다건을 잠시 저장
	 * @param context
	 * @param pushId
	 * @param notifyAt
	 * @param tag
	 * @param messageJson
	 */
	private static void saveMessage(Context context, int pushId, long notifyAt, String tag, String messageJson) {
		Map<String, LocalMessage> messageMap = getAllMessage(context);
		messageMap.put(Integer.toString(pushId), new LocalMessage(pushId, notifyAt, tag, messageJson));
		saveAllMessage(context, messageMap);
	}

	/**
	 * 발송중 저장된 메시지중 pushId와 일치하는 정보 제거
	 * @param context
	 * @param pushId
	 */
	private static void removeMessage(Context context, int pushId) {
		Map<String, LocalMessage> messageMap = getAllMessage(context);
		if (!messageMap.containsKey(Integer.toString(pushId))) {
			return;
		}
		messageMap.remove(Integer.toString(pushId));
		saveAllMessage(context, messageMap);
	}

	/**
	 * local message map을 json String으로 저장
	 * @param context
	 * @param messageMap
	 */
	private static void saveAllMessage(Context context, Map<String, LocalMessage> messageMap) {
		JSONObject saveElement = new JSONObject();
		for (Map.Entry<String, LocalMessage> item : messageMap.entrySet()) {
			try {
				// A message that fails to serialise is left out, which drops it from storage.
				if (item.getValue().toJson() == null) {
					continue;
				}
				saveElement.put(item.getKey(), item.getValue().toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole map is stored as one JSON string whose keys are pushIds in decimal.
		NeoMsgDataManager.put(context, KEY_MESSAGE_LOCAL, saveElement.toString());
	}

	private static Map<String, LocalMessage> getAllMessage(Context context) {
		String saveElement = NeoMsgDataManager.getString(context, KEY_MESSAGE_LOCAL);
		Map<String, LocalMessage> map = new HashMap<>();

		if (TextUtils.isEmpty(saveElement)) {
			return map;
		}
		// On a parse error, the entries read so far are returned. Missing or empty data gives an
		// empty map.
		try {
			JSONObject saveElementJson = new JSONObject(saveElement);
			Iterator<String> iter = saveElementJson.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject msgObject = saveElementJson.optJSONObject(key);
				if (msgObject == null || msgObject.length() == 0) {
					continue;
				}
				map.put(key, LocalMessage.fromJson(msgObject));
			}
		} catch (Exception e) {
			Log.w(TAG, "json message parse error", e);
		}
		return map;
	}

	private static class LocalMessage {
		// push_id(unique)
		private final int pushId;

		// 발송시간(time stamp)
		private final long notifyDt;

		// notification tag
		private final String tag;

		// message
		private final String messageJson;

		public LocalMessage(int pushId, long notifyDt, String tag, String messageJson) {
			this.pushId = pushId;
			this.notifyDt = notifyDt;
			this.tag = tag;
			this.messageJson = messageJson;
		}

		public int getPushId() {
			return pushId;
		}

		public long getNotifyDt() {
			return notifyDt;
		}

		public String getTag() {
			return tag;
		}

		public String getMessageJson() {
			return messageJson;
		}

		public static LocalMessage fromJson(JSONObject object) {
			// Missing fields default to push_id 0, notify_dt 0 and empty strings. notify_dt 0
			// makes restore treat the message as overdue.
			return new LocalMessage(
					object.optInt("push_id", 0),
					object.optLong("notify_dt"),
					object.optString("tag"),
					object.optString("message")
			);
		}

		public JSONObject toJson() {

			try {
				// Keys must match those read in fromJson.
				JSONObject object = new JSONObject();
				object.put("push_id", pushId);
				object.put("notify_dt", notifyDt);
				object.put("tag", tag);
				object.put("message", messageJson);

				return object;
			} catch (Exception e) {
				Log.w(TAG, e);
			}

			return null;
		}
	}

}
