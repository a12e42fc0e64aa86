package com.PrireRel.SafestSms.sbTelephony;

/** Thrown when content breaks a restriction on what a message may hold. */
public class ContentRestrictionException extends RuntimeException
{
	/**
	 * This is unchecked, so callers need not declare or catch it.
	 */
	private static final long serialVersionUID = 516136015813043499L;

	public ContentRestrictionException()
	{
		super();
	}

	public ContentRestrictionException(String message)
	{
		super(message);
	}
}
