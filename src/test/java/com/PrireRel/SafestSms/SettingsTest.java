/*
 * Robolectric tests of the settings screens, themes, bubble colours, backup and restore, and the
 * licence and welcome flow. Each test starts MainActivity through AppTestSupport and reaches
 * screens by clicking rows of the real ListViews. Robolectric does not launch an activity that a
 * click starts; start() takes its intent off the application's queue and builds it, checking the
 * class. Stored texts are compared as sorted "address|body|type" strings, so a restore is judged
 * equal to the list taken before the wipe.
 */
package com.PrireRel.SafestSms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.PrireRel.SafestSms.UserInterface.BubblePreferences;
import com.PrireRel.SafestSms.UserInterface.EditPreferencesActivity;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.MmsApnDialogPreferences;
import com.PrireRel.SafestSms.UserInterface.RestoreMessagesUI;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

/** Settings, themes, bubble colours, the main menu, backup and restore, and the first run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void settingsSetMessageLimitsAndOpenTheirScreens() throws Exception
	{
		MainActivity main = startPastLicence();
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The call returns true only when the settings item was handled; that click queues
		// EditPreferencesActivity for start().
		assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.settings, 0));
		PreferenceActivity settings = (PreferenceActivity) start(main, EditPreferencesActivity.class);

		clickPreference(settings, "pref_key_auto_delete");
		clickPreference(settings, "_MaxSmsMessagesPerThread");
		// Position 3 of the limit list is expected to be 500, as the summary and the stored int
		// below show.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		AppTestSupport.settle();
		String limitSummary = settings.getString(R.string.delete_old_text_message_limit_summary);
		assertEquals("500 " + limitSummary, settings.findPreference("_MaxSmsMessagesPerThread").getSummary().toString());
		// Only the SMS limit was changed, so the MMS summary shows the value the MMS limit holds
		// here, 20.
		assertEquals("20 " + limitSummary, settings.findPreference("_MaxMmsMessagesPerThread").getSummary().toString());
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(settings);
		// The int is stored under "MaxSmsMessagesPerThread", without the underscore of the
		// preference key.
		assertEquals(500, prefs.getInt("MaxSmsMessagesPerThread"));
		assertTrue(prefs.getBooleanComplex("pref_key_auto_delete", false));
		clickPreference(settings, "pref_conversation_use_signature");
		// Turning the signature on stores an empty string as the signature text, not null.
		assertEquals("", prefs.getString("pref_conversation_signature"));
		assertNull(settings.findPreference("conversationBackgroundColor"));

		// Each of these rows must start the named activity; start() fails if the queued intent is
		// for another class.
		clickPreference(settings, "bubbleSettings");
		start(settings, BubblePreferences.class);
		clickPreference(settings, "apnSettings");
		start(settings, MmsApnDialogPreferences.class);
		clickPreference(settings, "themeSettings");
		// Theme item 1 finishes main, and the MainActivity queued in its place runs with
		// AppThemeDark.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertTrue(main.isFinishing());
		assertEquals(R.style.AppThemeDark, ((MainActivity) start(settings, MainActivity.class)).getThemeResId());
	}

	@Test
	public void themeFromMainMenuRestartsMainInIt() throws Exception
	{
		MainActivity main = startPastLicence();
		clickMainMenuRow(main, R.string.main_menu_themes);
		// Theme item 2 from the main menu gives AppThemeGrey in the restarted activity.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertTrue(main.isFinishing());
		assertEquals(R.style.AppThemeGrey, ((MainActivity) start(main, MainActivity.class)).getThemeResId());
	}

	@Test
	public void bubblesTakeTheChosenColours() throws Exception
	{
		// The host is installed and messages inserted before main starts, so the thread exists
		// when the listing loads.
		Host.install();
		AppTestSupport.insertSms("+15550001111", "Hi", "inbox");
		AppTestSupport.insertSms("+15550001111", "Hello", "sent");
		MainActivity main = startPastLicence();
		clickMainMenuRow(main, R.string.bubble_settings);
		// Instrumentation takes main through pause and stop, then later restart, start and resume,
		// as when coming back from the colour screen, so the chosen colours are read on return.
		Instrumentation phone = new Instrumentation();
		phone.callActivityOnPause(main);
		phone.callActivityOnStop(main);
		Activity bubbles = start(main, BubblePreferences.class);
		// Swatch 2 of the "me" row and swatch 5 of the "them" row are clicked; each call returns
		// the colour decoded from the swatch's description.
		int me = clickSwatch(bubbles, R.id.bubble_me_colors, 2);
		int them = clickSwatch(bubbles, R.id.bubble_them_colors, 5);
		bubbles.finish();
		phone.callActivityOnRestart(main);
		phone.callActivityOnStart(main);
		phone.callActivityOnResume(main);
		AppTestSupport.settle();

		main.getSlidingMenu().showMenu(true);
		ListView list = (ListView) main.mConversationListingFragment.getView().findViewById(android.R.id.list);
		long thread = Telephony.Threads.getOrCreateThreadId(main, "+15550001111");
		// The row is found by its thread id rather than by position.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == thread)
				clickRow(list, i);
		AppTestSupport.settle();
		// Each bubble's background must carry a filter of the chosen colour in MULTIPLY mode.
		assertEquals(new PorterDuffColorFilter(me, PorterDuff.Mode.MULTIPLY), main.findViewById(R.id.meText).getBackground().getColorFilter());
		assertEquals(new PorterDuffColorFilter(them, PorterDuff.Mode.MULTIPLY), main.findViewById(R.id.themText).getBackground().getColorFilter());
		// Text in black, as it reads on these light colours.
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.themText)).getCurrentTextColor());
	}

	@Test
	public void backupRestoresTheConversationsAfterTheStoreIsWiped() throws Exception
	{
		Host.install();
		// Markup characters, an ampersand, quotes and a newline test that bodies survive the
		// backup's escaping.
		AppTestSupport.insertSms("+15550001111", "Hi <b> & \"you\"", "inbox");
		AppTestSupport.insertSms("+15550001111", "Two\nlines", "sent");
		AppTestSupport.insertSms("+15550002222", "See you", "inbox");
		// 0x89 is outside the byte range, so it needs the cast; these seven bytes must come back
		// unchanged after the restore.
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// One text-only MMS and one picture MMS are added beside the texts.
		insertMms("+15550001111", null);
		insertMms("+15550003333", picture);
		MainActivity main = startPastLicence();
		ContentResolver resolver = main.getContentResolver();
		List<String> before = messages(resolver);

		clickMainMenuRow(main, R.string.backup_messages);
		AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(backup).getView()).setText("three");
		backup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		// The name typed in the dialog, "three", becomes the start of the zip's name in the
		// external files folder.
		assertTrue(main.getExternalFilesDir(null).toPath().resolve("three_qtouch_backup.zip").toFile().exists());

		// Deleting every conversation leaves no SMS rows, so the equality below can come only from
		// the restore.
		resolver.delete(Uri.parse("content://mms-sms/conversations"), null, null);
		assertEquals(0, messages(resolver).size());
		clickMainMenuRow(main, R.string.restore_messages);
		ListView zips = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.restore_listview);
		// Exactly one backup zip is offered, the one just written.
		assertEquals(1, zips.getCount());
		clickRow(zips, 0);
		assertEquals(before, messages(resolver));

		Cursor mms = resolver.query(Uri.parse("content://mms"), new String[] { "_id", "thread_id" }, null, null, null);
		assertTrue(mms.moveToFirst());
		assertEquals(Telephony.Threads.getOrCreateThreadId(main, "+15550003333"), mms.getLong(1));
		// The first MMS row read back must be in the picture's thread, and its part's bytes must
		// equal the original.
		Cursor part = resolver.query(Uri.parse("content://mms/" + mms.getLong(0) + "/part"), new String[] { "_id" }, null, null, null);
		assertTrue(part.moveToFirst());
		assertArrayEquals(picture, read(resolver.openInputStream(Uri.parse("content://mms/part/" + part.getLong(0)))));
		mms.close();
		part.close();

		// A picture missing from a backup leaves the rest restored; a broken backup says it failed.
		File xml = new File(main.getExternalFilesDir(null), "restore/gone_qtouch_backup.xml");
		Files.write(xml.toPath(), ("<conversations><conversation recipient=\"+15550004444\"><mms_message date=\"1700000000000\" address=\"+15550004444\" mediaId_mms=\"77\"/></conversation>"
				+ "<conversation recipient=\"+15550005555\"><sms_message body=\"Still here\" type=\"1\" date=\"1700000000000\"/></conversation></conversations>").getBytes());
		RestoreMessagesUI.parseXML(xml);
		// The missing picture does not stop the text of the other conversation from being
		// restored.
		assertTrue(messages(resolver).contains("+15550005555|Still here|1"));
		// A root element left unclosed makes the parse fail, which is reported with the "Restore
		// failed" toast.
		Files.write(xml.toPath(), "<conversations>".getBytes());
		RestoreMessagesUI.parseXML(xml);
		assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unzipKeepsEntriesInsideTheFolder() throws Exception
	{
		File folder = Files.createTempDirectory("restore").toFile();
		File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The first entry's name climbs one folder with "../", so extracting it as named would
		// write beside the target folder; each entry's content is its own name.
		for (String name : new String[] { "../" + folder.getName() + "-outside.png", "b_qtouch_backup.xml" })
		{
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
		}
		out.close();
		new Decompress(zip.getPath(), folder.getPath()).unzip();
		assertTrue(new File(folder, "b_qtouch_backup.xml").exists());
		// The normal entry is extracted, and nothing is written outside the folder.
		assertFalse(new File(folder.getParentFile(), folder.getName() + "-outside.png").exists());
	}

	@Test
	public void declineOfTheLicenceClosesTheApp() throws Exception
	{
		MainActivity main = AppTestSupport.startMain();
		// Declining the licence finishes main.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void acceptingTheLicenceStartsTheWelcomeConversation() throws Exception
	{
		MainActivity main = startPastLicence();
		List<String> welcome = messages(main.getContentResolver());
		assertEquals(1, welcome.size());
		// The single stored row is an incoming text from the promo sender with type 1.
		assertTrue(welcome.get(0).startsWith("promo.sender@mail.example|") && welcome.get(0).endsWith("|1"));
		// The stored body lacks "Welcome", yet the bubble shows the welcome line, so the shown
		// text differs from the stored one.
		assertFalse(welcome.get(0).contains("Welcome"));
		assertEquals("Welcome from Private Text Messaging", ((TextView) main.findViewById(R.id.themText)).getText().toString().trim());
		assertTrue(((TextView) main.findViewById(R.id.msgEditText)).getText().toString().startsWith("Try it."));

		main.findViewById(R.id.sendButton).performClick();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Up to 20 settle rounds, re-reading the latest dialog each time, because later dialogs
		// replace the earlier ones.
		for (int i = 0; i < 20 && !last.isShowing(); i++)
		{
			AppTestSupport.settle();
			last = ShadowAlertDialog.getLatestAlertDialog();
		}
		// The first-run send leaves five texts in the store and ends on the encryption dialog,
		// which reads "Secured".
		assertEquals(5, messages(main.getContentResolver()).size());
		assertEquals(main.getString(R.string.menu_encryption), shadowOf(last).getTitle().toString());
		assertEquals("Secured", ((TextView) last.findViewById(R.id.encrypt_status_message)).getText().toString());
	}

	private static MainActivity startPastLicence() throws Exception
	{
		MainActivity main = AppTestSupport.startMain();
		AppTestSupport.acceptLicence(main);
		AppTestSupport.settle();
		return main;
	}

	/** Builds the activity the last click started, checking its class. */
	private static Activity start(Activity from, Class<? extends Activity> expected) throws Exception
	{
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// built only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() runs the lifecycle up to a resumed, visible activity before the test goes on.
		Activity started = Robolectric.buildActivity(expected, intent).setup().get();
		AppTestSupport.settle();
		return started;
	}

	/** Opens the main menu with the action bar's home button and taps the row. */
	private static void clickMainMenuRow(MainActivity main, int titleRes) throws Exception
	{
		View home = main.getWindow().getDecorView().findViewById(android.R.id.home);
		// Walks up from android.R.id.home to the first ancestor with a click listener, which is
		// the view that opens the menu.
		while (!home.hasOnClickListeners())
			home = (View) home.getParent();
		home.performClick();
		ListView menu = (ListView) main.findViewById(R.id.main_menu_frame).findViewById(android.R.id.list);
		assertTrue(menu.isShown());
		for (int i = 0; i < menu.getCount(); i++)
			if (main.getString(titleRes).equals(menu.getItemAtPosition(i)))
				clickRow(menu, i);
		AppTestSupport.settle();
	}

	private static void clickPreference(PreferenceActivity settings, String key) throws Exception
	{
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference)
				clickRow(list, i);
		AppTestSupport.settle();
	}

	private static void clickRow(ListView list, int position)
	{
		// getView with a null convertView builds a fresh row view, passed as the clicked view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	private static int clickSwatch(Activity bubbles, int rowId, int index)
	{
		View swatch = ((ViewGroup) bubbles.findViewById(rowId)).getChildAt(index);
		swatch.performClick();
		// Long.decode accepts a "#" hex string; intValue keeps the low 32 bits, so "#FF000000"
		// gives 4278190080 and then -16777216, which is Color.BLACK.
		return Long.decode(swatch.getContentDescription().toString()).intValue();
	}

	/** An MMS from address holding the picture, or a text when picture is null. */
	private static void insertMms(String address, byte[] picture) throws Exception
	{
		ContentResolver resolver = Host.context().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("thread_id", Telephony.Threads.getOrCreateThreadId(Host.context(), address));
		values.put("m_type", 132);
		Uri mms = resolver.insert(Uri.parse("content://mms/inbox"), values);
		values = new ContentValues();
		// A picture part gets image/png with no text column; a text part gets text/plain and a
		// fixed body.
		values.put("ct", picture == null ? "text/plain" : "image/png");
		values.put("text", picture == null ? "A text-only MMS" : null);
		Uri part = resolver.insert(Uri.parse(mms + "/part"), values);
		if (picture != null)
		{
			// The picture bytes are written through the part's own URI after the row exists.
			OutputStream out = resolver.openOutputStream(part);
			out.write(picture);
			out.close();
		}
		values = new ContentValues();
		values.put("address", address);
		values.put("type", 137);
		// The address row is added last, under the MMS's addr URI.
		resolver.insert(Uri.parse(mms + "/addr"), values);
	}

	/** Every SMS as "address|body|type", sorted. */
	private static List<String> messages(ContentResolver resolver)
	{
		List<String> rows = new ArrayList<String>();
		// Every SMS of every type is read; sorting afterwards makes the comparison independent of
		// row order.
		Cursor c = resolver.query(Uri.parse("content://sms"), new String[] { "address", "body", "type" }, null, null, null);
		while (c.moveToNext())
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
		Collections.sort(rows);
		return rows;
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads 256 bytes at a time until read returns -1, then closes the stream.
		for (int len; (len = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, len);
		in.close();
		return bytes.toByteArray();
	}
}
