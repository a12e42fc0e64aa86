/*
 * Robolectric tests that seed the SMS provider and contacts, launch MainActivity through
 * AppTestSupport, and then inspect two panes. One is the conversation list in the sliding menu's
 * behind view; the other is the open conversation in its content view. Host.install runs before
 * every test. The helpers slide the list in before looking up a row, and they match rows on the
 * start of the contact name. open taps a row the way a user would and then settles, so queued work
 * has run before anything is asserted.
 */
package com.PrireRel.SafestSms;

import static com.PrireRel.SafestSms.AppTestSupport.acceptLicence;
import static com.PrireRel.SafestSms.AppTestSupport.insertSms;
import static com.PrireRel.SafestSms.AppTestSupport.launch;
import static com.PrireRel.SafestSms.AppTestSupport.settle;
import static com.PrireRel.SafestSms.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.UserInterface.ConversationsListingFragment;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.TypeWriterTextView;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

/** The main screen: the start, the conversation list, an open conversation and drafts (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Thread addresses. BOB gets no contact, so his row's name label starts with the number
	 * itself, and row(activity, BOB) finds it that way.
	 */
	static final String ALICE = "+15550001111";
	static final String BOB = "+15550002222";

	@Before
	public void setUp()
	{
		// Runs before every test. The tests use Host.context() afterwards for preferences and
		// content resolvers.
		Host.install();
	}

	@Test
	public void startsWithSavedThemeListBehindAndConversationAsContent() throws Exception
	{
		// The theme index is stored before the activity starts, so it must be read when the
		// activity is created. The value 2 is expected to give AppThemeGrey.
		PersistentSharedPreferences.getInstance(Host.context()).putInt("global_theme", 2);
		MainActivity activity = startMain();

		assertEquals(R.style.AppThemeGrey, activity.getThemeResId());
		// content is the sliding menu's main view. The conversation fragment's view must sit
		// inside it, while the listing fragment's view must be inside the menu but outside
		// content, that is, in the behind pane.
		View content = activity.getSlidingMenu().getContent();
		View list = activity.mConversationListingFragment.getView();
		View pane = activity.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName()).getView();
		assertTrue(isInside(pane, content));
		assertTrue(isInside(list, activity.getSlidingMenu()) && !isInside(list, content));
		// The launcher start opens the list over a new message.
		assertTrue(activity.getSlidingMenu().isMenuShowing() && list.isShown());
	}

	@Test
	public void listShowsEachThreadAndRequeriesOnChange() throws Exception
	{
		// Two inbox messages from a named contact and one encrypted sent message to an unnamed
		// number. The first row should show the name, the count 2 and the last text; the second
		// should show the encrypted placeholder and the secure marker.
		AppTestSupport.addContact("Alice Smith", ALICE);
		insertSms(ALICE, "Hi", "inbox");
		insertSms(ALICE, "Lunch at noon?", "inbox");
		Conversation bobs = Conversation.get(Host.context(), Uri.parse("sms:" + BOB), true);
		// The thread needs a key before encryptMessage. The stored body is cipher text, which the
		// row must show as R.string.encrypted_string.
		bobs.createEncryptionKey(0);
		insertSms(BOB, bobs.encryptMessage("See you"), "sent");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// A screen over it pauses and resumes the list without stopping it; it keeps one observer.
		controller.pause().resume();
		settle();
		assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).stream()
				.filter(o -> o.getClass().getEnclosingClass() == ConversationsListingFragment.class).count());

		View alice = row(activity, "Alice Smith");
		// The name label carries the message count in parentheses, followed by a trailing space.
		assertEquals("Alice Smith (2) ", text(alice, R.id.contactName));
		assertEquals("Lunch at noon?", text(alice, R.id.itemText));
		assertTrue(text(alice, R.id.timeStamp).length() > 0);
		assertEquals("2", text(alice, R.id.unreadCount));
		assertEquals(View.INVISIBLE, alice.findViewById(R.id.contactSecureMessages).getVisibility());
		View bob = row(activity, BOB);
		assertEquals(activity.getString(R.string.encrypted_string), text(bob, R.id.itemText));
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.unreadCount).getVisibility());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.contactSecureMessages).getVisibility());
		((TFConversationListItem) bob).setPresenceIcon(R.drawable.ic_locked);
		assertEquals(View.VISIBLE, bob.findViewById(R.id.presence).getVisibility());
		// The footer counts threads, so the two seeded threads give "2 " followed by the
		// conversations string.
		assertEquals("2 " + activity.getString(R.string.conversations), footer(activity));

		// A message from a third number after launch must reach the list without a relaunch,
		// through the registered observer. settle lets the requery run, and the footer then goes
		// from 2 to 3.
		insertSms("+15550003333", "New here", "inbox");
		settle();
		assertEquals("New here", text(row(activity, "+15550003333"), R.id.itemText));
		assertEquals("3 " + activity.getString(R.string.conversations), footer(activity));
	}

	@Test
	public void openingThreadShowsBubblesDecryptedAndContactTitle() throws Exception
	{
		AppTestSupport.addContact("Alice Smith", ALICE);
		insertSms(ALICE, "Hello from Alice", "inbox");
		insertSms(ALICE, "Hi Alice", "sent");
		Conversation conv = Conversation.get(Host.context(), Uri.parse("sms:" + ALICE), true);
		conv.createEncryptionKey(0);
		String cipher = conv.encryptMessage("Secret plan");
		// Confirms the stored body really differs from the plain text, so the bubble check below
		// is testing decryption.
		assertTrue(!cipher.equals("Secret plan"));
		insertSms(ALICE, cipher, "inbox");
		MainActivity activity = startMain();
		acceptLicence(activity);

		open(activity, "Alice Smith");
		// Bubbles in list order: received texts as them, the sent one as me, and the cipher text
		// shown deciphered.
		assertEquals("[them: Hello from Alice, me: Hi Alice, them: Secret plan]", bubbles(activity).toString());
		assertTrue(activity.getTitle().toString().contains("Alice Smith"));
		// Opened again: only the new bubbles' adapter hears that the list stopped.
		open(activity, "Alice Smith");
		// After the second open, exactly one receiver may listen for CONVERSATIONLIST_STOPPED. A
		// receiver left over from the first open's adapter would make the count 2.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("CONVERSATIONLIST_STOPPED")).size());
		// The list, slid in again, is still whole after the tap.
		assertNotNull(row(activity, "Alice Smith"));

		// The typewriter view types the new text in over an emptied one.
		TypeWriterTextView typed = new TypeWriterTextView(activity);
		// The view is set up with init before animateText. The main looper is idled for ten
		// seconds so the typing runs to its end before the full text is checked.
		typed.init();
		typed.animateText(new SpannableString("Secret plan"));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("Secret plan", typed.getText().toString());
	}

	@Test
	public void draftsAreKeptPerThreadAndForNewMessage() throws Exception
	{
		insertSms(ALICE, "Hello", "inbox");
		insertSms(BOB, "Hey", "inbox");
		ActivityController<MainActivity> first = launch();
		acceptLicence(first.get());
		// The first launch only accepts the licence and is torn down, so the later launches start
		// past it.
		first.pause().stop().destroy();

		// A new message left by stopping the app comes back on the next start.
		ActivityController<MainActivity> second = launch();
		// Text is typed into the new-message editor and the activity is destroyed. startMain must
		// then bring the text back into the new activity's editor.
		editText(second.get()).setText("Draft for new");
		second.pause().stop().destroy();
		MainActivity activity = startMain();
		assertEquals("Draft for new", editText(activity).getText().toString());

		// A thread's draft, left by opening another thread, comes back when it is opened again.
		open(activity, ALICE);
		editText(activity).setText("Draft for Alice");
		open(activity, BOB);
		// BOB's thread has no draft, so the editor comes up empty instead of keeping ALICE's text.
		assertEquals("", editText(activity).getText().toString());
		// conversationStatus marks a row that holds a draft: it is visible on ALICE's row and
		// invisible on BOB's.
		assertEquals(View.VISIBLE, row(activity, ALICE).findViewById(R.id.conversationStatus).getVisibility());
		assertEquals(View.INVISIBLE, row(activity, BOB).findViewById(R.id.conversationStatus).getVisibility());
		open(activity, ALICE);
		assertEquals("Draft for Alice", editText(activity).getText().toString());
	}

	/** Opens the list as the user slides it in and taps the row of that contact. */
	private static void open(MainActivity activity, String name) throws InterruptedException
	{
		// row slides the list in first if it is hidden, so the tap lands on a shown list.
		View row = row(activity, name);
		ListView list = activity.mConversationListingFragment.getListView();
		// performItemClick needs the adapter position and item id of the child, not its index
		// among the laid-out children.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The list row whose name starts with the text, the list slid in first. */
	private static View row(MainActivity activity, String name) throws InterruptedException
	{
		// getChildAt only sees rows that are laid out, so the menu is slid in and settled before
		// the search.
		if (!activity.getSlidingMenu().isMenuShowing())
		{
			activity.getSlidingMenu().showMenu(true);
			settle();
		}
		ListView list = activity.mConversationListingFragment.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// Skips children that are not TFConversationListItem. Matching on the start of the
			// name lets "Alice Smith" match even though the label also carries the count.
			if (row instanceof TFConversationListItem && text(row, R.id.contactName).startsWith(name))
				return row;
		}
		// The message gives the laid-out child count beside the adapter count, which shows whether
		// the row was simply off screen.
		throw new AssertionError("no row of " + name + " among " + list.getChildCount() + " of " + list.getCount());
	}

	private static String footer(MainActivity activity)
	{
		return text(activity.mConversationListingFragment.getView(), R.id.conversation_list_footer_text);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static TextView editText(MainActivity activity)
	{
		// The editor is looked up under send_sms inside the content view, so it is the
		// conversation pane's editor.
		return (TextView) activity.getSlidingMenu().getContent().findViewById(R.id.send_sms).findViewById(R.id.msgEditText);
	}

	/** The bubbles of the open conversation, top down, as "me: text" or "them: text". */
	private static List<String> bubbles(MainActivity activity)
	{
		// android.R.id.list in the content view is the open conversation's bubble list. Only its
		// laid-out children are read.
		ListView list = (ListView) activity.getSlidingMenu().getContent().findViewById(android.R.id.list);
		List<String> bubbles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View me = list.getChildAt(i).findViewById(R.id.meText);
			View them = list.getChildAt(i).findViewById(R.id.themText);
			// A row that holds a meText view counts as sent; any other row is read as received.
			bubbles.add((me != null ? "me: " + shown(me) : "them: " + shown(them)));
		}
		return bubbles;
	}

	private static String shown(View view)
	{
		// Bubble text can sit in a TextSwitcher, and its current child holds the text on screen.
		if (view instanceof TextSwitcher)
			view = ((TextSwitcher) view).getCurrentView();
		// A deciphered text keeps its cipher padding, which shows as one trailing space.
		return ((TextView) view).getText().toString().trim();
	}

	private static boolean isInside(View view, View ancestor)
	{
		// Walks up through the parents until one is not a View, which ends the walk at the root.
		// It returns true if the view itself or any ancestor is the one sought.
		for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null)
		{
			if (v == ancestor)
				return true;
		}
		return false;
	}
}
