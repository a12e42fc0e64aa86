package com.PrireRel.SafestSms;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.PromoConversationManager;
import com.PrireRel.SafestSms.host.Host;

/** What the tests do as a user: start the app from the launcher, accept the licence, wait. */
public final class AppTestSupport
{
	/**
	 * Only static helpers live here, so nothing creates an instance.
	 */
	private AppTestSupport()
	{
	}

	/**
	 * Date of the last text insertSms stored. It is static, so dates keep rising across every test
	 * in this JVM.
	 */
	private static long sLastDate;

	/** Starts MainActivity the way the launcher does (installing the host stand-ins once a test). */
	public static MainActivity startMain() throws InterruptedException
	{
		return launch().get();
	}

	/** As startMain, giving the controller that can stop the activity later. */
	public static ActivityController<MainActivity> launch() throws InterruptedException
	{
		installHost();
		// The promo manager keeps the first MainActivity made in this JVM; each test has a new app.
		ReflectionHelpers.setStaticField(PromoConversationManager.class, "mInstance", null);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Naming the component makes the activity's intent carry its own class, as a launcher
		// start does.
		launcher.setClassName(Host.context(), MainActivity.class.getName());
		// setup() runs create, start and resume. The settle after it lets the first background
		// queries and posted work finish.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		settle();
		return controller;
	}

	/** Host.install() unless this test already did: installing again would drop the contacts. */
	public static void installHost()
	{
		// A registered "sms" provider shows this test already installed the host. A client that is
		// acquired must be closed again.
		ContentProviderClient sms = Host.context().getContentResolver().acquireContentProviderClient("sms");
		if (sms == null)
			Host.install();
		else
			sms.close();
	}

	/**
	 * Clicks Accept on the licence dialog as the user does, then waits while what follows runs
	 * (the promo conversation is added and, 3.5 s later, opened).
	 */
	public static void acceptLicence(MainActivity activity) throws InterruptedException
	{
		// The dialog is found by its button text, because other AlertDialogs may be among those
		// shown.
		String accept = activity.getString(R.string.EulaButtonAccept);
		for (Dialog shown : ShadowDialog.getShownDialogs())
		{
			// getShownDialogs also keeps dismissed dialogs, so only one still showing counts.
			if (shown.isShowing() && shown instanceof AlertDialog)
			{
				Button button = ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null && accept.contentEquals(button.getText()))
				{
					button.performClick();
					// Two settles give 6 s of looper time, covering the 3.5 s delay before the
					// promo conversation opens.
					settle();
					settle();
					return;
				}
			}
		}
		// Reached when the licence is already accepted or its dialog is not up yet.
		throw new AssertionError("no licence dialog showing");
	}

	/** Long-presses the row and picks title from the context menu it opens. */
	public static void pick(View row, String title) throws Exception
	{
		assertTrue(row.performLongClick());
		settle();
		// The context menu must be the latest dialog and an AlertDialog with a list.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString()))
			{
				// Child index i equals position i only while the menu list is unscrolled, as a
				// newly opened menu is.
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				settle();
				return;
			}
		fail("no menu item " + title);
	}

	/** Lets three seconds pass: background queries finish and delayed work runs. */
	public static void settle() throws InterruptedException
	{
		// 30 rounds advance the main looper 100 ms each, 3 s in all. The real 50 ms sleeps, 1.5 s
		// in all, let background threads finish and post back.
		for (int i = 0; i < 30; i++)
		{
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/**
	 * Puts a text into the store as the phone would: box is "inbox" (unread), "sent", ... Each
	 * text is dated at least 1 ms after the one before, so their order is known.
	 */
	public static Uri insertSms(String address, String body, String box)
	{
		installHost();
		// Example: two inserts in the same millisecond t get t and t+1. A clock behind the last
		// date never makes a date go back.
		sLastDate = Math.max(System.currentTimeMillis(), sLastDate + 1);
		ContentValues values = new ContentValues();
		values.put("date", sLastDate);
		values.put("address", address);
		values.put("body", body);
		// Every text is stored unread, whatever its box.
		values.put("read", 0);
		return Host.context().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	/** Adds a contact with a name and a mobile number through the contacts provider. */
	public static void addContact(String name, String number)
	{
		ContentResolver resolver = Host.context().getContentResolver();
		// An empty raw contact only supplies the id that the name and phone rows attach to.
		long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		// The number is a second data row under the same raw contact, with its own mimetype.
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
