package com.PrireRel.SafestSms.sbTelephony;

import java.util.ArrayList;

/**
 * The recipients of a conversation, in order.
 */
public class ContactList extends ArrayList<Contact>
{
	private static final long serialVersionUID = 1L;

	/** The recipients' names (the number where there is no name), joined by separator. */
	public String formatNames(String separator)
	{
		StringBuilder names = new StringBuilder();
		for (Contact contact : this)
		{
			if (names.length() > 0)
				names.append(separator);
			names.append(contact.getName());
		}
		return names.toString();
	}
}
