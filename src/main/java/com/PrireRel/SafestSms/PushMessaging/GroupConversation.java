package com.PrireRel.SafestSms.PushMessaging;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Registers this phone's push endpoint, named name and carrying the push token, through
 * PushMessages.init off the UI thread. Registrations run one at a time, in the order they were made.
 */
public class GroupConversation
{
	/**
	 * A single thread runs one registration at a time, in submission order. As a daemon it never
	 * holds up the process's exit.
	 */
	private static final ExecutorService sRegistrations = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "GroupConversation");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final String mName;
	private final String mToken;

	public GroupConversation(Context context, String name, String token)
	{
		mName = name;
		mToken = token;
		// The instance is fetched on the calling thread. The constructor returns before init has
		// run.
		final PushMessages pushMessages = PushMessages.getInstance(context);
		sRegistrations.execute(new Runnable()
		{
			@Override
			public void run()
			{
				pushMessages.init(mName, mToken);
			}
		});
	}
}
