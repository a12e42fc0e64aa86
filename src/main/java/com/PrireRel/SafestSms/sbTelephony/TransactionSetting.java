package com.PrireRel.SafestSms.sbTelephony;

import org.w3c.dom.Element;

/**
 * One apns-conf.xml entry (MMSC, proxy, port) tried while discovering working MMS settings: each
 * is evaluated (a test MMS sent through it) up to EVALUATIONS times, then counts as validated.
 */
public class TransactionSetting
{
	static final int EVALUATIONS = 2;

	public String mServiceCenter;
	public String mProxyAddress;
	public int mProxyPort;
	public boolean mBeenValidated;

	private boolean mBeingValidated;
	/**
	 * Counts down from EVALUATIONS to 0 and never goes below 0.
	 */
	private int mEvaluationsLeft = EVALUATIONS;

	/** The mmsc, mmsproxy and mmsport attributes; a missing or bad port is -1. */
	public TransactionSetting(Element apnElement)
	{
		mServiceCenter = apnElement.getAttribute("mmsc");
		mProxyAddress = apnElement.getAttribute("mmsproxy");
		try
		{
			// Trimmed before parsing, so " 8080 " gives 8080. A missing attribute or text like
			// "abc" throws and gives -1.
			mProxyPort = Integer.parseInt(apnElement.getAttribute("mmsport").trim());
		}
		catch (NumberFormatException e)
		{
			mProxyPort = -1;
		}
	}

	public synchronized boolean beingValidated()
	{
		return mBeingValidated;
	}

	public synchronized void beingValidated(boolean validating)
	{
		mBeingValidated = validating;
	}

	public synchronized void decrementEvaluated()
	{
		if (mEvaluationsLeft > 0)
			mEvaluationsLeft--;
		// Once at 0, every further call keeps mBeenValidated true.
		if (mEvaluationsLeft == 0)
			mBeenValidated = true;
	}
}
