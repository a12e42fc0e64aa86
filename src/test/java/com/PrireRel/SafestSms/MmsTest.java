/*
 * Robolectric tests of the MMS path against a local Mmsc started for each test in setUp and
 * stopped in tearDown. A PDU delivered to ProcessMessagesService must become a stored notification
 * row, a system notification and a download bubble. A picture attached in one thread is sent to
 * the Mmsc and then downloaded in another thread as the same bitmap. Other tests check that
 * attachments of the wrong type or size are refused, that the APN preference screen reads and
 * stores its values, that an image round trips through CipherUtils, and that APN discovery
 * recovers from an unreadable operator. waitFor polls conditions while idling the main looper, and
 * runTransaction starts TransactionService by hand with the intent the app queued.
 */
package com.PrireRel.SafestSms;

import static com.PrireRel.SafestSms.AppTestSupport.acceptLicence;
import static com.PrireRel.SafestSms.AppTestSupport.insertSms;
import static com.PrireRel.SafestSms.AppTestSupport.launch;
import static com.PrireRel.SafestSms.AppTestSupport.settle;
import static com.PrireRel.SafestSms.AppTestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.MmsApnDialogPreferences;
import com.PrireRel.SafestSms.UserInterface.PromoConversationManager;
import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.host.Mmsc;
import com.PrireRel.SafestSms.sbTelephony.DownloadManager;
import com.PrireRel.SafestSms.sbTelephony.GenericPdu;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.Telephony;
import com.PrireRel.SafestSms.sbTelephony.TransactionService;
import com.PrireRel.SafestSms.sbTelephony.TransactionSettings;

/** MMS: a notification arrives, a picture is sent and downloaded, attachments refused, the APN set (issue 6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MmsTest
{
	/**
	 * Thread addresses. CY is only reached through a shared picture sent to a new conversation.
	 */
	static final String ALICE = "+15550001111";
	static final String BOB = "+15550002222";
	static final String CY = "+15550003333";
	/**
	 * Expiry in seconds, the unit the exp column is compared in. The bubble shows it multiplied by
	 * 1000, as milliseconds.
	 */
	static final long EXPIRY = 1893456000L;

	/**
	 * Started fresh in setUp and stopped in tearDown, so deposited messages do not carry over
	 * between tests.
	 */
	Mmsc mmsc;
	PersistentSharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		Host.install();
		mmsc = Mmsc.start();
		prefs = PersistentSharedPreferences.getInstance(Host.context());
	}

	@After
	public void tearDown()
	{
		mmsc.stop();
	}

	@Test
	public void notificationIsStoredNotifiedAndOffersDownload() throws Exception
	{
		// deposit stores the message at the Mmsc and returns its location, which the notification
		// then carries.
		String location = mmsc.deposit(ALICE, "Holiday", "Look", "image/png", png());
		deliver(mmsc.notificationInd(location, ALICE, EXPIRY));
		MainActivity main = startApp();

		// Columns are read by index below. Index 7 is _id, and the others are joined in order for
		// a single string comparison.
		Cursor mms = Host.context().getContentResolver().query(Uri.parse("content://mms/inbox"),
				new String[] { "m_type", "ct_l", "exp", "m_size", "sub", "st", "thread_id", "_id" }, null, null, null);
		assertTrue(mms.moveToFirst());
		long mmsId = mms.getLong(7);
		// The stored m_size must equal the byte length of the retrieve-conf the Mmsc serves for
		// that location.
		int size = mmsc.retrieveConf(location).length;
		// The expected row is type, location, expiry, size, subject, status and ALICE's thread id.
		// The two fixed numbers are the type and status values the stored row must hold.
		assertEquals("130 " + location + " " + EXPIRY + " " + size + " Holiday 128 " + Telephony.Threads.getOrCreateThreadId(main, ALICE),
				mms.getString(0) + " " + mms.getString(1) + " " + mms.getLong(2) + " " + mms.getInt(3) + " " + mms.getString(4)
						+ " " + mms.getInt(5) + " " + mms.getLong(6));
		mms.close();
		// The notification is fetched by the id 1230 it is posted under. Its title and text must
		// give the sender and the subject.
		Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1230);
		assertEquals(ALICE + ": Holiday", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));

		open(main, ALICE);
		View bubble = (View) bubble(main, R.id.themDownload).getParent();
		// Size is shown in whole k by integer division, so 2500 bytes would show as 2k. Expiry is
		// converted from seconds to milliseconds before it is formatted.
		assertEquals(main.getString(R.string.download) + main.getString(R.string.size) + "  " + (size / 1000) + "k \n"
				+ main.getString(R.string.expires) + SmsDataManager.millisToDate(EXPIRY * 1000), text(bubble, R.id.themDownloadData));
		assertTrue(bubble.findViewById(R.id.themDownload).isShown());

		// Download goes through the APN's proxy: one that is not there fails it, and it is offered again
		prefs.putString("apn_mmsc", mmsc.url());
		prefs.putString("apn_proxy_address", "127.0.0.1");
		prefs.putInt("apn_port", 1);
		bubble.findViewById(R.id.themDownload).performClick();
		// The click only queues the transaction, and runTransaction then starts TransactionService
		// with it.
		runTransaction();
		Uri uri = Uri.parse("content://mms/" + mmsId);
		// After the failure, the state must read 130 again and the download button must be enabled
		// and shown.
		waitFor(() -> DownloadManager.getInstance().getState(uri) == 130 && bubble(main, R.id.themDownload).isEnabled()
				&& bubble(main, R.id.themDownload).isShown());

		// Opened mid-download, its picture and an empty text stored: the bubble shows the download going on
		for (String type : new String[] { "image/png", "text/plain" })
		{
			ContentValues part = new ContentValues();
			part.put("ct", type);
			part.put("text", type.equals("text/plain") ? "" : null);
			main.getContentResolver().insert(Uri.withAppendedPath(uri, "part"), part);
		}
		// The state is marked as downloading by hand, so reopening the thread finds the message
		// mid-download.
		DownloadManager.getInstance().markState(uri, DownloadManager.STATE_DOWNLOADING);
		open(main, ALICE);
		// The data line must then read the downloading string instead of the size and expiry.
		waitFor(() -> bubble(main, R.id.themDownloadData).isShown()
				&& main.getString(R.string.downloading).equals(((TextView) bubble(main, R.id.themDownloadData)).getText().toString()));
	}

	@Test
	public void pictureSentFromOneThreadDownloadsInAnotherAsTheSamePicture() throws Exception
	{
		// The send goes to the Mmsc URL stored as the APN's MMSC.
		prefs.putString("apn_mmsc", mmsc.url());
		byte[] picture = png();
		Uri inGallery = gallery("image/png", picture);
		insertSms(ALICE, "Hi", "inbox");
		insertSms(BOB, "Hey", "inbox");
		MainActivity main = startApp();
		open(main, ALICE);

		// Row 0 of the attach menu opens a pick intent, and its result is answered with the
		// gallery item.
		assertEquals(Intent.ACTION_PICK, attach(main, 0, inGallery).getAction());
		View pane = main.findViewById(R.id.send_mms);
		assertTrue(pane.isShown() && main.findViewById(R.id.removeMmsButton).isShown());
		// The preview must decode to the same bitmap as the stored bytes.
		assertTrue(sameAs(picture, pane.findViewById(R.id.mmsPreviewImage)));
		((TextView) pane.findViewById(R.id.msgEditText)).setText("Look");
		pane.findViewById(R.id.sendButton).performClick();
		runTransaction();
		// Waits until the Mmsc holds one message and the MMS in ALICE's thread has msg_box 2.
		waitFor(() -> mmsc.messages().size() == 1 && box(ALICE) == 2);
		GenericPdu sent = mmsc.messages().get(0);
		// Checks the first recipient, the first part's text and the second part's type, so the
		// text is sent as part 0 and the picture as part 1.
		assertEquals(ALICE + " Look image/png", sent.getTo().get(0).getString() + " " + sent.getParts().get(0).getText() + " "
				+ sent.getParts().get(1).mContentType);
		waitFor(() -> sameAs(picture, bubble(main, R.id.meQuickContactMmsImage)));

		// The MMSC announces the message to another phone: Bob's thread here
		deliver(mmsc.notificationInd(mmsc.url() + "/0", BOB, EXPIRY));
		open(main, BOB);
		bubble(main, R.id.themDownload).performClick();
		runTransaction();
		waitFor(() -> sameAs(picture, bubble(main, R.id.themQuickContactMmsImage)));
		View received = bubble(main, R.id.themQuickContactMmsImage);
		// Climbs from the image up to its list row, so the row's text and download views can be
		// checked.
		while (!(received.getParent() instanceof ListView))
			received = (View) received.getParent();
		assertEquals("Look", text(received, R.id.themText));
		assertTrue(!received.findViewById(R.id.themDownload).isShown());

		ListView list = (ListView) received.getParent();
		int position = list.getPositionForView(received);
		list.performItemClick(received, position, list.getItemIdAtPosition(position));
		// Skips activities started earlier until it reaches the VIEW intent sent by the row tap.
		Intent view = shadowOf(main).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(view.getAction()))
			view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " image/png", view.getAction() + " " + view.getType());
		try (InputStream in = main.getContentResolver().openInputStream(view.getData()))
		{
			// The viewed uri must give back exactly the bytes that were sent.
			assertArrayEquals(picture, in.readAllBytes());
		}

		// A picture shared from another app goes to a new conversation
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, inGallery);
		MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		settle();
		((TextView) shared.findViewById(R.id.contact)).setText("Cy <" + CY + ">");
		shared.findViewById(R.id.send_mms).findViewById(R.id.sendButton).performClick();
		runTransaction();
		waitFor(() -> mmsc.messages().size() == 2 && box(CY) == 2);
		assertEquals(CY, mmsc.messages().get(1).getTo().get(0).getString());
	}

	@Test
	public void attachRefusesWrongTypesAndSizesAndPreviewsVideo() throws Exception
	{
		prefs.putString("apn_mmsc", mmsc.url());
		insertSms(ALICE, "Hi", "inbox");
		MainActivity main = startApp();
		open(main, ALICE);

		// A TIFF is refused by its type.
		attach(main, 0, gallery("image/tiff", png()));
		assertRefused(main, "Unsupported Image or Video Type");
		// 400 * 1024 bytes under a JPEG type is over the size limit, so this is refused by size.
		attach(main, 0, gallery("image/jpeg", new byte[400 * 1024]));
		assertRefused(main, "Message size limit reached.  Sorry, you cannot attach this to your message.");

		Uri video = gallery("video/3gpp", new byte[2048]);
		// Registers a frame for the video uri, so a preview can be drawn from it.
		ShadowMediaMetadataRetriever.addFrame(main, video, -1, BitmapFactory.decodeByteArray(png(), 0, png().length));
		// Row 2 of the attach menu sends an intent whose EXTRA_INTENT holds a GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) attach(main, 2, video).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertTrue(sameAs(png(), main.findViewById(R.id.mmsPreviewImage)));
		main.findViewById(R.id.removeMmsButton).performClick();
		// Removing the attachment hides the MMS pane and shows the SMS pane again.
		assertTrue(!main.findViewById(R.id.send_mms).isShown() && main.findViewById(R.id.send_sms).isShown());

		// After a text is forwarded, the picture picked is the one attached
		View hi = bubble(main, R.id.themText);
		while (!(hi.getParent() instanceof ListView))
			hi = (View) hi.getParent();
		// After Forward from the bubble's menu, the next picture picked must still land as the
		// attachment and leave no dialog showing.
		AppTestSupport.pick(hi, "Forward");
		attach(main, 0, gallery("image/png", png()));
		assertTrue(main.findViewById(R.id.send_mms).isShown() && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(sameAs(png(), main.findViewById(R.id.mmsPreviewImage)));
	}

	@Test
	public void apnSettingsShowStoredValuesAndListSetsThem() throws Exception
	{
		// The operator name is set before the screen opens. The filtered APN list must then hold
		// one entry, and the unfiltered list five.
		shadowOf((TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Sample Telecom");
		PreferenceActivity apn = Robolectric.buildActivity(MmsApnDialogPreferences.class).setup().get();
		// Nothing is stored yet, so each title shows the not-set text.
		assertEquals("MMSC:  <Not Set>|MMS proxy:  <Not Set>|MMS port:  <Not Set>", titles(apn));

		Preference list = apn.findPreference("list_apns");
		ListView rows = apn.getListView();
		// Finds the row that holds the list_apns preference and clicks it to open the APN dialog.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i) == list)
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		ListView apns = (ListView) dialog.findViewById(R.id.apn_list_listview);
		assertEquals(1, apns.getCount());
		((CheckBox) dialog.findViewById(R.id.apn_filter_checkbox)).setChecked(false);
		settle();
		assertEquals(5, apns.getCount());
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Clicking the row whose carrier reads "Test Network" stores that APN's values and closes
		// the dialog.
		for (int i = 0; i < apns.getCount(); i++)
			if (text(apns.getAdapter().getView(i, null, apns), R.id.apn_carrier).equals("Test Network"))
				apns.performItemClick(null, i, i);
		assertTrue(!dialog.isShowing());

		// A new screen must show the values that the click stored.
		apn = Robolectric.buildActivity(MmsApnDialogPreferences.class).setup().get();
		assertEquals("MMSC:  http://mmsc.test.example.com/|MMS proxy:  proxy.test.example.com|MMS port:  80", titles(apn));
	}

	@Test
	public void pictureEncryptedWithTheConversationKeyDecryptsWithIt() throws Exception
	{
		CipherUtils cipher = CipherUtils.getInstance(Host.context());
		// One key made from fixed strings both encrypts and decrypts.
		EncryptionKey key = new EncryptionKey("1", "12345678901234567890123456789012");
		Bitmap picture = BitmapFactory.decodeByteArray(png(), 0, png().length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cipher.encryptImageFromStream(picture, out, key);
		Bitmap back = cipher.decryptImageFromStream(new ByteArrayInputStream(out.toByteArray()), key);
		// Only the dimensions are compared: the decrypted picture must have the same width and
		// height.
		assertEquals(picture.getWidth() + "x" + picture.getHeight(), back.getWidth() + "x" + back.getHeight());
	}

	@Test
	public void apnDiscoveryRunsAgainAfterAnOperatorItCannotRead() throws Exception
	{
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE));
		// An empty operator code cannot be read. Discovery must still end and clear the static
		// alreadyRunning flag, so that a later call can run again.
		phone.setNetworkOperator("");
		TransactionSettings.getAPNValues(Host.context());
		waitFor(() -> !(Boolean) ReflectionHelpers.getStaticField(TransactionSettings.class, "alreadyRunning"));

		phone.setNetworkOperator("00101");
		TransactionSettings.getAPNValues(Host.context());
		// With a readable operator, discovery must finish and set the service center.
		waitFor(() -> "http://mmsc.example.net/mms".equals(TransactionSettings.mServiceCenter));
	}

	/** Starts the app as a user back after accepting the licence on the first start. */
	private static MainActivity startApp() throws Exception
	{
		// As in a new process: the promo manager has no context from an earlier test's app yet
		ReflectionHelpers.setStaticField(PromoConversationManager.class, "mContext", null);
		ActivityController<MainActivity> first = launch();
		acceptLicence(first.get());
		first.pause().stop().destroy();
		return startMain();
	}

	/** The WAP push of an MMS PDU, as SmsReceiver hands it on. */
	private static void deliver(byte[] pdu)
	{
		// The PDU goes in the "data" extra with the MMS action, and the service is created and
		// started once by hand.
		Intent push = new Intent(ProcessMessagesService.RECEIVER_ACTION_MMS).putExtra("data", pdu);
		Robolectric.buildService(ProcessMessagesService.class, push).create().startCommand(0, 1);
	}

	/** Runs the MMS transaction the app started, as Android starts its service. */
	private static void runTransaction() throws Exception
	{
		// A one-element array, because the lambda can only capture effectively final locals.
		Intent[] started = new Intent[1];
		waitFor(() -> {
			// Started services are taken in order until one carries a "uri" extra; the ones taken
			// before it are passed over.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null && next.hasExtra("uri"))
				started[0] = next;
			return started[0] != null;
		});
		Robolectric.buildService(TransactionService.class, started[0]).create().startCommand(0, 1);
	}

	/** Taps Attach and the row of the list, then answers the gallery or camera opened with the item; gives what was opened. */
	private static Intent attach(MainActivity main, int row, Uri item) throws Exception
	{
		main.findViewById(R.id.insertMms).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
		// The activity's pending result request is answered with RESULT_OK and the item as data,
		// as the picker would answer it.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent().setData(item));
		settle();
		return opened;
	}

	private static void assertRefused(MainActivity main, String message) throws Exception
	{
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// After the refusal is dismissed, the MMS pane must stay hidden.
		assertTrue(!main.findViewById(R.id.send_mms).isShown());
	}

	private static Uri gallery(String mimeType, byte[] data) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		ContentResolver resolver = Host.context().getContentResolver();
		// Video types go to the video store, and every other type goes to the image store.
		Uri item = resolver.insert(mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = resolver.openOutputStream(item);
		out.write(data);
		out.close();
		return item;
	}

	/** A small picture with a pattern. */
	private static byte[] png()
	{
		int[] pixels = new int[60 * 40];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xFF000000 | (int) ((i * 2654435761L) >> 8) & 0xFFFFFF;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG at any quality is lossless, so decoding these bytes gives the same pixels that
		// sameAs compares.
		Bitmap.createBitmap(pixels, 60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Whether the view (a bubble's, found or not) shows the picture. */
	private static boolean sameAs(byte[] picture, View view)
	{
		// Returns false for a null view or one that is not an image, so it can be polled before
		// the bubble exists. The pixels are compared with Bitmap.sameAs.
		return view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) view)
				.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(picture, 0, picture.length));
	}

	/** The msg_box of the MMS in the thread of an address. */
	private static int box(String address)
	{
		Cursor c = Host.context().getContentResolver().query(Uri.parse("content://mms"), new String[] { "msg_box" },
				"thread_id=?", new String[] { String.valueOf(Telephony.Threads.getOrCreateThreadId(Host.context(), address)) }, null);
		// Gives -1 when the thread holds no MMS.
		int box = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return box;
	}

	/** Opens the list as the user slides it in and taps the row of the address. */
	private static void open(MainActivity main, String address) throws Exception
	{
		// Every laid-out row whose name starts with the address is tapped.
		main.getSlidingMenu().showMenu(true);
		settle();
		ListView list = main.mConversationListingFragment.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (row instanceof TFConversationListItem && text(row, R.id.contactName).startsWith(address))
				list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
		}
		settle();
	}

	/** The view with that id in a bubble of the open conversation, null for none. */
	private static View bubble(MainActivity main, int id)
	{
		// Searches only the laid-out rows of the conversation's bubble list, and the first match
		// wins.
		ListView list = (ListView) main.getSlidingMenu().getContent().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (list.getChildAt(i).findViewById(id) != null)
				return list.getChildAt(i).findViewById(id);
		}
		return null;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String titles(PreferenceActivity apn)
	{
		// The three titles are joined with | so they can be compared in one assertion.
		return apn.findPreference("apn_mmsc").getTitle() + "|" + apn.findPreference("apn_proxy_address").getTitle() + "|"
				+ apn.findPreference("apn_port").getTitle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Runs up to 200 rounds, each idling the main looper for 100 ms and sleeping 50 ms of real
		// time. The final assert fails if the condition never held.
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

}
