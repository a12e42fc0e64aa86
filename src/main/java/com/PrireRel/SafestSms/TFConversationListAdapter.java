/*
 * A CursorAdapter that shows conversation rows as TFConversationListItem views. newView inflates
 * the item layout. bindView builds a Conversation and its ConversationListItemData from the row,
 * copies the selection state and binds them with the list color. It then plays a slide-in
 * animation unless the preference turns it off or animations are muted. Views the list recycles
 * are unbound, and content changes go to an optional listener instead of the adapter's default
 * handling.
 */
package com.PrireRel.SafestSms;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.PrireRel.SafestSms.UserInterface.EditPreferencesActivity;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.ConversationListItemData;

public class TFConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener{
    static String DEBUG_TAG = TFConversationListAdapter.class.getSimpleName();
    public interface OnTFContentChangedListener
    {
    	void onContentChanged(TFConversationListAdapter adapter);
    }
    
    /**
     * Holds the last loaded animation, which each bind replaces.
     */
    Animation animation;
	/**
	 * Set through muteAnimations; while true, bindView skips the slide-in even when the preference
	 * allows it.
	 */
	boolean mMuteAnimations = false;
	protected final LayoutInflater mFactory;
	int mBackgroundColor;
	
    public TFConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mBackgroundColor = context.getResources().getColor(R.color.main_list_color);
        mFactory = LayoutInflater.from(context);
        
    }
    
    public TFConversationListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        
        mBackgroundColor = context.getResources().getColor(R.color.main_list_color);
        mFactory = LayoutInflater.from(context);        
    }
    
    public void muteAnimations(boolean val){
    	mMuteAnimations = val;    	
    }
    
    @Override
	public void bindView(View view, Context context, final Cursor cursor) {
      // Any other view type is logged and left unbound.
      if (!(view instanceof TFConversationListItem)) {
            Log.e(DEBUG_TAG, "Unexpected bound view: " + view);
            return;            
        }
    	
 	    TFConversationListItem headerView = (TFConversationListItem) view;
 	   Conversation conv = Conversation.from(context, cursor); 	   
       ConversationListItemData ch = new ConversationListItemData(context, conv);    	    	   
   	    // Selection flags are read from SelectionOverlay's static fields at bind time, so a change
   	    // shows only when a row is bound again.
   	    headerView.mSelectAll = SelectionOverlay.mSelectAll;
   	    headerView.mShowSelection = SelectionOverlay.mShowSelection;
   	    
          headerView.bind(context, ch, mBackgroundColor);
          
        if (EditPreferencesActivity.showMainConversationTranslateAnimations(context) && !mMuteAnimations)
        {	
	        animation = AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);
			animation.reset();	
			view.setAnimation(animation);
			animation.start();  	   
        }
   	    
	}
    
    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mFactory.inflate(R.layout.conversation_item, parent, false);
	}

    // release the item's bindings when the list recycles its view
    @Override
    public void onMovedToScrapHeap(View view) {
        // The cast assumes every recycled view came from newView.
        TFConversationListItem headerView = (TFConversationListItem)view;
        headerView.unbind();
    }

    public void setOnContentChangedListener(OnTFContentChangedListener l) {
    	mOnContentChangedListener = l;
    }


    /**
     * Replaces CursorAdapter's own handling, so the cursor is not requeried here. The listener, if
     * one is set, decides what happens, and with no listener nothing does.
     */
    @Override
    protected void onContentChanged() {    	
    	if (mOnContentChangedListener != null) {
    		mOnContentChangedListener.onContentChanged(this);
        } 
    }

    protected OnTFContentChangedListener mOnContentChangedListener;
}
