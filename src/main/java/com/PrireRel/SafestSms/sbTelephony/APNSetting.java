package com.PrireRel.SafestSms.sbTelephony;

/** One apns-conf.xml entry (carrier, MMSC, MMS proxy and port) as APNListingUI lists it. */
public class APNSetting
{
	/**
	 * The port is held as a string and is not parsed.
	 */
	public String mCarrier;
	public String mServiceCenter;
	public String mProxyAddress;
	public String mPort;
}
