package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.EditText;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.ContactsHelper;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Backs up every conversation as "<name>_qtouch_backup.zip" in the format RestoreMessagesUI reads. */
public class BackupMessagesUI
{
	private static String DEBUG_TAG = BackupMessagesUI.class.getName();

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri MMS_URI = Uri.parse("content://mms");

	/**
	 * Asks for the backup's name (a date and time is offered), then writes the zip into the app's
	 * external files folder, where RestoreMessagesUI lists it. Characters other than letters,
	 * digits, "-" and "_" become "_", so the name stays one file name without dots.
	 */
	public static void showAlert(final FragmentActivity parentActivity)
	{
		final EditText nameEdit = new EditText(parentActivity);
		nameEdit.setSingleLine(true);
		// Locale.US keeps the digits ASCII, so the default name passes the filter below unchanged.
		final String defaultName = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
		nameEdit.setText(defaultName);
		nameEdit.selectAll();

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
		dlgBuilder.setIcon(parentActivity.getResources().getDrawable(R.drawable.ic_menu_backup));
		dlgBuilder.setTitle(parentActivity.getResources().getString(R.string.backup_messages));
		dlgBuilder.setMessage(parentActivity.getResources().getString(R.string.backup_name));
		dlgBuilder.setView(nameEdit);
		dlgBuilder.setPositiveButton(parentActivity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The name is trimmed first, so only inner characters become "_": "my backup.v2"
				// becomes "my_backup_v2". A name of symbols alone becomes underscores, not empty.
				String name = nameEdit.getText().toString().trim().replaceAll("[^A-Za-z0-9_-]", "_");
				if (name.length() == 0)
					name = defaultName;
				File zipFile = backupMessages(parentActivity, name);
				if (zipFile != null)
					Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.backup_saved, zipFile.getName()), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
			}
		});
		dlgBuilder.setNegativeButton(parentActivity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dlgBuilder.show();
	}

	/**
	 * Writes "<name>_qtouch_backup.zip" holding "<name>_qtouch_backup.xml" and an image
	 * "<name>_<mediaId>.png" per MMS picture: per thread a conversation element (thread_id,
	 * recipient) with its sms_message (body, type, date) and mms_message (type, body, date in ms,
	 * address, dowloadSize_mms, downloadExpiry_mms, httpAddressForDownload_mms, mediaId_mms, the
	 * MMS id) elements, oldest first. Bodies are HTML-escaped, as RestoreMessagesUI reads them with
	 * Html.fromHtml. Returns the zip, or null when it could not be written (a partial zip is
	 * deleted).
	 */
	static File backupMessages(Context context, String name)
	{
		// An existing backup of the same name is overwritten.
		File zipFile = new File(context.getExternalFilesDir(null), name + "_qtouch_backup.zip");
		ContentResolver resolver = context.getContentResolver();
		ZipOutputStream zip = null;
		try
		{
			zip = new ZipOutputStream(new FileOutputStream(zipFile));
			List<String> imageIds = new ArrayList<String>();

			zip.putNextEntry(new ZipEntry(name + "_qtouch_backup.xml"));
			XmlSerializer xml = Xml.newSerializer();
			// The serializer writes straight into the zip entry. endDocument flushes it, so it
			// must come before closeEntry.
			xml.setOutput(zip, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "conversations");
			for (String threadId : queryColumn(resolver, Telephony.Threads.CONTENT_URI, "_id", null, null))
			{
				// Any exception, including a thread id that does not parse, aborts the whole
				// backup through the catch below.
				String address = ContactsHelper.getContactNameAndNumberAndAddressThreadId(resolver, Long.parseLong(threadId)).get("address");
				xml.startTag(null, "conversation");
				attribute(xml, "thread_id", threadId);
				attribute(xml, "recipient", address);
				writeSmsMessages(resolver, xml, threadId);
				writeMmsMessages(resolver, xml, threadId, address, imageIds);
				xml.endTag(null, "conversation");
			}
			xml.endTag(null, "conversations");
			xml.endDocument();
			zip.closeEntry();

			// Images are written only after the XML entry is closed, because a zip takes one entry
			// at a time. Their ids are gathered during the XML pass.
			for (String mmsId : imageIds)
				writeImage(resolver, zip, name, mmsId);
			zip.close();
			return zipFile;
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
			// The zip is closed before deletion so the partial file is released.
			try
			{
				if (zip != null)
					zip.close();
			}
			catch (IOException closeFailure)
			{
			}
			zipFile.delete();
			return null;
		}
	}

	private static void writeSmsMessages(ContentResolver resolver, XmlSerializer xml, String threadId) throws IOException
	{
		Cursor c = resolver.query(SMS_URI, new String[] { "body", "type", "date" }, "thread_id=?", new String[] { threadId }, "date ASC");
		if (c == null)
			return;
		try
		{
			while (c.moveToNext())
			{
				xml.startTag(null, "sms_message");
				attribute(xml, "body", htmlBody(c.getString(0)));
				attribute(xml, "type", c.getString(1));
				attribute(xml, "date", c.getString(2));
				xml.endTag(null, "sms_message");
			}
		}
		finally
		{
			c.close();
		}
	}

	/** The MMS of a thread holding a picture, the only kind RestoreMessagesUI brings back; their ids are added to imageIds. */
	private static void writeMmsMessages(ContentResolver resolver, XmlSerializer xml, String threadId, String address,
			List<String> imageIds) throws IOException
	{
		Cursor c = resolver.query(MMS_URI, new String[] { "_id", "msg_box", "date", "m_size", "exp", "ct_l" },
				"thread_id=?", new String[] { threadId }, "date ASC");
		if (c == null)
			return;
		try
		{
			while (c.moveToNext())
			{
				String mmsId = c.getString(0);
				String body = "";
				boolean hasImage = false;
				Cursor parts = resolver.query(Uri.parse("content://mms/" + mmsId + "/part"), new String[] { "ct", "text" }, null, null, null);
				if (parts != null)
				{
					while (parts.moveToNext())
					{
						String type = parts.getString(0);
						// Text parts are joined with no separator, in the order the provider
						// returns them.
						if ("text/plain".equals(type) && parts.getString(1) != null)
							body += parts.getString(1);
						else if (type != null && type.startsWith("image/"))
							hasImage = true;
					}
					parts.close();
				}
				// An MMS with no image is left out entirely, including its text.
				if (!hasImage)
					continue;
				imageIds.add(mmsId);
				xml.startTag(null, "mms_message");
				attribute(xml, "type", c.getString(1));
				attribute(xml, "body", htmlBody(body));
				// MMS dates are stored in seconds and written in ms like SMS dates, so 1400000000
				// becomes 1400000000000.
				attribute(xml, "date", String.valueOf(c.getLong(2) * 1000L));
				attribute(xml, "address", address);
				// These attribute names, spelling included, are the format RestoreMessagesUI
				// reads.
				attribute(xml, "dowloadSize_mms", c.getString(3));
				attribute(xml, "downloadExpiry_mms", c.getString(4));
				attribute(xml, "httpAddressForDownload_mms", c.getString(5));
				attribute(xml, "mediaId_mms", mmsId);
				xml.endTag(null, "mms_message");
			}
		}
		finally
		{
			c.close();
		}
	}

	/** The first picture of MMS mmsId as the zip entry "<name>_<mmsId>.png", its bytes as stored. */
	private static void writeImage(ContentResolver resolver, ZipOutputStream zip, String name, String mmsId) throws IOException
	{
		for (String partId : queryColumn(resolver, Uri.parse("content://mms/" + mmsId + "/part"), "_id", "ct LIKE ?", new String[] { "image/%" }))
		{
			InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + partId));
			// A part that cannot be opened is skipped in favour of the next image part.
			if (in == null)
				continue;
			try
			{
				zip.putNextEntry(new ZipEntry(name + "_" + mmsId + ".png"));
				byte[] buffer = new byte[4096];
				for (int len; (len = in.read(buffer)) != -1;)
					zip.write(buffer, 0, len);
				zip.closeEntry();
			}
			finally
			{
				in.close();
			}
			// Only the first image that opens is written, so each MMS has one entry.
			return;
		}
	}

	private static List<String> queryColumn(ContentResolver resolver, Uri uri, String column, String selection, String[] selectionArgs)
	{
		List<String> values = new ArrayList<String>();
		// A null cursor gives an empty list. Null column values are kept as null entries.
		Cursor c = resolver.query(uri, new String[] { column }, selection, selectionArgs, null);
		if (c != null)
		{
			while (c.moveToNext())
				values.add(c.getString(0));
			c.close();
		}
		return values;
	}

	/** As Html.fromHtml gives it back: "<", ">", "&" and quotes escaped, line breaks as <br>. */
	private static String htmlBody(String body)
	{
		// For example, "a<b\nc" becomes "a&lt;b<br>c", and a null body becomes "".
		return (body == null) ? "" : TextUtils.htmlEncode(body).replace("\n", "<br>");
	}

	private static void attribute(XmlSerializer xml, String name, String value) throws IOException
	{
		// Null is written as "", so the attribute is always present, just empty.
		xml.attribute(null, name, (value == null) ? "" : value);
	}
}
