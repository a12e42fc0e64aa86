package com.PrireRel.SafestSms;

import static com.PrireRel.SafestSms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.BubblePreferences;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.UserInterface.EditPreferencesActivity;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.host.Host;

/** Deleting threads and messages, the message menu and old-message pruning, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest
{
	/**
	 * Set by start (and again by startMain in the pruning test); every view helper reads it, so it
	 * must be set before they run.
	 */
	private MainActivity activity;

	@Before
	public void store() throws Exception
	{
		// The select mode is static: a test that fails inside it must not leave it on for the next.
		SelectionOverlay.mShowSelection = false;
		// The pending deletions are static too, so they are cleared for the same reason.
		SelectionOverlay.mListItemsToDelete.clear();
		// insertSms dates these one after the other, giving two threads of one text each.
		insertSms("+15550001111", "Hello there", "inbox");
		insertSms("+15550002222", "See you at six", "inbox");
	}

	private void start() throws Exception
	{
		activity = startMain();
		acceptLicence(activity);
	}

	// Job 4: deleting

	@Test
	public void deletesTheOpenThreadFromTheListMenuAndResetsThePane() throws Exception
	{
		start();
		open("+15550001111");
		// Kept so the test can check below that the pane has moved off the deleted thread.
		String threadId = ConversationFragment.getActiveThreadId();
		// The thread holds only "Hello there".
		assertEquals(1, bubbles().getCount());

		// The thread list lives in the sliding menu; it is shown without animation so its rows are
		// attached children that row() can find.
		activity.getSlidingMenu().showMenu(false);
		pick(row(threads(), "+15550001111"), "Delete conversation");
		confirm();

		// row() gives null once no visible row shows the number.
		assertNull(row(threads(), "+15550001111"));
		assertNotNull(row(threads(), "+15550002222"));
		assertEquals(0, count("address='+15550001111'"));
		assertNotEquals(threadId, ConversationFragment.getActiveThreadId());
		assertEquals(0, bubbles().getCount());
	}

	@Test
	public void deletesSelectedThreadsInSelectMode() throws Exception
	{
		start();
		open("+15550001111");
		activity.getSlidingMenu().showMenu(false);
		// Select mode gives each thread row a selection check.
		menu(R.id.delete_multiple_conversations);
		row(threads(), "+15550001111").findViewById(R.id.conversationSelectionCheck).performClick();
		row(threads(), "+15550002222").findViewById(R.id.conversationSelectionCheck).performClick();
		// Button one of the list's action bar deletes the checked threads once the dialog is
		// confirmed.
		activity.mConversationListingFragment.getView().findViewById(R.id.list_action_button_one).performClick();
		confirm();

		assertNull(row(threads(), "+15550001111"));
		assertNull(row(threads(), "+15550002222"));
		assertEquals(0, count("address LIKE '+1555000%'"));
		// With no thread left, the active thread id is the empty string.
		assertEquals("", ConversationFragment.getActiveThreadId());
		assertEquals(0, bubbles().getCount());
	}

	@Test
	public void deletesOneMessageThenSelectedMessages() throws Exception
	{
		// The uri is kept for its id; the thread now holds Hello there, Second, Third (sent) and
		// Fourth, four bubbles.
		Uri second = insertSms("+15550001111", "Second", "inbox");
		insertSms("+15550001111", "Third", "sent");
		insertSms("+15550001111", "Fourth", "inbox");
		// SMS and MMS ids are independent: an MMS elsewhere has the id of "Second"
		ContentValues values = new ContentValues();
		// Giving the MMS the same _id checks that deleting the SMS by id leaves the MMS alone.
		values.put("_id", Long.parseLong(second.getLastPathSegment()));
		Uri mms = Host.context().getContentResolver().insert(Uri.parse("content://mms"), values);
		start();
		open("+15550001111");
		assertEquals(4, bubbles().getCount());

		pick(row(bubbles(), "Second"), "Delete message");
		confirm();
		assertEquals(3, bubbles().getCount());
		assertEquals(0, count("body='Second'"));
		try (Cursor c = Host.context().getContentResolver().query(mms, null, null, null, null))
		{
			assertEquals(1, c.getCount());
		}

		// Select mode for messages, with a check on each bubble and a select-all box.
		menu(R.id.delete_multiple_messages);
		// Select all, then none
		CompoundButton all = (CompoundButton) pane().findViewById(R.id.list_action_select_all_check);
		// Checking all and then none leaves nothing selected, so only the two rows checked below
		// are deleted.
		all.performClick();
		settle();
		all.performClick();
		settle();
		row(bubbles(), "Third").findViewById(R.id.select_message_check).performClick();
		row(bubbles(), "Fourth").findViewById(R.id.select_message_check).performClick();
		pane().findViewById(R.id.list_action_button_one).performClick();
		confirm();
		// Only "Hello there" remains, and the thread row's preview must now show it.
		assertEquals(1, bubbles().getCount());
		assertEquals(1, count("address='+15550001111'"));
		assertNotNull(row(bubbles(), "Hello there"));
		activity.getSlidingMenu().showMenu(false);
		settle();
		assertTrue(shows(row(threads(), "+15550001111"), "Hello there"));

		// Select all takes the rows out of sight too
		for (int i = 0; i < 20; i++)
			insertSms("+15550001111", "More " + i, "inbox");
		// Lets the open thread pick up the 20 new rows before select mode starts.
		settle();
		menu(R.id.delete_multiple_messages);
		((CompoundButton) pane().findViewById(R.id.list_action_select_all_check)).performClick();
		settle();
		pane().findViewById(R.id.list_action_button_one).performClick();
		confirm();
		// Zero rows left shows that select all also covered bubbles that row() could not reach.
		assertEquals(0, count("address='+15550001111'"));
	}

	// Job 5: the message menu

	@Test
	public void messageMenuCopiesDeciphersOpensBubbleSettingsAndForwards() throws Exception
	{
		start();
		open("+15550001111");

		// Copy puts the bubble's text on the clipboard as the primary clip.
		pick(row(bubbles(), "Hello there"), "Copy message");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		pick(row(bubbles(), "Hello there"), "Decipher message");
		// A plain text cannot be deciphered, so the dialog says so; confirm closes it.
		assertEquals("Text is not private", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();

		pick(row(bubbles(), "Hello there"), "Bubble settings");
		// The started intent is read from the shadow, so BubblePreferences itself never runs.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BubblePreferences.class.getName(), started.getComponent().getClassName());

		pick(row(bubbles(), "Hello there"), "Forward");
		// Forward leaves the thread (active id empty) and prefills the compose box with the text.
		assertEquals("", ConversationFragment.getActiveThreadId());
		assertEquals("Hello there", ((TextView) pane().findViewById(R.id.send_sms).findViewById(R.id.msgEditText)).getText().toString());
	}

	@Test
	public void decipherShowsThePlainTextOfAnEncryptedMessage() throws Exception
	{
		// A key is made for the contact and the stored text is encrypted with it, so decipher has
		// a key to use.
		CipherUtils.createKey(Host.context(), "+15550003333");
		String key = CipherUtils.getCurrentKeyForContact(Host.context(), null, "+15550003333").mKeyValue;
		insertSms("+15550003333", CipherUtils.getInstance(Host.context()).encrypt("Meet at noon", key), "inbox");
		start();
		open("+15550003333");

		// The first bubble is taken by position, since its ciphertext is no text to match.
		pick(bubbles().getChildAt(0), "Decipher message");
		// Trimmed, so whitespace around the deciphered text does not matter.
		assertEquals("Meet at noon", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim());
	}

	// Job 7: old-message pruning

	@Test
	public void pruningKeepsTheNewestMessagesUpToTheLimitSetInSettings() throws Exception
	{
		// Inserted directly with fixed dates of 1000 to 52000 ms, so Message 1 is the oldest and
		// the order of ages is exact.
		for (int i = 1; i <= 52; i++)
		{
			ContentValues values = new ContentValues();
			values.put("address", "+15550004444");
			values.put("body", "Message " + i);
			values.put("date", i * 1000L);
			Host.context().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		}
		start();
		activity.getSlidingMenu().showMenu(false);
		settle();
		menu(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		EditPreferencesActivity settings = Robolectric.buildActivity(EditPreferencesActivity.class, intent).setup().get();
		// Auto delete is switched on first, then the limit list is opened; its first entry is the
		// limit the checks below expect (50).
		tap(settings, "pref_key_auto_delete");
		tap(settings, "_MaxSmsMessagesPerThread");
		ListView limits = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		limits.performItemClick(limits.getChildAt(0), 0, 0);
		settle();
		settings.finish();
		// Changing the setting deletes nothing by itself.
		assertEquals(52, count("address='+15550004444'"));

		// The list prunes in a thread of its own when it starts.
		activity = startMain();
		// Polls with up to ten more settles while more than 50 rows remain.
		for (int i = 0; i < 10 && count("address='+15550004444'") > 50; i++)
			settle();
		assertEquals(50, count("address='+15550004444'"));
		// With 52 rows and a limit of 50, the two oldest (dates 1000 and 2000) go and Message 3
		// stays.
		assertEquals(0, count("body='Message 1' OR body='Message 2'"));
		assertEquals(1, count("body='Message 3'"));
	}

	// helpers

	/** Taps the preference with key on the settings screen. */
	private static void tap(EditPreferencesActivity settings, String key) throws Exception
	{
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
			{
				// performItemClick takes the visible child, so the adapter position is shifted by
				// the first visible position.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				settle();
				return;
			}
		fail("no preference " + key);
	}

	private ListView threads()
	{
		return (ListView) activity.mConversationListingFragment.getView().findViewById(android.R.id.list);
	}

	private View pane()
	{
		// The conversation pane is found by its fragment tag, the fragment's class name.
		return activity.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName()).getView();
	}

	private ListView bubbles()
	{
		return (ListView) pane().findViewById(android.R.id.list);
	}

	private void open(String address) throws Exception
	{
		ListView list = threads();
		View row = row(list, address);
		// The clicked row must be visible; its adapter position comes from the view.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Picks an item of the action bar's menu (the overflow), as a tap on it does. */
	private void menu(int id) throws Exception
	{
		// Runs the options-panel item directly, as the window does when the overflow item is
		// tapped.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		settle();
	}

	/** The row of the list showing text. */
	private static View row(ListView list, String text)
	{
		// Only attached children are searched, first match in list order; null when none shows the
		// text.
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text))
				return list.getChildAt(i);
		return null;
	}

	private static boolean shows(View view, String text)
	{
		// Matches on contains, so part of a row's text is enough.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Clicks the positive button of the dialog now showing. */
	private static void confirm() throws Exception
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fails the test when the latest dialog is not showing.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static int count(String where)
	{
		// The where clause runs over every SMS box, inbox and sent alike.
		try (Cursor c = Host.context().getContentResolver().query(Uri.parse("content://sms"), null, where, null, null))
		{
			return c.getCount();
		}
	}
}
