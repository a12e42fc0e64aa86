/*
 * Shows the encryption status dialog for the conversation open in ConversationFragment. showAlert
 * loads that Conversation and fills an inflated layout with a lock image, a status line and a
 * summary message. If the conversation is not secure, a neutral Invite button opens a confirmation
 * dialog that sends an invitation through CipherUtils. Half a second after the dialog appears, the
 * lock image animates into view and a short sound plays. showAlert stores the activity, resources,
 * conversation and preferences in static fields that the static listeners read later, so it must
 * run before any of them fires.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

public class EncryptConversationUI {

	static Button mResendInvitationButton;
	static FragmentActivity mParentActivity;
	static Resources mResources;
	static Conversation mConversation;
	static PersistentSharedPreferences mSharedPrefs;
    /**
     * Saves the checkbox state under its preference key; mSharedPrefs is only set by showAlert, so
     * showAlert must have run first.
     */
    static CompoundButton.OnCheckedChangeListener mEncryptAlwaysListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mSharedPrefs.putBooleanComplex("encrypt_automatically_decrypt_displayed_messages", isChecked);
        }
    };

    static CompoundButton.OnCheckedChangeListener mPromptUserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mSharedPrefs.putBooleanComplex("always_ask_to_encrypt_before_sending", isChecked);
        }
    };

    static DialogInterface.OnClickListener mReconnectClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Handles the neutral Invite button by opening a second confirmation dialog. It uses the
     * activity, resources and conversation stored by the latest showAlert call, and an invitation
     * is sent only from that dialog's positive button.
     */
    static DialogInterface.OnClickListener mSendInvitation = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
            dlg.setIcon(mResources.getDrawable(R.drawable.ic_launcher));
            dlg.setTitle("Confirm");
            String message = mResources.getString(R.string.send_invitation_confirmation);
            dlg.setMessage(message);

            dlg.setPositiveButton("Invite", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CipherUtils.sendInvitation(mParentActivity, mConversation);
                    Toast.makeText(mParentActivity, "Well Done!  Invitation Sent.", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });

            dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.show();

        }
    };
    /**
     * One listener shared by every player: it releases each MediaPlayer when its sound ends, so no
     * player outlives its playback.
     */
    static MediaPlayer.OnCompletionListener mReleaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    /**
     * Re-entry guard; it is set at the start of showAlert and cleared on every return path and by
     * the OK button.
     */
    static boolean isShowing = false;

	/**
	 * Returns true once the dialog has been shown. Returns false with no dialog when a call is
	 * already in progress, the activity is finishing, or there is no usable thread id.
	 */
	public static boolean showAlert(final FragmentActivity parentActivity) {
	    if(isShowing) return false;

        isShowing = true;

        mSharedPrefs = PersistentSharedPreferences.getInstance(parentActivity.getApplicationContext());

		mParentActivity = parentActivity;
		
		// No dialog is built for an activity that is closing; the guard is cleared first so later
		// calls are not blocked.
		if(mParentActivity.isFinishing()) {
		    isShowing = false;
		    return false;
		}

		mResources = parentActivity.getResources();
        final View retView = parentActivity.getLayoutInflater().inflate(R.layout.encrypt_dialog_layout, null, false);
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);

        final String threadId = ConversationFragment.getActiveThreadId();

        // Starts with the unsecured text and image; the image stays invisible until the delayed
        // runnable below reveals it.
        String statusText = "Not Secure";
        final ImageView statusImage = (ImageView) retView.findViewById(R.id.status_imageview);
        statusImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_unlocked));
        statusImage.setVisibility(View.INVISIBLE);

        // A null, empty or "-1" thread id means there is no active conversation to load, and
        // then no dialog is shown; the guard flag is reset so later calls are not blocked.
        if(threadId != null && !threadId.equals("-1") && !threadId.equals("")) {
            // A thread id that is not a decimal number makes Long.valueOf throw
            // NumberFormatException, and isShowing is then left set.
            mConversation = Conversation.get(parentActivity, Long.valueOf(threadId), true);

            if(mConversation.isSecure()) {
                statusText = "Secured";
                statusImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_locked));
            }
		} else {
		    isShowing = false;
		    return false;
		}

		TextView statusMessage = (TextView)retView.findViewById(R.id.encrypt_status_message);
        statusMessage.setText(statusText);
        // The status text is enabled only for a secure conversation, so "Not Secure" is drawn in
        // the disabled style.
        statusMessage.setEnabled(mConversation.isSecure());

		String message = mResources.getString(R.string.send_invitation_dialog_explanation);
        // Formats with the first recipient's name, or an empty name when the conversation has no
        // recipients.
        message = String.format(message, mConversation.getRecipients().size() > 0 ? mConversation.getRecipients().get(0).getName() : "");

        // For a secure conversation with at least one recipient, the explanation is replaced by a
        // welcome line that ends with the first recipient's name.
        if(mConversation != null && mConversation.isSecure() && mConversation.getRecipients().size() > 0) {
        	message = "Welcome to your private conversation with " + mConversation.getRecipients().get(0).getName();
        }
        
	    TextView summaryMessage = (TextView)retView.findViewById(R.id.encrypt_summary_message);
	    summaryMessage.setText(message);
	    summaryMessage.setEnabled(true);

		dlgBuilder.setView(retView);
		dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
		dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.menu_encryption));

		dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int whichButton)
			{
                // Clearing the guard here as well keeps it false after the user closes the dialog.
                isShowing = false;
				dialog.dismiss();
			}
		});
		
        // The Invite button is offered only while the conversation is not secure.
        if(!mConversation.isSecure()) {
            dlgBuilder.setNeutralButton("Invite", mSendInvitation);
        }

		dlgBuilder.show();

        final Animation animation = AnimationUtils.loadAnimation(mParentActivity, R.anim.expand_lock);

        // Runs 500 ms later through the image view's message queue, after the dialog is on screen.
        // It reads mConversation when it runs, not when it is posted.
        statusImage.postDelayed(new Runnable() {

            @Override
            public void run() {
                statusImage.setAnimation(animation);
                animation.start();
                statusImage.setVisibility(View.VISIBLE);
                
                // Both branches play the same sound; each player is released once it is done.
                if(mConversation.isSecure()) {
                	MediaPlayer mp = MediaPlayer.create(mParentActivity,
                			R.raw.quiet_lock);
                	mp.setOnCompletionListener(mReleaseWhenDone);
                	mp.start();
                } else {
                	MediaPlayer mp = MediaPlayer.create(mParentActivity,
                			R.raw.quiet_lock);
                	mp.setOnCompletionListener(mReleaseWhenDone);
                	mp.start();
                }
            }
        }, 500);

        // show() returns without waiting for the user, so the guard is false again as soon as this
        // method returns true.
        isShowing = false;
		return true;
	}
}
