/*
 * Adds a multi-select mode to a list screen. inflate puts action buttons in the layout's footer
 * and a select-all checkbox in its header, slides both in, and routes the user's choices to a
 * SelectionOverlayCallbackInterface. The checkbox sets the static mSelectAll, clears
 * mListItemsToDelete when unchecked, and reports to selectAll. Cancel slides the views out and
 * calls cancelSelectionResult; Delete asks for confirmation and, on OK, removes the views and
 * calls affirmativeSelectionResult. Selection state lives in static fields, and setSelectAll needs
 * inflate to have run first.
 */
package com.PrireRel.SafestSms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.PrireRel.SafestSms.UserInterface.MainActivity;

import java.util.HashMap;

public class SelectionOverlay {

	Activity mParentActivity;
	RelativeLayout mRootLayout;
	RelativeLayout mHeaderLayout;
	RelativeLayout mFooterLayout;
	Animation mAnimation;
	/**
	 * This class only ever sets it to false, when the overlay is cancelled or a delete is
	 * confirmed.
	 */
	public static boolean mShowSelection = false;
	public static boolean mSelectAll = false;
	/**
	 * Keyed by a long; this class only clears it, when the select-all box is unchecked.
	 */
	public static HashMap<Long, Object> mListItemsToDelete = new HashMap<Long, Object>();
	/**
	 * Static so setSelectAll can reach the checkbox; it holds the view from the most recent
	 * inflate call.
	 */
	static View mSelectAllView;
	
	public SelectionOverlay() {
	}
	
	/**
	 * rootLayout must contain views with ids footer and header; without them findViewById returns
	 * null and addView throws.
	 */
	public void inflate(final Activity context, RelativeLayout rootLayout, final SelectionOverlayCallbackInterface completeAction) {

  		mRootLayout = rootLayout;
  		mParentActivity = context;
  		
		final View actionView = LayoutInflater.from(context).inflate(R.layout.list_action_buttons, null);
  	    RelativeLayout.LayoutParams QuickMessageFooterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  	    QuickMessageFooterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  	    
		mFooterLayout = (RelativeLayout) rootLayout.findViewById(R.id.footer);
		mFooterLayout.addView(actionView);
		
		final View selectAllView = LayoutInflater.from(context).inflate(R.layout.list_action_select_all, null);
		mHeaderLayout = (RelativeLayout) rootLayout.findViewById(R.id.header);
		// Reuses the header's own layout params for the select-all view, adding top, left and
		// right alignment.
		RelativeLayout.LayoutParams QuickMessageHeaderParams = (RelativeLayout.LayoutParams)mHeaderLayout.getLayoutParams();
		QuickMessageHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		QuickMessageHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		QuickMessageHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		
		// showHeader runs before the select-all view is added, so the header is visible for it on
		// screens other than MainActivity.
		showHeader();
		
		mHeaderLayout.addView(selectAllView, QuickMessageHeaderParams);
		// One animation instance drives both views so they slide in together; reset starts it from
		// its initial state.
		mAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_right_quick_message_curtain);
		mAnimation.reset();		               
		selectAllView.setAnimation(mAnimation);
		actionView.setAnimation(mAnimation);
        mAnimation.start();
        
        mSelectAllView = selectAllView;
        
        
        CheckBox cb = (CheckBox)selectAllView.findViewById(R.id.list_action_select_all_check);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSelectAll = isChecked;
				// Unchecking empties the pending selection; checking changes only the flag and
				// notifies the callback.
				if (!isChecked) {
					// unselect all
					mListItemsToDelete.clear();
				}
				completeAction.selectAll(isChecked);
			}
		});
        final Button cancelButton = (Button)actionView.findViewById(R.id.list_action_button_two);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// A new slide-out animation replaces mAnimation, and both views are removed right
				// after it starts.
				mAnimation = AnimationUtils.loadAnimation(mParentActivity, R.anim.translate_left_quick_message_curtain);
				mAnimation.reset();		               
				selectAllView.setAnimation(mAnimation);
				actionView.setAnimation(mAnimation);
		        mAnimation.start();
		        mFooterLayout.removeView(actionView);
		        mHeaderLayout.removeView(selectAllView);
		        
		        mShowSelection = false;
		        hideHeader();
		        
		        completeAction.cancelSelectionResult();
			}
		});
        
        final Button deleteButton = (Button)actionView.findViewById(R.id.list_action_button_one);
        
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Nothing is removed until the user confirms; the dialog's cancel button only
				// closes it and leaves selection mode on.
				AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
				Resources r = mParentActivity.getResources();
				dlg.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
				dlg.setTitle(r.getString(R.string.are_you_sure));
				dlg.setMessage(R.string.delete_all_selected_items);
				dlg.setPositiveButton(r.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    
					public void onClick(DialogInterface dialog, int whichButton) {
						
				        // A confirmed delete removes the views without the slide-out animation
				        // that Cancel uses, then reports to the callback.
				        mFooterLayout.removeView(actionView);
				        mHeaderLayout.removeView(selectAllView);
				        
				        mShowSelection = false;
				        hideHeader();
				        
				        completeAction.affirmativeSelectionResult();
				    }
					
				});

				dlg.setNegativeButton(r.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        dialog.cancel();
				    }
				});
				
				dlg.create().show();
			}
		});
        
  	}
	
	
	/**
	 * Undoes showHeader: for a parent that is not a MainActivity it hides the header on API 14 and
	 * above and re-enables its newMessage button; a MainActivity parent is left unchanged.
	 */
	void hideHeader(){
		
		boolean notMainActivity = true;
		try {
			// notMainActivity stays true only when the cast throws. Only then is the header shown
			// or hidden and the new-message button toggled. Hiding the header also requires Ice
			// Cream Sandwich or later.
			mParentActivity = (MainActivity)mParentActivity;
			notMainActivity = false;
		}catch (Exception e){}
		
	    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && notMainActivity) mHeaderLayout.setVisibility(View.GONE);	
	    if(notMainActivity) {
	    	ImageButton newMessageButton = (ImageButton)mHeaderLayout.findViewById(R.id.newMessage);
		    newMessageButton.setEnabled(true);

	    }
	}

	/**
	 * For a parent that is not a MainActivity, makes the header visible on API 14 and above and
	 * disables newMessage while selection is active.
	 */
	void showHeader(){
		
		boolean notMainActivity = true;
		try {
			mParentActivity = (MainActivity)mParentActivity;
			notMainActivity = false;
		}catch (Exception e){}
		
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && notMainActivity) mHeaderLayout.setVisibility(View.VISIBLE);
		if(notMainActivity) {
			ImageButton newMessageButton = (ImageButton)mHeaderLayout.findViewById(R.id.newMessage);
		    newMessageButton.setEnabled(false);
		}
	}


	
	/**
	 * setChecked fires the listener set in inflate only when the state changes, which clears
	 * mListItemsToDelete on false and calls selectAll. mSelectAllView is null until inflate has
	 * run.
	 */
	static void setSelectAll(boolean selectAll) {
		
		CheckBox cb = (CheckBox)mSelectAllView.findViewById(R.id.list_action_select_all_check);
        cb.setChecked(selectAll);
        
		mSelectAll = selectAll;
	}
}
