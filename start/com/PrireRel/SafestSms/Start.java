package com.PrireRel.SafestSms;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.host.Host;

/**
 * The start: opens the app the way a phone's launcher does, under Robolectric (the host), saves a
 * screenshot to target/start.png and prints what the screen shows.
 *
 * -Dstart.sms="number|text;number|text" puts those texts into the inbox first, as a phone that
 * already holds messages; -Dstart.open=N then accepts the licence, opens the list and taps its N-th
 * conversation, as the user does (the list before the tap is saved to target/start-list.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host.install();
		String sms = System.getProperty("start.sms", "");
		for (String message : sms.split(";"))
		{
			// The limit of 2 keeps any later '|' inside the text; an empty start.sms gives one
			// empty entry, which has no '|' and is skipped.
			String[] parts = message.split("\\|", 2);
			if (parts.length < 2)
				continue;
			ContentValues values = new ContentValues();
			values.put("address", parts[0]);
			values.put("body", parts[1]);
			// Inserted unread, so the list shows them as new messages.
			values.put("read", 0);
			Host.context().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		}

		// The same action and category a launcher sends, so the activity sees the intent it gets
		// from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClassName(Host.context(), MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
		// setup() runs create, start, resume and makes the window visible, so the views are laid
		// out before the screenshot.
		MainActivity activity = controller.setup().get();
		settle();

		String open = System.getProperty("start.open", "");
		if (!open.isEmpty())
		{
			// The first screen shows the list; the user accepts the licence, opens the list again with
			// Back and taps the N-th conversation.
			System.out.println("== The list before the tap: " + screenshot(activity.getWindow().getDecorView(), "target/start-list.png"));
			// getShownDialogs also lists dismissed dialogs, hence the isShowing check; each
			// showing alert is accepted with its positive button.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing() && dialog instanceof AlertDialog)
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			settle();
			if (!activity.getSlidingMenu().isMenuShowing())
				activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
			AdapterView<?> list = (AdapterView<?>) activity.mConversationListingFragment.getView().findViewById(android.R.id.list);
			// start.open counts from 1, so 1 taps the first row; a value that is not a number
			// throws NumberFormatException.
			int position = Integer.parseInt(open) - 1;
			// The row view comes from the adapter so the click reaches the list's item listener as
			// a real tap would.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
			settle();
		}

		View root = activity.getWindow().getDecorView();
		File png = screenshot(root, "target/start.png");

		System.out.println("== Screen of " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
		print(root, "");
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
			{
				System.out.println("== Dialog over it:");
				print(dialog.getWindow().getDecorView(), "");
			}
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	/** Lets two seconds pass: the app's background queries finish and its delayed work runs. */
	private static void settle() throws InterruptedException
	{
		// 20 rounds of 100 ms of looper time give the two seconds of app time; the 50 ms real
		// sleeps, one second in all, let background threads finish.
		for (int i = 0; i < 20; i++)
		{
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	private static File screenshot(View root, String path) throws Exception
	{
		// The root must already be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(path);
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png.getAbsoluteFile();
	}

	private static void print(View view, String indent)
	{
		// Hidden views are skipped together with all their children.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof AdapterView)
			System.out.println(indent + view.getClass().getSimpleName() + " with " + ((AdapterView<?>) view).getCount() + " rows");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
