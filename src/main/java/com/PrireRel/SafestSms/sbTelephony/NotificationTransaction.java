package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Stores a received MMS notification in the content://mms inbox under the sender's thread. */
public class NotificationTransaction
{
	public NotificationTransaction(Context context, int serviceId, TransactionSettings connectionSettings,
			NotificationInd ind)
	{
		throw new UnsupportedOperationException("issue 6: store the notification in the content://mms inbox (m_type 130, ct_l, exp, m_size, sub) under the sender's thread");
	}
}
