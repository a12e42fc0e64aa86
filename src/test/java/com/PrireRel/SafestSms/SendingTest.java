package com.PrireRel.SafestSms;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.UserInterface.EncryptConversationUI;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.PromoConversationManager;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

/** Sending texts, plain and encrypted, as a new user does from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest
{
	/** What the sender puts at the end of a plain text. */
	static String promo()
	{
		// Expected plain SMS bodies end with this, but stored rows and bubbles do not, as the
		// asserts below show.
		return "\n" + Host.context().getString(R.string.promo_signature);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 rounds. Each round advances the main looper by 500 ms of scheduler time
		// and sleeps 20 ms of real time so other threads can post results, which is about 2 s of
		// real time at worst.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// The final check fails the test when the condition never became true within the rounds.
		assertTrue(condition.getAsBoolean());
	}

	static AlertDialog dialog()
	{
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A dismissed dialog counts as none, so waitFor(() -> dialog() != null) waits for a
		// showing dialog rather than the last one ever built.
		return d != null && d.isShowing() ? d : null;
	}

	static void click(int button) throws InterruptedException
	{
		// Throws NullPointerException when no dialog is showing, so callers first wait for one or
		// assert on one.
		dialog().getButton(button).performClick();
		AppTestSupport.settle();
	}

	static View pane(MainActivity activity)
	{
		// The fragment is looked up by its class name used as tag; if it is not added, getView is
		// called on null.
		return activity.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName()).getView();
	}

	static TextView field(MainActivity activity, int id)
	{
		// Searching inside the send_sms container makes ids such as sendButton resolve to the
		// composer's views.
		return (TextView) pane(activity).findViewById(R.id.send_sms).findViewById(id);
	}

	/** A new user: the launcher start, the licence accepted and the first run's tour (Send in the promo conversation) seen to its end. */
	static MainActivity newUser() throws InterruptedException
	{
		MainActivity activity = AppTestSupport.startMain();
		AppTestSupport.acceptLicence(activity);
		View send = field(activity, R.id.sendButton);
		// Send becomes enabled only once the tour's draft is ready, so the click waits for it; the
		// positive button then closes the dialog the first send ends in.
		waitFor(() -> send.isEnabled());
		send.performClick();
		waitFor(() -> dialog() != null);
		click(DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	static void menu(MainActivity activity, int item) throws InterruptedException
	{
		Shadows.shadowOf(activity).clickMenuItem(item);
		AppTestSupport.settle();
	}

	static void send(MainActivity activity, String text) throws InterruptedException
	{
		// Send is clicked straight after the text is set, so a recipient must already be in place
		// for the send to happen.
		field(activity, R.id.msgEditText).setText(text);
		field(activity, R.id.sendButton).performClick();
		AppTestSupport.settle();
	}

	static String lastSms(String to)
	{
		// The shadow keeps only the most recent single-part send, so this is read right after each
		// send; the destination is asserted first so a wrong number fails before the body
		// comparison.
		ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(to, sms.getDestinationAddress());
		return sms.getText();
	}

	static String lastMultipart(String to)
	{
		ShadowSmsManager.TextMultipartParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(to, sms.getDestinationAddress());
		// More than one part is required, so a text that fitted one SMS fails here; the parts are
		// joined with no separator to give back the whole body.
		assertTrue(sms.getParts().size() > 1);
		return String.join("", sms.getParts());
	}

	/** The bodies in content://sms/sent under the number's thread. */
	static List<String> sent(String number)
	{
		List<String> bodies = new ArrayList<String>();
		// The thread id is got or created for the number, so a number with no sent rows gives an
		// empty list rather than an error.
		String thread = String.valueOf(Telephony.Threads.getOrCreateThreadId(Host.context(), number));
		// Sorting by ascending date makes the list follow send order; try-with-resources closes
		// the cursor.
		try (Cursor c = Host.context().getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "body" },
				"thread_id=?", new String[] { thread }, "date ASC"))
		{
			while (c.moveToNext())
				bodies.add(c.getString(0));
		}
		return bodies;
	}

	/** The texts of the open conversation's bubbles. */
	static List<CharSequence> bubbles(MainActivity activity)
	{
		List<CharSequence> texts = new ArrayList<CharSequence>();
		ListView list = (ListView) pane(activity).findViewById(android.R.id.list);
		// Only the list's child views are read, so the result covers the bubbles laid out, not
		// every adapter row.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			// A row with no meText is read through themText, so outgoing and incoming bubbles both
			// appear in list order.
			View text = list.getChildAt(i).findViewById(R.id.meText);
			if (text == null)
				text = list.getChildAt(i).findViewById(R.id.themText);
			// A TextSwitcher is unwrapped to its current child, whose text is the one on screen.
			if (text instanceof TextSwitcher)
				text = ((TextSwitcher) text).getCurrentView();
			texts.add(((TextView) text).getText());
		}
		return texts;
	}

	@Test
	public void newMessageIsSentStoredAndShown() throws Exception
	{
		MainActivity activity = newUser();
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activity);
		// The signature is switched on before the new-message screen opens; it is appended after a
		// space, giving "Hello there -- Ann".
		prefs.putBooleanComplex("pref_conversation_use_signature", true);
		prefs.putString("pref_conversation_signature", "-- Ann");
		menu(activity, R.id.new_message);
		TextView to = (TextView) pane(activity).findViewById(R.id.contact);
		View send = field(activity, R.id.sendButton);
		assertTrue(to.isShown());
		field(activity, R.id.msgEditText).setText("Hello there");
		// Send stays disabled with text but no recipient, and again below with a recipient but
		// empty text.
		assertFalse(send.isEnabled());
		to.setText("Bob <+15550001111>");
		field(activity, R.id.msgEditText).setText("");
		assertFalse(send.isEnabled());

		send(activity, "Hello there");
		TextView status = (TextView) pane(activity).findViewById(R.id.conversationStatusText);
		// Right after the tap, the status line reads the sending string.
		assertEquals(activity.getString(R.string.sending_message), status.getText().toString());
		// Only the outgoing SMS carries the promo; the sent box and the bubble hold the text and
		// signature alone.
		assertEquals("Hello there -- Ann" + promo(), lastSms("+15550001111"));
		assertEquals("[Hello there -- Ann]", sent("+15550001111").toString());
		assertEquals("[Hello there -- Ann]", bubbles(activity).toString());

		// "A long text. " is 13 characters; 15 copies trimmed give 194 characters, and 201 once
		// the signature is added, more than one SMS holds, so it goes out multipart.
		String text = "A long text. ".repeat(15).trim();
		send(activity, text);
		assertEquals(text + " -- Ann" + promo(), lastMultipart("+15550001111"));
	}

	@Test
	public void replyAndSendToAreSent() throws Exception
	{
		MainActivity activity = newUser();
		activity.getSlidingMenu().showMenu(false);
		AdapterView<?> list = (AdapterView<?>) activity.mConversationListingFragment.getView().findViewById(android.R.id.list);
		// The thread count is taken before the insert so waitFor can see the listing refresh.
		int threads = list.getCount();
		AppTestSupport.insertSms("+15550003333", "Are you there?", "inbox");
		waitFor(() -> list.getCount() > threads);
		// Position 0 is expected to hold the thread of the message just inserted.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		AppTestSupport.settle();
		send(activity, "Yes I am");
		assertEquals("Yes I am" + promo(), lastSms("+15550003333"));
		assertEquals("[Yes I am]", sent("+15550003333").toString());
		// The incoming message comes before the reply in the bubbles.
		assertEquals("[Are you there?, Yes I am]", bubbles(activity).toString());

		// An ACTION_SENDTO intent with an smsto: URI builds a second MainActivity already
		// addressed to that number, with no menu steps.
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550004444"));
		MainActivity other = Robolectric.buildActivity(MainActivity.class, sendTo).setup().get();
		AppTestSupport.settle();
		send(other, "From another app");
		assertEquals("From another app" + promo(), lastSms("+15550004444"));
		assertEquals("[From another app]", sent("+15550004444").toString());
		assertEquals("[From another app]", bubbles(other).toString());
	}

	@Test
	public void textsToAKeyHolderGoEncryptedInFrames() throws Exception
	{
		MainActivity activity = newUser();
		String number = "+15550005555";
		// Creating and activating a key for the number before composing makes the next send to it
		// go encrypted.
		CipherUtils.createKey(activity, number);
		CipherUtils.activateKey(activity, number);
		String key = CipherUtils.getCurrentKeyForContact(activity, null, number).mKeyValue;
		menu(activity, R.id.new_message);
		((TextView) pane(activity).findViewById(R.id.contact)).setText("Di <" + number + ">");
		send(activity, "Meet me at noon");
		// Robolectric keeps the last text only: the closing frame. The sent box holds what the
		// sender reassembled from the frames it handed to SmsManager.
		assertTrue(lastSms(number).matches("\\d{4}\\]~F/~NFrames=1"));
		// The frames make exactly one stored row, whose body decrypts with the contact's key.
		List<String> stored = sent(number);
		assertEquals(1, stored.size());
		assertEquals("Meet me at noon", CipherUtils.decrypt(stored.get(0), key).trim());
		// The bubble may end in a space, which is removed before comparing.
		assertEquals("[Meet me at noon]", bubbles(activity).toString().replace(" ]", "]"));
		// A key message goes out in frames too, and is no message of the thread.
		CipherUtils.sendKey(activity, number);
		// The key message's frame count may be any single digit, and the sent box still holds one
		// row.
		assertTrue(lastSms(number).matches("\\d{4}\\]~F/~NFrames=\\d"));
		assertEquals(1, sent(number).size());

		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activity);
		// With always-ask on, Send opens the "Private Text" dialog; its negative button drops the
		// text, so the count below is 2: the encrypted text and the plain one.
		prefs.putBooleanComplex("always_ask_to_encrypt_before_sending", true);
		send(activity, "Not this one");
		assertEquals("Private Text", Shadows.shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		send(activity, "In plain");
		// The neutral button sends in plain, so the promo is appended.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("In plain" + promo(), lastSms(number));
		assertEquals(2, sent(number).size());

		prefs.putBooleanComplex("always_ask_to_encrypt_before_sending", false);
		// The warning flag is kept per number; the send waits on its dialog, so nothing is stored
		// until the positive button is clicked.
		prefs.putBooleanComplex("show_warning_dialog_on_next_send_" + number, true);
		send(activity, "After the warning");
		assertEquals(2, sent(number).size());
		click(DialogInterface.BUTTON_POSITIVE);
		// The third stored row, at index 2, is the encrypted text sent after the warning.
		assertEquals("After the warning", CipherUtils.decrypt(sent(number).get(2), key).trim());
		// The default passed is true, so this passes only if a false was stored, meaning the flag
		// was cleared.
		assertFalse(prefs.getBooleanComplex("show_warning_dialog_on_next_send_" + number, true));
	}

	@Test
	public void lockMenuShowsTheStateAndInvites() throws Exception
	{
		MainActivity activity = newUser();
		// After newUser the welcome conversation is open, and its lock dialog reads "Secured".
		menu(activity, R.id.encryption);
		assertEquals("Secured", ((TextView) dialog().findViewById(R.id.encrypt_status_message)).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);

		menu(activity, R.id.new_message);
		// The new-message screen has no conversation, so the lock menu shows a message in place of
		// the status dialog.
		menu(activity, R.id.encryption);
		assertEquals(activity.getString(R.string.you_need_to_select_a_conversation), Shadows.shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// With no conversation open no lock dialog is built; a thread gone from the store shows as not secure.
		assertFalse(EncryptConversationUI.showAlert(activity));
		// A thread id of "-1" is treated like no conversation; "9999" has no thread in the store,
		// so a dialog is built and shows "Not Secure".
		ConversationFragment.mThreadId = "-1";
		assertFalse(EncryptConversationUI.showAlert(activity));
		ConversationFragment.mThreadId = "9999";
		assertTrue(EncryptConversationUI.showAlert(activity));
		assertEquals("Not Secure", ((TextView) dialog().findViewById(R.id.encrypt_status_message)).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// mThreadId is static and shared, so it is reset to empty before the steps that follow.
		ConversationFragment.mThreadId = "";

		((TextView) pane(activity).findViewById(R.id.contact)).setText("Ed <+15550006666>");
		// This first send creates the thread and leaves it open for the lock menu.
		send(activity, "Hello");
		menu(activity, R.id.encryption);
		assertEquals("Not Secure", ((TextView) dialog().findViewById(R.id.encrypt_status_message)).getText().toString());
		// The neutral button leads to a second dialog whose positive button sends the invitation,
		// the install link and the promo, long enough for multipart.
		click(DialogInterface.BUTTON_NEUTRAL);
		click(DialogInterface.BUTTON_POSITIVE);
		String invitation = activity.getString(R.string.invite_to_secure_messaging) + "\n" + activity.getString(R.string.basic_install_link);
		assertEquals(invitation + promo(), lastMultipart("+15550006666"));
	}

	@Test
	public void smileysGoInAsShortcutsAndShowAsImages() throws Exception
	{
		MainActivity activity = newUser();
		menu(activity, R.id.new_message);
		((TextView) pane(activity).findViewById(R.id.contact)).setText("Cy <+15550007777>");
		field(activity, R.id.msgEditText).setText("Hi ");
		// The emoticon menu opens a list; item 0 appends ":-)" to the "Hi " already typed.
		menu(activity, R.id.add_emoticon);
		Shadows.shadowOf(dialog()).clickOnItem(0);
		assertEquals("Hi :-)", field(activity, R.id.msgEditText).getText().toString());
		// Send is clicked directly because send() would overwrite the text with the emoticon in
		// it.
		field(activity, R.id.sendButton).performClick();
		AppTestSupport.settle();
		// The shortcut goes out as text, and the bubble below shows it as one ImageSpan.
		assertEquals("Hi :-)" + promo(), lastSms("+15550007777"));
		Spanned bubble = (Spanned) bubbles(activity).get(0);
		assertEquals(1, bubble.getSpans(0, bubble.length(), ImageSpan.class).length);
		// Shortcuts ending in "$" or "\" come back from their images as written.
		assertEquals(":-$ :-\\", SmileyHelper.replaceEmoticonImageTagsWithStrings("<img src=\"emo_im_money_mouth\"> <img src=\"emo_im_undecided\">"));
	}
}
