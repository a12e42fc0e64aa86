/*
 * Each start runs its work on a new thread, which keeps the HTTP exchange off the main thread, and
 * stops only its own startId. Control goes from onStartCommand to process (or to sendPending for
 * the whole outbox), then to retrieve or send. Both read the message from the MMS provider, call
 * applySettings before exchanging PDUs through http, and write the outcome back to the message
 * row. The static fields of TransactionSettings are shared between these steps: the proxy that
 * http reads, the test message uri, and the setting being validated.
 */
package com.PrireRel.SafestSms.sbTelephony;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads MMS from the MMSC and sends outgoing MMS through the APN settings (TransactionSettings:
 * MMSC, proxy, port), then broadcasts TRANSACTION_COMPLETED_ACTION with "state" 1 on success, 2 on
 * failure. Extras: "uri" the stored message and "type" RETRIEVE_TRANSACTION (fetch its content
 * location and store its parts) or SEND_TRANSACTION (post it as an m-send-req and move it to the
 * sent box). Started with neither, it sends what waits in the outbox.
 */
public class TransactionService extends Service
{
	private static final String TAG = "TransactionService";

	public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";

	public static final int RETRIEVE_TRANSACTION = 1;
	public static final int SEND_TRANSACTION = 2;

	public static final int STATE_SUCCESS = 1;
	public static final int STATE_FAILED = 2;

	/**
	 * Used for both the connect and the read timeout, so an MMSC that does not answer fails the
	 * transaction after at most a minute in each phase.
	 */
	private static final int TIMEOUT_MS = 60000;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Done here so that retrieve can later call DownloadManager.getInstance to mark download
		// states.
		DownloadManager.init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		// The extras are read on the calling thread. A null intent gives no uri, so the worker
		// sends the outbox instead, and a missing type becomes -1, which process matches to
		// neither transaction.
		final String uri = (intent == null) ? null : intent.getStringExtra("uri");
		final int type = (intent == null) ? -1 : intent.getIntExtra("type", -1);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (uri != null)
						process(Uri.parse(uri), type);
					else
						sendPending();
				}
				finally
				{
					// stopSelf(startId) rather than stopSelf(): if a later start has arrived, the
					// service stays up for that start's thread.
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void sendPending()
	{
		ArrayList<Uri> pending = new ArrayList<Uri>();
		// The ids are collected and the cursor closed before any send, so no cursor stays open
		// across the network calls.
		Cursor c = SqliteWrapper.query(this, getContentResolver(), Uri.parse("content://mms/outbox"),
				new String[] { "_id" }, null, null, null);
		if (c == null)
			return;
		try
		{
			while (c.moveToNext())
				pending.add(Uri.parse("content://mms/" + c.getLong(0)));
		}
		finally
		{
			c.close();
		}
		for (Uri uri : pending)
			process(uri, SEND_TRANSACTION);
	}

	private void process(Uri uri, int type)
	{
		boolean success = false;
		// IOException and RuntimeException are both logged and leave success false, so the
		// completed broadcast still goes out. A type other than 1 or 2 also ends as a failure.
		try
		{
			if (type == RETRIEVE_TRANSACTION)
				success = retrieve(uri);
			else if (type == SEND_TRANSACTION)
				success = send(uri);
		}
		catch (IOException e)
		{
			Log.e(TAG, "MMS transaction failed for " + uri, e);
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "MMS transaction failed for " + uri, e);
		}
		// Only a send of the APN discovery's test message reports back to TransactionSettings;
		// every other uri skips this step.
		if (type == SEND_TRANSACTION && uri.equals(TransactionSettings.mTestUri))
			settingValidated(uri, success);

		// For example, a send whose m-send-conf carries a status other than OK yields state 2 with
		// the message's uri.
		Intent done = new Intent(TRANSACTION_COMPLETED_ACTION);
		done.putExtra("state", success ? STATE_SUCCESS : STATE_FAILED);
		done.putExtra("uri", uri.toString());
		sendBroadcast(done);
	}

	/** Fetches the notification's content location and stores the parts of the m-retrieve-conf. */
	private boolean retrieve(Uri uri) throws IOException
	{
		DownloadManager downloads = DownloadManager.getInstance();
		String location = null;
		Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { "ct_l" }, null, null, null);
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
					location = c.getString(0);
			}
			finally
			{
				c.close();
			}
		}
		// With no content location there is nothing to fetch, so this returns false before the
		// state is marked as downloading.
		if (TextUtils.isEmpty(location))
			return false;

		// The state is marked before the network call. An IOException from here on turns it into a
		// transient failure and is rethrown to process.
		downloads.markState(uri, DownloadManager.STATE_DOWNLOADING);
		GenericPdu conf;
		try
		{
			// Must run before http, which takes the proxy from the static fields of
			// TransactionSettings.
			applySettings();
			conf = new PduParser(http(location, null)).parse();
			if (conf == null || conf.getMessageType() != GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF)
				throw new IOException("The MMSC did not answer an m-retrieve-conf");
		}
		catch (IOException e)
		{
			downloads.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
			throw e;
		}

		ContentResolver resolver = getContentResolver();
		// The old parts are removed first, so a repeated retrieve does not leave old parts beside
		// the new ones.
		resolver.delete(Uri.withAppendedPath(uri, "part"), null, null);
		ArrayList<GenericPdu.Part> parts = new ArrayList<GenericPdu.Part>(conf.getParts());
		for (int i = 0; i < parts.size(); i++)
		{
			GenericPdu.Part part = parts.get(i);
			ContentValues values = new ContentValues();
			// seq keeps the PDU's part order, which send reads back by sorting on seq.
			values.put("seq", i);
			values.put("ct", part.mContentType);
			values.put("name", part.mName);
			values.put("cl", part.mName);
			values.put("cid", part.mContentId);
			// Text parts are stored inline as UTF-8 text. Any other part first gets a row, and its
			// bytes are then written to that row's stream.
			if (GenericPdu.CONTENT_TYPE_TEXT.equals(part.mContentType))
			{
				values.put("chset", GenericPdu.CHARSET_UTF8);
				values.put("text", part.getText());
			}
			Uri partUri = resolver.insert(Uri.withAppendedPath(uri, "part"), values);
			if (!GenericPdu.CONTENT_TYPE_TEXT.equals(part.mContentType))
			{
				OutputStream out = resolver.openOutputStream(partUri);
				try
				{
					out.write(part.mData);
				}
				finally
				{
					out.close();
				}
			}
		}

		// The notification row becomes the retrieved message: its type, message id and content
		// type are replaced, the subject is set when the PDU has one, and st is set to done.
		ContentValues values = new ContentValues();
		values.put("m_type", GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF);
		values.put("m_id", conf.getMessageId());
		values.put("ct_t", conf.getContentType());
		if (conf.getSubject() != null)
			values.put("sub", conf.getSubject().getString());
		values.put("st", DownloadManager.STATE_DONE);
		resolver.update(uri, values, null, null);
		return true;
	}

	/** Posts the stored message as an m-send-req to the MMSC; on its OK moves it to the sent box. */
	private boolean send(Uri uri) throws IOException
	{
		GenericPdu req = new GenericPdu();
		req.setMessageType(GenericPdu.MESSAGE_TYPE_SEND_REQ);
		// The transaction id is the current time in hex behind a T; for example, 255 ms would give
		// "Tff".
		req.setTransactionId("T" + Long.toHexString(System.currentTimeMillis()));
		// The PDU date is in seconds, hence the division by 1000.
		req.setDate(System.currentTimeMillis() / 1000);
		// The MMS insert-address token, so the MMSC fills in the sender's own number.
		req.setFrom(new EncodedStringValue(GenericPdu.INSERT_ADDRESS_TOKEN));
		req.setContentType(GenericPdu.CONTENT_TYPE_MULTIPART_MIXED);
		ContentResolver resolver = getContentResolver();

		Cursor c = SqliteWrapper.query(this, resolver, uri, new String[] { "sub" }, null, null, null);
		// A message that cannot be queried, or has no row, is not sent and counts as a failure,
		// with no network call.
		if (c == null)
			return false;
		try
		{
			if (!c.moveToFirst())
				return false;
			if (c.getString(0) != null)
				req.setSubject(new EncodedStringValue(c.getString(0)));
		}
		finally
		{
			c.close();
		}

		// Only TO addresses become recipients of the request.
		c = SqliteWrapper.query(this, resolver, Uri.withAppendedPath(uri, "addr"), new String[] { "address" },
				"type=?", new String[] { String.valueOf(NotificationTransaction.ADDRESS_TYPE_TO) }, null);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
					req.addTo(new EncodedStringValue(c.getString(0)));
			}
			finally
			{
				c.close();
			}
		}

		c = SqliteWrapper.query(this, resolver, Uri.withAppendedPath(uri, "part"),
				new String[] { "_id", "ct", "cl", "text", "cid" }, null, null, "seq");
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					byte[] data;
					// A text part with inline text is encoded as UTF-8. Any other part, or a text
					// part whose text is null, is read from the part's stream by its _id.
					if (GenericPdu.CONTENT_TYPE_TEXT.equals(c.getString(1)) && c.getString(3) != null)
						data = c.getString(3).getBytes("UTF-8");
					else
						data = read(resolver.openInputStream(Uri.parse("content://mms/part/" + c.getLong(0))));
					GenericPdu.Part part = new GenericPdu.Part(c.getString(1), c.getString(2), data);
					part.mContentId = c.getString(4);
					req.addPart(part);
				}
			}
			finally
			{
				c.close();
			}
		}

		String mmsc = applySettings();
		// With no MMSC from either source there is nothing to post to, so the send fails as an
		// IOException.
		if (TextUtils.isEmpty(mmsc))
			throw new IOException("No MMSC is set");
		GenericPdu conf = new PduParser(http(mmsc, req.compose())).parse();
		if (conf == null || conf.getMessageType() != GenericPdu.MESSAGE_TYPE_SEND_CONF)
			throw new IOException("The MMSC did not answer an m-send-conf");

		ContentValues values = new ContentValues();
		values.put("resp_st", conf.getResponseStatus());
		// The response status is stored in every case. Only OK moves the message to box 2 and
		// records the ids, so a rejected message stays where it is, holding the MMSC's code.
		boolean sent = conf.getResponseStatus() == GenericPdu.RESPONSE_STATUS_OK;
		if (sent)
		{
			values.put("msg_box", 2);
			values.put("m_id", conf.getMessageId());
			values.put("tr_id", req.getTransactionId());
		}
		resolver.update(uri, values, null, null);
		return sent;
	}

	/**
	 * The APN's MMSC, proxy and port as TransactionSettings reads them: the phone's APN table, or,
	 * when it gives none, the stored settings.
	 */
	private String applySettings()
	{
		// getStoredAPNValues is called only when this settings object gives no MMSC. The MMSC is
		// then read again from the same object.
		TransactionSettings settings = new TransactionSettings(this, null);
		if (TextUtils.isEmpty(settings.getMmscUrl()))
			TransactionSettings.getStoredAPNValues(this);
		return settings.getMmscUrl();
	}

	/** A GET (no body) or a POST of a PDU, through the APN's proxy when it has one. */
	private static byte[] http(String url, byte[] body) throws IOException
	{
		HttpURLConnection connection;
		if (TransactionSettings.isProxySet())
		{
			// A proxy port of zero or less falls back to 80; for example, 8080 is kept and 0
			// becomes 80.
			int port = (TransactionSettings.mProxyPort > 0) ? TransactionSettings.mProxyPort : 80;
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(TransactionSettings.getProxyAddress().trim(), port));
			connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		}
		else
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
		}
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept", "*/*, " + GenericPdu.CONTENT_TYPE_MMS);
			if (body != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", GenericPdu.CONTENT_TYPE_MMS);
				// Sends the body with a fixed length instead of buffering or chunking it.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			// Any code other than 200 fails the transaction, including the other 2xx codes.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("The MMSC answered HTTP " + code);
			return read(connection.getInputStream());
		}
		finally
		{
			// Runs whether the exchange succeeded or threw.
			connection.disconnect();
		}
	}

	/** All of the stream's bytes; the stream is closed. */
	public static byte[] read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads in 8 KB chunks until the end of the stream. The finally block closes the
			// stream even when a read throws.
			for (int length; (length = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, length);
			return bytes.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The test message of the APN discovery (TransactionSettings.getAPNValues): when it went out,
	 * the setting being tried is stored as the APN and the test message removed; else that setting
	 * is counted as tried.
	 */
	private void settingValidated(Uri uri, boolean success)
	{
		// The setting is read first. On success, the MMSC, proxy and port that were tried are
		// stored under the apn_ keys. mTestUri is then cleared, so no later send of that uri comes
		// back here.
		TransactionSetting setting = TransactionSettings.mCurrentSetting;
		if (success)
		{
			PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(this);
			prefs.putString("apn_mmsc", TransactionSettings.mServiceCenter);
			prefs.putString("apn_proxy_address", TransactionSettings.mProxyAddress);
			prefs.putInt("apn_port", TransactionSettings.mProxyPort);
			getContentResolver().delete(uri, null, null);
			TransactionSettings.mTestUri = null;
		}
		// On success or failure alike, the setting is counted down and no longer marked as being
		// validated.
		if (setting != null)
		{
			setting.decrementEvaluated();
			setting.beingValidated(false);
		}
	}
}
