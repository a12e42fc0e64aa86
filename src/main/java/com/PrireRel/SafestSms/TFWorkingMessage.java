package com.PrireRel.SafestSms;

import android.content.Context;

import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.sbTelephony.LayoutManager;
import com.PrireRel.SafestSms.sbTelephony.WorkingMessage;

public class TFWorkingMessage extends WorkingMessage {
	private TFWorkingMessage(ConversationFragment activity) {
		super(activity);
		mContext = activity.getActivity();
        mContentResolver = mContext.getContentResolver();
        mStatusListener = activity;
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
        TFWorkingMessage msg = new TFWorkingMessage(context);
        return msg;
    }
    
    public static TFWorkingMessage createEmpty_2(ConversationFragment activity) {
        TFWorkingMessage msg = new TFWorkingMessage(activity);
        return msg;
    }
	
    public static WorkingMessage createEmpty(ConversationFragment activity) {
        return createEmpty_2(activity);
    }
}
