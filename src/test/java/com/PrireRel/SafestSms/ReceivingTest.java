package com.PrireRel.SafestSms;

import static com.PrireRel.SafestSms.AppTestSupport.acceptLicence;
import static com.PrireRel.SafestSms.AppTestSupport.settle;
import static com.PrireRel.SafestSms.AppTestSupport.startMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.BlackListActivity;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.UnlockActivity;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SmsReceiverService;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

/** Receiving SMS, the key exchange, notifications and the unlock screen, SMS delivered as Android does. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingTest
{
	static final String ALICE = "+15550001111";
	static final String BOB = "+15550002222";

	@Before
	public void setUp()
	{
		Host.install();
	}

	@Test
	public void incomingTextIsStoredNotifiedAndShownOverTheLockScreen() throws Exception
	{
		AppTestSupport.addContact("Alice Smith", ALICE);
		AppTestSupport.insertSms(ALICE, "Hi Alice", "sent");
		MainActivity main = startMain();
		acceptLicence(main);
		open(main, "Alice Smith");

		// deliver also runs the services the broadcast starts, so storing and notifying are done
		// on return.
		deliver(ALICE, "Are we still on for six?");
		assertEquals("[Are we still on for six?]", inbox(ALICE).toString());
		assertEquals("Alice Smith: Are we still on for six?", notified());
		assertEquals("Are we still on for six?", lastBubble(main));
		assertEquals("Are we still on for six?", text(row(main, "Alice Smith"), R.id.itemText));
		UnlockActivity unlock = unlockScreen();
		View screen = unlock.getWindow().getDecorView();
		assertEquals("Alice Smith says:", text(screen, R.id.quickMessageSentName));
		assertEquals("Are we still on for six?", text(screen, R.id.quickMessageText));

		// +1 unlocks, which opens the thread with its id as a string.
		swipe(unlock, +1);
		Intent opened = app().getNextStartedActivity();
		assertEquals("START_FROM_UNLOCK", opened.getAction());
		assertEquals(String.valueOf(threadOf(ALICE)), opened.getStringExtra("threadId"));
		assertTrue(unlock.isFinishing());
		// Unlocking marks the thread seen and withdraws the notification.
		assertEquals(0, unseen(ALICE));
		assertNull(notified());

		// The home-screen shortcut opens one of the app's activities.
		UnlockActivity.installShortcut(unlock);
		List<Intent> broadcasts = app().getBroadcastIntents();
		Intent shortcut = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertNotNull(unlock.getPackageManager().resolveActivity(shortcut, 0));
	}

	@Test
	public void openingTheThreadOrDismissingTheUnlockScreenMarksItSeen() throws Exception
	{
		Conversation conv = Conversation.get(Host.context(), Uri.parse("sms:" + ALICE), true);
		// A key exists before the frames come, so they can be decrypted.
		conv.createEncryptionKey(0);
		MainActivity main = startMain();
		acceptLicence(main);
		for (String frame : CipherUtils.fillFramesWithMessage(conv.encryptMessage("Meet me at the station")))
			deliver(ALICE, frame);
		String encrypted = main.getString(R.string.encrypted_string);
		// With no contact, the title is the number, and the text hides the content.
		assertEquals(ALICE + ": " + encrypted, notified());
		UnlockActivity unlock = unlockScreen();
		assertEquals(encrypted, text(unlock.getWindow().getDecorView(), R.id.quickMessageText));
		// -1 dismisses: no activity opens, but the thread still counts as seen.
		swipe(unlock, -1);
		assertTrue(unlock.isFinishing());
		assertNull(app().getNextStartedActivity());
		assertEquals(0, unseen(ALICE));
		assertNull(notified());

		// A new text makes the thread unseen again.
		deliver(ALICE, "Are you there?");
		assertEquals(1, unseen(ALICE));
		assertNotNull(notified());
		open(main, ALICE);
		assertEquals(0, unseen(ALICE));
		assertNull(notified());
	}

	@Test
	public void blockedSenderIsDroppedCountedAndAnswered() throws Exception
	{
		AppTestSupport.insertSms(BOB, "Hi Bob", "sent");
		MainActivity main = startMain();
		acceptLicence(main);
		AppTestSupport.pick(row(main, BOB), main.getString(R.string.black_list_and_auto_reply));
		Intent rules = app().getNextStartedActivity();
		assertEquals(BlackListActivity.class.getName(), rules.getComponent().getClassName());
		View screen = Robolectric.buildActivity(BlackListActivity.class, rules).setup().get().getWindow().getDecorView();
		screen.findViewById(R.id.blackListCheckbox).performClick();
		screen.findViewById(R.id.autoRespondCheck).performClick();
		EditText reply = (EditText) screen.findViewById(R.id.autoRespondTextEdit);
		reply.requestFocus();
		reply.setText("Busy, call you later");
		// Losing focus is what stores the reply here; Done is checked separately below.
		reply.clearFocus();

		deliver(BOB, "Hey, are you free?");
		assertEquals(0, inbox(BOB).size());
		assertNull(notified());
		// The open rules screen shows the count of blocked messages.
		assertEquals("1", text(screen, R.id.blockedMessages));
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(BOB, sent.getDestinationAddress());
		// Only the start is checked, since the reply sent may be followed by more text.
		assertTrue(sent.getText().startsWith("Busy, call you later"));

		// Done keeps a reply text still being typed.
		reply.requestFocus();
		reply.setText("In a meeting");
		screen.findViewById(R.id.done_button).performClick();
		// The reply is stored under "auto_reply_text" followed by the number.
		assertEquals("In a meeting", PersistentSharedPreferences.getInstance(main).getString("auto_reply_text" + BOB));
	}

	/**
	 * Two installs on one phone. An end is its number: Ann's install keeps what it knows of Bob
	 * under Bob's number (Bob's thread, the key preference of Bob's number), Bob's install keeps
	 * Ann under Ann's, so the two share no record and each end's conversation is the thread of the
	 * other's number. A text the app sends to Bob was sent by Ann's end: it is delivered as from
	 * Ann, so it lands in Bob's end (Ann's thread); the other way likewise. Only a key's own
	 * preferences (timestamp, active flag: named by the key's value) are one for both ends, which
	 * hold the same key once agreed.
	 */
	@Test
	public void twoInstallsAgreeOnTheOlderKeyAndTextEncrypted() throws Exception
	{
		// Installed before any send, so every text is recorded for the other end.
		EverySms.install();
		MainActivity main = SendingTest.newUser();
		compose(main, "Bob <" + BOB + ">", "Hi Bob, it's Ann");
		compose(main, "Ann <" + ALICE + ">", "Hi Ann, Bob here");
		Conversation annEnd = Conversation.get(Host.context(), Uri.parse("sms:" + BOB), true);
		Conversation bobEnd = Conversation.get(Host.context(), Uri.parse("sms:" + ALICE), true);
		// Bob's end reads Ann's text and sends a new key; Ann's end reads Bob's text before that
		// key comes, and makes a newer one.
		step();
		// The first step gives Bob's end its key, which is the older one.
		String older = bobEnd.getEncryptionKey(0).mKeyValue;
		step();
		assertNotEquals(older, annEnd.getEncryptionKey(0).mKeyValue);
		// Texts pass back and forth until both ends hold the older key.
		exchange();
		assertEquals(older, annEnd.getEncryptionKey(0).mKeyValue);
		assertEquals(older, bobEnd.getEncryptionKey(0).mKeyValue);
		assertTrue(annEnd.getEncryptionKey(0).isActive(main));
		// No key message shows: each end's inbox holds the other's text only.
		assertEquals("[Hi Bob, it's Ann]", inbox(ALICE).toString());
		assertEquals("[Hi Ann, Bob here]", inbox(BOB).toString());

		// Each end writes in the other's thread: hex frames on the wire, plain text on arrival.
		for (String[] turn : new String[][] { { ALICE, BOB, "See you at six" }, { BOB, ALICE, "Great, see you" } })
		{
			open(main, turn[0]);
			SendingTest.send(main, turn[2]);
			// One send makes two SMS, for example "1234]~F/~NFrames=1" and "1234]~F/0~3fa9…": a
			// four-digit id, then the frame count or a hex frame.
			assertEquals(2, EverySms.sSent.size());
			for (String[] sms : EverySms.sSent)
				assertTrue(sms[1].matches("\\d{4}\\]~F/(0~[0-9a-f]+|~NFrames=1)"));
			exchange();
			open(main, turn[1]);
			assertEquals(turn[2], lastBubble(main));
		}
	}

	@Test
	public void resyncUninstallAndArnMessagesAreActedOnNotShown() throws Exception
	{
		Conversation conv = Conversation.get(Host.context(), Uri.parse("sms:" + ALICE), true);
		String key = conv.createEncryptionKey(0).mKeyValue;
		// A resync request is answered with a key message that counts as one frame.
		deliver(ALICE, CipherUtils.RESYNC_KEYS);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(ALICE, sent.getDestinationAddress());
		assertTrue(sent.getText().matches("\\d{4}\\]~F/~NFrames=1"));

		// The ARN comes framed between the header and footer: it is stored on the contact, not
		// shown, and the key is kept.
		String arn = "arn:aws:sns:us-west-2:123456789012:endpoint/GCM/PrivateTexting/5f1d";
		for (String frame : CipherUtils.fillFramesWithMessage(PushMessages.mArnHeader + arn + PushMessages.mArnFooter))
			deliver(ALICE, frame);
		assertEquals(arn, Contact.get(ALICE, true).getEndPointArn(Host.context()));
		assertEquals(0, inbox(ALICE).size());
		assertEquals(key, conv.getEncryptionKey(0).mKeyValue);

		// The uninstall notice drops the key: after the warning the next text goes plain.
		MainActivity main = SendingTest.newUser();
		// The uninstall notice is "This contact" followed by the uninstall message, then the promo
		// signature.
		String uninstalled = "This contact" + Host.context().getString(R.string.validate_uninstall_message);
		deliver(ALICE, uninstalled + SendingTest.promo());
		assertTrue(PersistentSharedPreferences.getInstance(Host.context()).getBooleanComplex("show_warning_dialog_on_next_send_" + ALICE, false));
		assertFalse(conv.isSecure());
		compose(main, "Ann <" + ALICE + ">", "Are you still there?");
		// The positive button accepts the warning, and the text goes out plain with the signature.
		SendingTest.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Are you still there?" + SendingTest.promo(), SendingTest.lastSms(ALICE));
		assertFalse(conv.isSecure());
		// A text with the promo signature from a new install starts a key exchange again.
		deliver(ALICE, "I'm back" + SendingTest.promo());
		assertTrue(conv.isSecure());
		assertTrue(SendingTest.lastSms(ALICE).matches("\\d{4}\\]~F/~NFrames=\\d"));
	}

	@Test
	public void framesAreHeldUntilWholeAndInterleavedMessagesDoNotMix() throws Exception
	{
		Conversation conv = Conversation.get(Host.context(), Uri.parse("sms:" + ALICE), true);
		String key = conv.createEncryptionKey(0).mKeyValue;
		String[] first = CipherUtils.fillFramesWithMessage(conv.encryptMessage("The first message, long enough for two frames"));
		// Without the wait, both messages could get the same id and their frames would mix.
		Thread.sleep(5); // a message id is the last four digits of the time
		String[] second = CipherUtils.fillFramesWithMessage(conv.encryptMessage("And the second, which came in between"));
		// Three frames: a header and two frames of text.
		assertEquals(3, first.length);

		deliver(ALICE, first[0]);
		deliver(ALICE, second[0]);
		deliver(ALICE, first[1]);
		// Nothing is stored until every frame of a message has come.
		assertEquals(0, inbox(ALICE).size());
		deliver(ALICE, second[1]);
		deliver(ALICE, second[2]);
		deliver(ALICE, first[2]);
		List<String> plain = new ArrayList<String>();
		for (String body : inbox(ALICE))
			plain.add(CipherUtils.decrypt(body, key).trim());
		// The second message became whole first, so it is stored first.
		assertEquals("[And the second, which came in between, The first message, long enough for two frames]", plain.toString());

		// Two texts reach the running service back to back: each is stored and shown as it came.
		while (app().getNextStartedActivity() != null)
			continue;
		// A thread snapshot, so the service's worker threads can be told apart and joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ProcessMessagesService service = Robolectric.buildService(ProcessMessagesService.class).create().get();
		for (String[] sms : new String[][] { { BOB, "Lunch at one?" }, { "+15550003333", "Running late" } })
			service.onStartCommand(new Intent(ProcessMessagesService.RECEIVER_ACTION_SMS).putExtra("address", sms[0]).putExtra("message", sms[1]), 0, 1);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getPriority() == Thread.MIN_PRIORITY)
				thread.join(30000);
		assertEquals("[Lunch at one?]", inbox(BOB).toString());
		assertEquals("[Running late]", inbox("+15550003333").toString());
		List<String> shown = new ArrayList<String>();
		for (Intent opened; (opened = app().getNextStartedActivity()) != null;)
			if (UnlockActivity.class.getName().equals(opened.getComponent().getClassName()))
				shown.add(opened.getStringExtra("address") + ": " + opened.getStringExtra("message"));
		// The worker threads may finish in either order.
		Collections.sort(shown);
		assertEquals("[" + BOB + ": Lunch at one?, +15550003333: Running late]", shown.toString());
	}

	/** Delivers a text from a number as one SMS_DELIVER broadcast (70 characters a PDU), then runs what it starts. */
	static void deliver(String from, String text) throws Exception
	{
		List<byte[]> pdus = new ArrayList<byte[]>();
		// UCS-2 text takes 2 bytes a character, and 140 bytes fit one PDU: 150 characters make 70,
		// 70 and 10. An empty text makes no PDU.
		for (int start = 0; start < text.length(); start += 70)
			pdus.add(deliverPdu(from, text.substring(start, Math.min(text.length(), start + 70))));
		// setPackage keeps the broadcast to this app's receivers.
		Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(Host.context().getPackageName());
		intent.putExtra("pdus", pdus.toArray(new Object[0])).putExtra("format", "3gpp");
		Host.context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	/** A 3GPP SMS-DELIVER PDU: no SMSC, the originating address, a time stamp, UCS-2 text. */
	static byte[] deliverPdu(String from, String text)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// An SMSC length of 0 means no SMSC.
		pdu.write(0);
		// 0x04 is the SMS-DELIVER first octet.
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 for "15550001111".
		pdu.write(digits.length());
		// 0x91 marks an international number, 0x81 any other.
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// A protocol id of 0, a coding of 0x08 (UCS-2), seven time-stamp octets, then the text
		// length in bytes (at most 140).
		pdu.writeBytes(new byte[] { 0, 0x08, 0x52, 0x10, 0x21, 0x01, 0x03, 0x00, 0x00, (byte) body.length });
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	/** Runs the receiving services started since, as Android would, until none is left and their work is done. */
	static void runStartedServices() throws Exception
	{
		Intent next;
		// Each start gets its own start id, counting from 1.
		for (int id = 1; (next = app().getNextStartedService()) != null; id++)
		{
			Class<?> type = Class.forName(next.getComponent().getClassName());
			// Only the receiving services are run; other starts are dropped.
			if (type != SmsReceiverService.class && type != ProcessMessagesService.class)
				continue;
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			// The thread snapshot is taken just before the start, so any new lowest-priority
			// thread belongs to this service.
			Robolectric.buildService(type.asSubclass(Service.class), next).create().startCommand(0, id);
			// ProcessMessagesService stores a text on a thread of its own (at the lowest priority).
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (!before.contains(thread) && thread.getPriority() == Thread.MIN_PRIORITY)
					thread.join(30000);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
	}

	/** Robolectric's SmsManager shadow keeping every (single part) text sent, not only the last. */
	static class EverySms extends ShadowSmsManager
	{
		static final List<String[]> sSent = new ArrayList<String[]>();

		/** SmsManager.getDefault() is one object for the whole run: its shadow becomes this (to later tests, Robolectric's). */
		static void install()
		{
			ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", new EverySms());
			sSent.clear();
		}

		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent sent, PendingIntent delivered)
		{
			sSent.add(new String[] { to, text });
			// super keeps the last-sent params that other tests read.
			super.sendTextMessage(to, center, text, sent, delivered);
		}
	}

	/** Hands the first text sent to the end it went to, as from the end that sent it. */
	static void step() throws Exception
	{
		String[] sms = EverySms.sSent.remove(0);
		// A text to Bob was sent by Ann's end, so it arrives as from Ann, and the other way
		// likewise.
		deliver(sms[0].equals(BOB) ? ALICE : BOB, sms[1]);
	}

	/** Hands on the texts sent until both ends fall quiet. */
	static void exchange() throws Exception
	{
		// Capped at 40 hand-offs, so ends that never fall quiet fail the assert instead of
		// looping.
		for (int i = 0; i < 40 && !EverySms.sSent.isEmpty(); i++)
			step();
		assertEquals(0, EverySms.sSent.size());
	}

	static void compose(MainActivity main, String to, String text) throws InterruptedException
	{
		SendingTest.menu(main, R.id.new_message);
		((TextView) SendingTest.pane(main).findViewById(R.id.contact)).setText(to);
		SendingTest.send(main, text);
	}

	static List<String> inbox(String address)
	{
		List<String> bodies = new ArrayList<String>();
		// Oldest first, so bodies are in arrival order.
		try (Cursor c = Host.context().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "body" },
				"thread_id=?", new String[] { String.valueOf(threadOf(address)) }, "date ASC"))
		{
			while (c.moveToNext())
				bodies.add(c.getString(0));
		}
		return bodies;
	}

	/** How many texts of the thread are unread or unseen. */
	static int unseen(String address)
	{
		try (Cursor c = Host.context().getContentResolver().query(Uri.parse("content://sms"), null,
				"thread_id=? AND (read=0 OR seen=0)", new String[] { String.valueOf(threadOf(address)) }, null))
		{
			return c.getCount();
		}
	}

	static long threadOf(String address)
	{
		return Telephony.Threads.getOrCreateThreadId(Host.context(), address);
	}

	/** The new-message notification as "title: text", null when none shows. */
	static String notified()
	{
		NotificationManager nm = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// 1230 is the id the new-message notification uses.
		Notification n = shadowOf(nm).getNotification(1230);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static ShadowApplication app()
	{
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The unlock screen the new message opened. */
	static UnlockActivity unlockScreen()
	{
		Intent intent = app().getNextStartedActivity();
		assertEquals(UnlockActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
	}

	/** Drags the jog control's knob to one end: -1 dismiss, +1 unlock. */
	static void swipe(UnlockActivity unlock, int direction) throws InterruptedException
	{
		View jog = unlock.findViewById(R.id.dismissUnlockJogButtons);
		// The knob is dragged 95% of the way to an edge: with a width of 200, from 100 to 195 (+1)
		// or to 5 (−1).
		float x = jog.getWidth() / 2f, y = jog.getHeight() / 2f, end = x + direction * x * 0.95f;
		long t = SystemClock.uptimeMillis();
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + end) / 2, y, 0));
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
		settle();
	}

	/** Slides the list in and taps the row whose name starts with the text. */
	static void open(MainActivity main, String name) throws InterruptedException
	{
		View row = row(main, name);
		ListView list = main.mConversationListingFragment.getListView();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	static View row(MainActivity main, String name) throws InterruptedException
	{
		// Opening the sliding menu lays out the conversation rows.
		main.getSlidingMenu().showMenu(true);
		settle();
		ListView list = main.mConversationListingFragment.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			// Matches a name or a number prefix, and the first row that matches wins.
			if (text(list.getChildAt(i), R.id.contactName).startsWith(name))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row of " + name);
	}

	/** The open conversation's last bubble, scrolled to: a text the other end sent. */
	static String lastBubble(MainActivity main) throws InterruptedException
	{
		ListView list = (ListView) SendingTest.pane(main).findViewById(android.R.id.list);
		// Selecting the last item lays out its row as the last child.
		list.setSelection(list.getCount() - 1);
		settle();
		View them = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.themText);
		// The bubble may be a TextSwitcher, whose shown child holds the text.
		return text(them instanceof TextSwitcher ? ((TextSwitcher) them).getCurrentView() : them, 0).trim();
	}

	static String text(View view, int id)
	{
		// An id of 0 reads the view itself.
		return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
	}
}
