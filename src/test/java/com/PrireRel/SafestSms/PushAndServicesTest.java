/*
 * Drives the app's push-messaging and background-service code under Robolectric, against local SNS
 * and ad-profile servers that each test starts and then stops in a finally block. setUp installs
 * the Host context, fetches the shared preference store and gives the emulated phone its own
 * number. The app reads its server addresses from that store, so tests write them there before
 * launching. Several tests first clear the process-wide PushMessages and GCMessenger instances by
 * reflection, because they would otherwise carry over from earlier tests in the same run. The app
 * does its network work on its own threads, so tests poll with bounded sleeps before asserting.
 */
package com.PrireRel.SafestSms;

import static com.PrireRel.SafestSms.AppTestSupport.acceptLicence;
import static com.PrireRel.SafestSms.AppTestSupport.launch;
import static com.PrireRel.SafestSms.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.PrireRel.SafestSms.PushMessaging.GCMessenger;
import com.PrireRel.SafestSms.PushMessaging.GroupConversationService;
import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.host.AdProfileServer;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.host.SnsServer;
import com.PrireRel.SafestSms.sbTelephony.LogObject;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SmsReceiver;
import com.PrireRel.SafestSms.sbTelephony.SmsReceiverService;

/** Push messages, the ad-pacing profile and the utility service (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class PushAndServicesTest
{
	/**
	 * The phone's own line number, set in setUp; the registration check expects it back as
	 * "phone:" + ME.
	 */
	static final String ME = "+15550009999";
	static final String ALICE = "+15550001111";

	private Application mApp;
	/**
	 * The store the app reads its SNS endpoint and ad-profile URL from; tests write into it to
	 * point the app at their local servers.
	 */
	private PersistentSharedPreferences mPrefs;

	@Before
	public void setUp()
	{
		// Installed first, because Host.context() is read on the next line.
		Host.install();
		mApp = (Application) Host.context();
		mPrefs = PersistentSharedPreferences.getInstance(mApp);
		// The app later reports this number as the endpoint's CustomUserData.
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number(ME);
	}

	/** A window the user sees (NATIVE graphics): the suggestions drop down only in such a window. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickingSuggestedRecipientRegistersPushEndpoint() throws Exception
	{
		// PushMessages and GCMessenger live once per process: this test is a fresh start of the app.
		ReflectionHelpers.setStaticField(PushMessages.class, "mPushMessages", null);
		// Cleared together with the token so that this launch fetches a token again, which is the
		// first of the two registrations awaited below.
		ReflectionHelpers.setStaticField(GCMessenger.class, "mGcMessenger", null);
		ReflectionHelpers.setStaticField(GCMessenger.class, "mToken", "-1");
		// Cleared so that the ARN read at the end is the one created during this run.
		PushMessages.mEndPointArn = null;
		SnsServer sns = SnsServer.start();
		try
		{
			// Written before launch so that every registration in this test goes to the local
			// server.
			mPrefs.putString("sns_endpoint", sns.endpoint()); // PushMessages.SNS_ENDPOINT
			AppTestSupport.addContact("Alice Smith", ALICE);
			ActivityController<MainActivity> main = launch();
			MainActivity activity = main.get();
			acceptLicence(activity);
			// The licence dialog gone, the window manager gives the app's window the focus back.
			main.windowFocusChanged(true);
			shadowOf(activity).clickMenuItem(R.id.new_message);
			settle();
			MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) activity.findViewById(R.id.contact);
			to.requestFocus();
			for (char c : "ali".toCharArray())
			{
				// Keys are sent one at a time so the field filters as it would for a real
				// keyboard; for 'a' this builds "KEYCODE_A".
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
				to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			settle();
			// The suggestion dropdown is the latest popup window, and its content view is the list
			// of matches.
			ListView suggestions = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
			suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
			// Picking a row fills the field with "name <number>, ", and the trailing separator
			// leaves room for another recipient.
			assertEquals("Alice Smith <" + ALICE + ">, ", to.getText().toString());

			// Registered twice, one at a time: as GCMessenger gets its token, and for the pick (SNS refuses
			// that one: the same token with other data).
			for (int i = 0; i < 300 && sns.answered("CreatePlatformEndpoint") < 2; i++)
			{
				Thread.sleep(100);
			}
			Map<String, String> endpoint = sns.endpointAttributes(PushMessages.mEndPointArn);
			assertNotNull(PushMessages.mEndPointArn + " not registered", endpoint);
			// The token the app registers is its package name, then ":", then the project_number
			// string resource.
			assertEquals(mApp.getPackageName() + ":" + mApp.getString(R.string.project_number), endpoint.get("Token"));
			assertEquals("phone:" + ME, endpoint.get("CustomUserData"));
		}
		finally
		{
			sns.stop();
		}
	}

	@Test
	public void failedRegistrationSendsNoAddressAndPublishStoresTheWholeTextOrFailsQuietly() throws Exception
	{
		ReflectionHelpers.setStaticField(PushMessages.class, "mPushMessages", null);
		// Cleared so that sendArnBySms below finds no registered endpoint.
		PushMessages.mEndPointArn = null;
		launch();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Exceptions on the app's background threads would not fail the test by themselves; they
		// are collected here and asserted empty at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Nothing listens on port 1, so the registration attempt fails to connect.
		mPrefs.putString("sns_endpoint", "http://127.0.0.1:1"); // no push server there
		PushMessages.sendArnBySms(mApp, ALICE);
		// With the registration failed, no SMS carrying an address is sent.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		SnsServer sns = SnsServer.start();
		try
		{
			ReflectionHelpers.setStaticField(PushMessages.class, "mPushMessages", null);
			mPrefs.putString("sns_endpoint", sns.endpoint());
			PushMessages push = PushMessages.getInstance(mApp);
			// Registers ME with "token-1" at the local server; the mEndPointArn published to on
			// the next line comes from this registration.
			push.init(ME, "token-1");
			// The body is "from;to;text", and the text's own semicolon must survive, so only the
			// first two separators split the fields.
			push.publishThreaded(PushMessages.mEndPointArn, ME + ";" + ALICE + ";Bring chips; and salsa");
			// An ARN the server does not know, so this publish fails; it must fail without an
			// uncaught exception.
			push.publishThreaded(PushMessages.mEndPointArn + "-gone", ME + ";" + ALICE + ";Lost");
			// Waits up to 10 s for both Publish answers and the first text. The extra 500 ms
			// afterwards gives a late failure time to reach the handler.
			for (int i = 0; i < 100 && (sns.answered("Publish") < 2 || SendingTest.sent(ALICE).isEmpty()); i++)
			{
				Thread.sleep(100);
			}
			Thread.sleep(500);
			assertEquals(Collections.singletonList("Bring chips; and salsa"), SendingTest.sent(ALICE));
			assertEquals(Collections.emptyList(), crashes);
		}
		finally
		{
			// Restores the default handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(null);
			sns.stop();
		}
	}

	@Test
	public void pushedMessageIsHandedOnOrNotifiedAndPushedKeyGoesToSmsReceiver() throws Exception
	{
		ShadowApplication app = shadowOf(mApp);
		// Google Play services, which holds c2dm SEND, delivers the push.
		app.grantPermissions("com.google.android.c2dm.permission.SEND");

		// "from;to;text", as PushMessages.publishThreaded sends it, goes on to SmsReceiverService.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", ALICE + ";" + ME + ";Bring chips; and salsa"));
		// Drains the queue of started services and keeps the last one, which is the service this
		// delivery started.
		Intent started = null;
		for (Intent next; (next = app.getNextStartedService()) != null;)
			started = next;
		assertEquals("android.provider.Telephony.ENCRYPTED_MESSAGE_RECEIVED_ACTION", started.getAction());
		assertEquals(SmsReceiverService.class.getName(), started.getComponent().getClassName());
		// The address passed on is the sender, the first field, not ME.
		assertEquals(ALICE, started.getStringExtra("address"));
		assertEquals("Bring chips; and salsa", started.getStringExtra("message"));

		// Anything else is shown as a notification; GroupConversationService, started awake, lets the phone sleep.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", "Server news;read on"));
		ShadowNotificationManager notifications = shadowOf(mApp.getSystemService(NotificationManager.class));
		// A body without the "from;to;text" form is shown whole as the notification text under id
		// 1000001.
		assertEquals("Server news;read on", notifications.getNotification(1000001).extras.getString(Notification.EXTRA_TEXT));
		Intent wakeful = app.getNextStartedService();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock stays held until GroupConversationService finishes its work.
		assertTrue(lock.isHeld());
		// The receiver reuses the pushed intent for the notification: the lock names the service started.
		assertEquals("wakeful:" + mApp.getPackageName() + "/.PushMessaging.GroupConversationService", shadowOf(lock).getTag());
		// Runs the service as Android would, then polls for up to 100 × 50 ms = 5 s. The main
		// looper is idled each round so that work posted to it can release the lock.
		Robolectric.buildService(GroupConversationService.class, wakeful).create().startCommand(0, 1);
		for (int i = 0; i < 100 && lock.isHeld(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(lock.isHeld());

		// A pushed key goes to SmsReceiver, which saves it for that address (issue 5's part).
		deliver(new Intent("com.ThumbFly.NEW_KEY").putExtra("com.parse.Data", "{\"address\":\"" + ALICE + "\",\"keyvalue\":\"k3y\"}"));
		// The broadcast just sent by the receiver is the last one recorded.
		Intent key = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
		assertEquals("android.provider.Telephony.KEY_RECEIVED_ACTION", key.getAction());
		assertEquals(SmsReceiver.class.getName(), key.getComponent().getClassName());
		assertEquals(ALICE, key.getStringExtra("address"));
		assertEquals("k3y", key.getStringExtra("key_value"));
	}

	@Test
	public void conversationStartFetchesAdProfileAtMostDaily() throws Exception
	{
		AdProfileServer server = AdProfileServer.start();
		try
		{
			// The first window start is 3 here; waitForFirstWindowStart(3) below confirms that the
			// fetched profile was stored.
			server.setProfile("{\"adFirstWindowStart\":3,\"adSecondWindowStart\":9,\"adThirdWindowStart\":15,\"adFinalWindowStart\":40}");
			mPrefs.putString(TFWebHelper.AD_PROFILE_URL, server.url());
			ActivityController<MainActivity> first = launch();
			waitForFirstWindowStart(3);
			assertEquals(9, TFAdProfile.GlobalAdProfile.getSecondWindowStart(mPrefs));
			assertEquals(15, TFAdProfile.GlobalAdProfile.getThirdWindowStart(mPrefs));
			assertEquals(40, TFAdProfile.GlobalAdProfile.getFinalWindowStart(mPrefs));
			// The first activity is torn down so that the next launch is a separate conversation
			// start.
			first.pause().stop().destroy();

			// The same day the server is not asked again.
			server.setProfile("{\"adFirstWindowStart\":5}");
			launch().pause().stop().destroy();
			// Still one request: the changed profile on the server was not fetched on the same
			// day.
			assertEquals(1, server.requests());
			// The last fetch was a day ago (the wall clock, which tests cannot move, remembers it).
			long last = mPrefs.getLong(TFWebHelper.LAST_SERVER_CONTACT_MS);
			// Moving the stored contact time 25 hours back makes more than a day appear to have
			// passed, with no change to the clock.
			mPrefs.putLong(TFWebHelper.LAST_SERVER_CONTACT_MS, last - TimeUnit.HOURS.toMillis(25));
			launch();
			waitForFirstWindowStart(5);
			// The new profile has no second window, so the stored value falls back to the default
			// instead of staying 9: the whole profile is replaced.
			assertEquals(TFWebHelper.SECOND_WINDOW_START, TFAdProfile.GlobalAdProfile.getSecondWindowStart(mPrefs));
			assertEquals(2, server.requests());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void utilityServiceDeletesLogFileAndRestartsMain() throws Exception
	{
		launch();
		ShadowApplication app = shadowOf(mApp);
		Intent started;
		// Launching starts several services; this skips them until TFUtilityService, leaving null
		// if it never started.
		while ((started = app.getNextStartedService()) != null && !started.getComponent().getClassName().equals(TFUtilityService.class.getName()))
			;
		assertNotNull("TFUtilityService not started", started);
		Robolectric.buildService(TFUtilityService.class, started).create().startCommand(0, 1);

		// Logging an exception appends its message to the log file on external storage.
		TFLogger.logEvent("PushAndServicesTest", new IllegalStateException("broken on purpose"));
		File log = new File(Environment.getExternalStorageDirectory(), LogObject.fileNameAndPath);
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("broken on purpose"));
		mApp.sendBroadcast(new Intent(TFUtilityBroadcastReceiver.DELETE_LOG_FILE));
		// Idles the main looper so the broadcast is delivered before the assertions.
		ShadowLooper.idleMainLooper();
		assertFalse(log.exists());
		assertEquals("Log File Cleared", ShadowToast.getTextOfLatestToast());

		// Clears earlier activity starts so that the next started activity is the restart.
		app.clearNextStartedActivities();
		mApp.sendBroadcast(new Intent(TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN));
		ShadowLooper.idleMainLooper();
		Intent restart = app.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
		// context.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Sends the broadcast as an ordered one (as push messages come) and runs its delivery alone: what the
	 * receiver hands on stays undelivered, to be looked at.
	 */
	private void deliver(Intent push)
	{
		// Runs tasks already queued first, so that runOneTask below runs the delivery and nothing
		// else.
		ShadowLooper.idleMainLooper();
		// The category carries the package name, as delivered push intents do.
		mApp.sendOrderedBroadcast(push.addCategory(mApp.getPackageName()), null);
		shadowOf(mApp.getMainLooper()).runOneTask();
	}

	private void waitForFirstWindowStart(int days) throws InterruptedException
	{
		// Polls for up to 100 × 100 ms = 10 s, because the profile is fetched off the main thread.
		for (int i = 0; i < 100 && TFAdProfile.GlobalAdProfile.getFirstWindowStart(mPrefs) != days; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(days, TFAdProfile.GlobalAdProfile.getFirstWindowStart(mPrefs));
	}
}
