package com.PrireRel.SafestSms.host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.internal.telephony.ISms;

/**
 * Puts the phone's own programs that Robolectric lacks in place, as the stand-ins of stubs/: the
 * telephony (its APN table closed to apps), contacts and media providers, the phone's SMS service
 * as far as SmsManager.divideMessage asks it, and sounds that play. The start and the tests call
 * install() first.
 */
public final class Host
{
	private Host()
	{
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void install()
	{
		// One TelephonyProvider answers all three authorities, so sms, mms and mms-sms queries see
		// the same messages and threads.
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
		// The user made this app the default SMS app, as Android asks on the first start.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context().getPackageName());
		// The phone's SMS service: SmsManager.divideMessage asks it for the subscription (the
		// default). Robolectric records what is sent.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default()
		{
			// ISms.Default answers every call with defaults and gives null from asBinder, so a
			// binder is supplied for the service registration.
			@Override
			public IBinder asBinder()
			{
				return new Binder();
			}
		});
		// The phone plays sounds such as the lock sound of the encryption dialog.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}
}
