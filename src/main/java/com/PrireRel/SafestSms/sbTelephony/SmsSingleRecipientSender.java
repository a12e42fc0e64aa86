package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.telephony.SmsManager;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Sends one text to one recipient through SmsManager and handles the promo signature: a plain text
 * goes out with "\n" + R.string.promo_signature at its end, the way CipherUtils writes it, which
 * tells a partner's app that the sender runs this app. Frames (CipherUtils.fillFramesWithMessage:
 * encrypted texts, key and ARN messages) go out as they are.
 */
public class SmsSingleRecipientSender
{
	/** A frame starts with its 4-digit message id, MSG_ID_MARKER and FRAME_MARKER. */
	private static final Pattern FRAME = Pattern.compile("^\\d{4}"
			+ Pattern.quote(CipherUtils.MSG_ID_MARKER.toString() + CipherUtils.FRAME_MARKER));

	private final Context mContext;
	private final String mDest;
	private final String mMessage;

	public SmsSingleRecipientSender(Context context, String dest, String message)
	{
		mContext = context;
		mDest = dest;
		mMessage = message;
	}

	/** Hands the text to SmsManager: one SMS, or a multipart message when it does not fit one. */
	public void sendMessage()
	{
		// Frames go out untouched so the receiving app can parse them. Only plain text carries the
		// signature.
		String text = isFrame(mMessage) ? mMessage : appendPromoSignature(mContext, mMessage);
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits by SMS size. No sent or delivery intents are passed, so nothing
		// reports whether the text went out.
		ArrayList<String> parts = smsManager.divideMessage(text);
		if (parts.size() > 1)
		{
			smsManager.sendMultipartTextMessage(mDest, null, parts, null, null);
		}
		else
		{
			smsManager.sendTextMessage(mDest, null, text, null, null);
		}
	}

	/**
	 * Only the start of the text counts: four digits followed by both markers. A null text is
	 * never a frame.
	 */
	static boolean isFrame(String text)
	{
		return text != null && FRAME.matcher(text).find();
	}

	private static String promoSignature(Context context)
	{
		return "\n" + context.getResources().getString(R.string.promo_signature);
	}

	/** The text with the promo signature at its end, once. */
	private static String appendPromoSignature(Context context, String text)
	{
		String signature = promoSignature(context);
		// Checking the end first keeps the signature from doubling when a text that already ends
		// with it is sent again.
		return text.endsWith(signature) ? text : text + signature;
	}

	/**
	 * Strips one trailing signature. A null or unsigned text comes back unchanged.
	 */
	public static String removePromoSignature(Context context, String text)
	{
		String signature = promoSignature(context);
		if (text != null && text.endsWith(signature))
		{
			return text.substring(0, text.length() - signature.length());
		}
		return text;
	}
}
