package com.PrireRel.SafestSms.sbTelephony;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.PrireRel.SafestSms.ProcessMessagesService;
import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.TFWorkingMessage;
import com.PrireRel.SafestSms.UserInterface.BlackListActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles a received SMS (or an encrypted message pushed to the app): drops a blacklisted sender,
 * holds frames until their message is whole, runs the key exchange, and hands what is left as a
 * message to ProcessMessagesService, which stores it and tells the user.
 */
public class SmsReceiverService extends Service
{
	private static final String DEBUG_TAG = SmsReceiverService.class.getSimpleName();

	public static final String ENCRYPTED_MESSAGE_RECEIVED_ACTION = "android.provider.Telephony.ENCRYPTED_MESSAGE_RECEIVED_ACTION";

	/** A frame of CipherUtils.fillFramesWithMessage: "<id>]~F/<n>~<data>" or "<id>]~F/~NFrames=<n>". */
	private static final Pattern FRAME = Pattern.compile("^(\\d+)" + Pattern.quote(CipherUtils.MSG_ID_MARKER.toString())
			+ Pattern.quote(CipherUtils.FRAME_MARKER.toString()) + "(\\d*)~(.*)$", Pattern.DOTALL);

	private static final String NUMBER_OF_FRAMES = "NFrames=";

	/** The frames held per sender and message id, until all of a message have come. */
	private static final Map<String, Frames> sHeldFrames = new HashMap<String, Frames>();

	private static class Frames
	{
		/**
		 * Sorted by frame number, so frames join in order whatever order they arrived in. mCount
		 * stays -1 until the count frame arrives.
		 */
		TreeMap<Integer, String> mData = new TreeMap<Integer, String>();
		int mCount = -1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			if (intent != null && SmsReceiver.SMS_DELIVER_ACTION.equals(intent.getAction()))
			{
				// The segments of a long SMS come together; their bodies are joined in order and
				// the sender is taken from the first one.
				SmsMessage[] parts = android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
				if (parts != null && parts.length > 0)
				{
					StringBuilder body = new StringBuilder();
					for (SmsMessage part : parts)
					{
						body.append(part.getDisplayMessageBody());
					}
					handleMessage(parts[0].getDisplayOriginatingAddress(), body.toString());
				}
			}
			else if (intent != null && ENCRYPTED_MESSAGE_RECEIVED_ACTION.equals(intent.getAction()))
			{
				handleMessage(intent.getStringExtra("address"), intent.getStringExtra("message"));
			}
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		finally
		{
			// Releases the wake lock of a wakeful start. It does nothing for an intent that holds
			// no wake lock.
			if (intent != null)
				WakefulBroadcastReceiver.completeWakefulIntent(intent);
			// Passing startId stops the service only if no later start arrived in the meantime.
			stopSelf(startId);
		}
		// After being killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void handleMessage(String address, String message)
	{
		// With no sender or no body there is nothing to handle.
		if (TextUtils.isEmpty(address) || message == null)
			return;
		Context context = getApplicationContext();
		Contact.init(context);

		// 1. a blacklisted sender is dropped and counted, and answered when auto reply is on
		if (BlackListActivity.isBlackListOnForNumber(context, address))
		{
			BlackListActivity.setCountOfBlockedTexts(context, address,
					BlackListActivity.getCountOfBlockedTexts(context, address) + 1);
			String reply = PersistentSharedPreferences.getInstance(context).getString("auto_reply_text" + address);
			if (BlackListActivity.autoReplyIsOnForNumber(context, address) && !TextUtils.isEmpty(reply))
				send(context, address, reply);
			return;
		}

		// 2. a frame is held until all frames of its message have come
		Matcher frame = FRAME.matcher(message);
		// A blocked sender has already returned, so its frames are never held.
		if (frame.matches())
		{
			message = addFrame(address, frame.group(1), frame.group(2), frame.group(3));
			if (message == null)
				return;
		}

		// 3. the key exchange and the other messages between two installs of the app
		if (message.contains(CipherUtils.mPublicKeyHeader))
		{
			receiveKey(context, address, message);
			return;
		}
		if (message.contains(PushMessages.mArnHeader))
		{
			PushMessages.extractAndSaveEndPointArn(context, address, message);
			return;
		}
		if (message.contains(CipherUtils.RESYNC_KEYS))
		{
			CipherUtils.sendKey(context, address);
			return;
		}
		if (message.contains(context.getString(R.string.validate_uninstall_message)))
		{
			SharedPreferencesManager.getInstance(context).putBooleanComplex(
					"show_warning_dialog_on_next_send_" + PhoneNumberUtils.stripSeparators(address), true);
			Conversation.get(context, Uri.parse("sms:" + address), true).removeEncryptionKey();
			return;
		}

		// 4. a plain text with the promo signature comes from a partner running this app
		if (message.contains(context.getString(R.string.promo_signature)) && !CipherUtils.doesKeyExist(context, address))
		{
			CipherUtils.createKey(context, address);
			CipherUtils.sendKey(context, address);
		}

		// 5. the rest is a message
		Intent process = new Intent(context, ProcessMessagesService.class);
		process.setAction(ProcessMessagesService.RECEIVER_ACTION_SMS);
		process.putExtra("address", address);
		process.putExtra("message", SmsSingleRecipientSender.removePromoSignature(context, message));
		context.startService(process);
	}

	/** Holds a frame; gives the whole message once all frames of its id have come, else null. */
	private static String addFrame(String address, String messageId, String number, String data)
	{
		synchronized (sHeldFrames)
		{
			// The sender is part of the key, so equal message ids from two senders do not mix.
			String id = address + "/" + messageId;
			Frames frames = sHeldFrames.get(id);
			if (frames == null)
			{
				frames = new Frames();
				sHeldFrames.put(id, frames);
			}
			// The count frame may come before or after the data frames. A repeated frame number
			// replaces the earlier data. A count that is not a number throws, and onStartCommand
			// logs it.
			if (number.length() == 0 && data.startsWith(NUMBER_OF_FRAMES))
				frames.mCount = Integer.parseInt(data.substring(NUMBER_OF_FRAMES.length()).trim());
			else if (number.length() > 0)
				frames.mData.put(Integer.valueOf(number), data);
			// With a count of 3 and frames 1 and 2 held, this returns null until a third frame
			// number arrives.
			if (frames.mCount < 0 || frames.mData.size() < frames.mCount)
				return null;
			sHeldFrames.remove(id);
			StringBuilder joined = new StringBuilder();
			for (Map.Entry<Integer, String> entry : frames.mData.entrySet())
			{
				// The frames are rebuilt in frame-number order into the text that
				// reassembleFramesToMessage takes.
				joined.append(CipherUtils.FRAME_MARKER).append(entry.getKey()).append('~').append(entry.getValue());
			}
			return CipherUtils.reassembleFramesToMessage(joined.toString(), frames.mCount);
		}
	}

	/**
	 * Both ends settle on the older key: it is saved and activated. We answer with our key when it
	 * is the older one or when we had none; a key equal to ours ends the exchange.
	 */
	private static void receiveKey(Context context, String address, String message)
	{
		EncryptionKey proposed = CipherUtils.parseKeyMessage(context, message);
		if (TextUtils.isEmpty(proposed.mKeyValue) || TextUtils.isEmpty(proposed.mTimeStamp))
			return;
		EncryptionKey current = CipherUtils.getCurrentKeyForContact(context, proposed, address);
		boolean hadKey = current != null && current.mKeyValue != null;
		// When our own key comes back, the exchange ends without an answer, so the key does not
		// bounce back and forth.
		if (hadKey && proposed.mKeyValue.equals(current.mKeyValue))
		{
			CipherUtils.activateKey(context, address);
			return;
		}
		EncryptionKey oldest = CipherUtils.whichKeyIsOldest(context, proposed, hadKey ? current : null);
		// two keys made in the same millisecond: the smaller value wins on both ends, or each
		// would answer the other with its own for ever
		if (oldest == current && proposed.getTimeStamp(context).equals(current.getTimeStamp(context))
				&& proposed.mKeyValue.compareTo(current.mKeyValue) < 0)
			oldest = proposed;
		CipherUtils.saveKeyRaw(context, oldest, address);
		CipherUtils.activateKey(context, address);
		// The side whose key lost saves the winner and stays silent, which ends the exchange.
		if (!hadKey || oldest == current)
			CipherUtils.sendKey(context, address);
	}

	/** Sends a text to the number the way the app sends one. */
	private static void send(Context context, String address, String text)
	{
		ContactList recipients = new ContactList();
		recipients.add(Contact.get(address, true));
		TFWorkingMessage message = TFWorkingMessage.createEmpty(context);
		message.setConversation(Conversation.get(context, recipients, true));
		message.setText(text);
		message.send();
	}
}
