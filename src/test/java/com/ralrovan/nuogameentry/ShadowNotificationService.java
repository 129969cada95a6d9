package com.ralrovan.nuogameentry;

import com.ralrovan.nuogameentry.PushNotifications.NotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of the notification signal's way into the engine: records it with the engine calls. */
@Implements(NotificationService.class)
public class ShadowNotificationService {
	@Implementation protected static void onNotificationSignal(int type, String payload, String title, String message) {
		ShadowNuoApplicationJNI.record("onNotificationSignal", type, payload, title, message);
	}
}
