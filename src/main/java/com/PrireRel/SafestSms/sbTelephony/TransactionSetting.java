package com.PrireRel.SafestSms.sbTelephony;

import org.w3c.dom.Element;

/** One apns-conf.xml entry (MMSC, proxy, port) tried while discovering working MMS settings. */
public class TransactionSetting
{
	public String mServiceCenter;
	public String mProxyAddress;
	public int mProxyPort;
	public boolean mBeenValidated;

	public TransactionSetting(Element apnElement)
	{
		throw new UnsupportedOperationException("issue 6: read mmsc, mmsproxy and mmsport from the apn element");
	}

	public boolean beingValidated()
	{
		throw new UnsupportedOperationException("issue 6: tell whether this setting's test MMS is being validated");
	}

	public void beingValidated(boolean validating)
	{
		throw new UnsupportedOperationException("issue 6: mark this setting's test MMS as being validated or not");
	}

	public void decrementEvaluated()
	{
		throw new UnsupportedOperationException("issue 6: count down this setting's remaining evaluations, marking it validated when none remain");
	}
}
