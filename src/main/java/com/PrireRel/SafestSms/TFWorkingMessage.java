/*
 * Creates empty working messages through two factories, because both constructors are private.
 * Each one sets the context, the content resolver, a zero attachment type and empty text, and
 * initialises LayoutManager with the context. The fragment version also makes the fragment the
 * status listener, while the context version leaves it null.
 */
package com.PrireRel.SafestSms;

import android.content.Context;

import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.sbTelephony.LayoutManager;
import com.PrireRel.SafestSms.sbTelephony.WorkingMessage;

public class TFWorkingMessage extends WorkingMessage {
	private TFWorkingMessage(ConversationFragment fragment) {
		super(fragment);
		// The fragment must already be attached, because its activity supplies the context.
		mContext = fragment.getActivity();
        mContentResolver = mContext.getContentResolver();
        mStatusListener = fragment;
        mAttachmentType = 0;
        mText = "";

        LayoutManager.init(mContext);
	}
	
	private TFWorkingMessage(Context context) {
		super(context);
		mContext = context;
        mContentResolver = mContext.getContentResolver();
        mStatusListener = null;
        mAttachmentType = 0;
        mText = "";

        LayoutManager.init(mContext);
	}
	
    public static TFWorkingMessage createEmpty(Context context) {
        return new TFWorkingMessage(context);
    }
    
    public static TFWorkingMessage createEmpty(ConversationFragment fragment) {
        return new TFWorkingMessage(fragment);
    }
}
