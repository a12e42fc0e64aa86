/*
 * Shows one phone number's blacklist and auto-reply settings, and offers static helpers that read
 * and write the same per-number preference keys. Each key is a fixed prefix with the number
 * appended, for example "black_list" plus "12345" gives "black_list12345", so the screen and the
 * static helpers share state only through these keys. onCreate reads the "displayname" and
 * "address" extras, loads the stored values into the widgets and then attaches listeners that
 * write each change back at once. Between onResume and onPause a preference listener keeps the
 * blocked-message counter on screen current.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

/**
 * Let user create rules that can govern how to manage various permutations of messaging
 */
public class BlackListActivity extends Activity {
	TextView mNumberBlockedTexts;
	String mAutoReplyText, mName, mNumber;
	boolean mOnBlackList;
	boolean mAutoReply;
	CheckBox mOnBlackListCheckBox;
	CheckBox mAutoReplyCheckBox;
	EditText mAutoReplyTextEdit;
	Button mDoneButton;
	/**
	 * Shared by all the listeners below; set in onCreate and again in onResume if still null, so
	 * the listeners can rely on it being present.
	 */
	PersistentSharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.black_list);

		if(mPrefs == null){
			mPrefs = PersistentSharedPreferences.getInstance(this);
		}
		Intent launchingIntent = getIntent();
		this.mName = launchingIntent.getStringExtra("displayname");
		// mNumber may be null if the extra is absent; Java string concatenation then builds keys
		// such as "black_listnull".
		this.mNumber = launchingIntent.getStringExtra("address");

		this.mOnBlackList = mPrefs.getBooleanComplex("black_list"+mNumber, false);
		this.mAutoReply = mPrefs.getBooleanComplex("auto_reply"+mNumber, false);
		// The checkboxes are set before their listeners are attached, so loading the stored state
		// does not write it back or show a toast.
		this.mAutoReplyText = mPrefs.getString("auto_reply_text"+mNumber);

		mAutoReplyTextEdit = (EditText) findViewById(R.id.autoRespondTextEdit);
		mAutoReplyTextEdit.setOnFocusChangeListener(mAutoReplyTextFocusChangedListener);
		mAutoReplyTextEdit.setText(mAutoReplyText);

		mOnBlackListCheckBox = (CheckBox) this.findViewById(R.id.blackListCheckbox);
		mOnBlackListCheckBox.setChecked(mOnBlackList);
		mOnBlackListCheckBox.setOnCheckedChangeListener(mBlackListCheckedListener);

		mAutoReplyCheckBox = (CheckBox) this.findViewById(R.id.autoRespondCheck);
		mAutoReplyCheckBox.setChecked(mAutoReply);
		mAutoReplyCheckBox.setOnCheckedChangeListener(mAutoReplyCheckedListener);

		mNumberBlockedTexts = (TextView) this.findViewById(R.id.blockedMessages);
		// A stored -1 shows as 0, because getCountOfBlockedTexts maps it that way.
		int numberOfBlockedAttempts = getCountOfBlockedTexts(this, mNumber);
		mNumberBlockedTexts.setText(String.valueOf(numberOfBlockedAttempts));

		mDoneButton = (Button) this.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(mDoneButtonClick);

		Contact c = Contact.get(mNumber, true); 
		TextView tv = (TextView) this.findViewById(R.id.contactNameText);
		tv.setText(this.mName);
		QuickContactBadge qcBadgeLarge = (QuickContactBadge) this.findViewById(R.id.contactQuickContactBadge);
		// The generic icon is used only when the number is empty and no contact was found;
		// otherwise the badge is tied to the number and shows the contact's avatar.
		if("".equals(mNumber) && c==null){
			qcBadgeLarge.setImageDrawable(this.getResources().getDrawable(R.drawable.contact_icon));
		}else{
			qcBadgeLarge.assignContactFromPhone(mNumber, false);
			qcBadgeLarge.setImageDrawable(c.getAvatar(this, null));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mPrefs == null){
			mPrefs = PersistentSharedPreferences.getInstance(this);
		}
		if(mPrefs != null) {
			// Registered only while resumed and paired with the unregister in onPause, so counter
			// updates reach the screen only while it is visible.
			mPrefs.registerOnSharedPreferenceChangeListener(mListenerChanger);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mPrefs != null) {
			mPrefs.unregisterOnSharedPreferenceChangeListener(mListenerChanger);
		}
	}

	OnCheckedChangeListener mAutoReplyCheckedListener = 
			new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {
			// Writes on every toggle, so there is no separate save step. The Done button saves
			// the reply text, which is otherwise saved when its field loses focus, and closes the
			// screen.
			mPrefs.putBooleanComplex("auto_reply"+mNumber, checked);
		}};

		OnCheckedChangeListener mBlackListCheckedListener = 
				new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				// Besides the stored flag, the cached Contact's blocked state is updated when one
				// exists. Unchecking also resets the blocked count to 0, so a later re-block
				// starts counting from zero.
				mPrefs.putBooleanComplex("black_list"+mNumber, checked);
				Contact c = Contact.get(mNumber, true);
				if(c!=null) c.setIsBlocked(checked);
				if(!checked) {
					setCountOfBlockedTexts(BlackListActivity.this, 
							mNumber, 
							0);
					Toast.makeText(BlackListActivity.this, 
							"Removed from Blacklist",
							1000).show();

				} else {
					Toast.makeText(BlackListActivity.this, 
							"Added to Blacklist",
							1000).show();
				}

			}
		};

		OnFocusChangeListener mAutoReplyTextFocusChangedListener = new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				// hasFocus is ignored, so the text is stored both when the field gains focus and
				// when it loses it.
				Editable newText = mAutoReplyTextEdit.getText();
				mPrefs.putString("auto_reply_text"+mNumber, newText.toString());
			}
		};

		/**
		 * Start listening to the preferences file
		 */
		SharedPreferences.OnSharedPreferenceChangeListener mListenerChanger = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Define reasponse to key being changed
				if(("number_blocked_texts"+mNumber).equals(key)){
					mNumberBlockedTexts = (TextView) BlackListActivity.this.findViewById(R.id.blockedMessages);
					int numberOfBlockedAttempts = getCountOfBlockedTexts(BlackListActivity.this, mNumber);
					mNumberBlockedTexts.setText(String.valueOf(numberOfBlockedAttempts));
				}

			}
		};

		OnClickListener mDoneButtonClick = new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Invokes the focus handler directly so text typed into a field that never lost
				// focus is still stored before the screen closes.
				mAutoReplyTextFocusChangedListener.onFocusChange(mAutoReplyTextEdit, false);
				BlackListActivity.this.finish();
			}

		};

		public static void setBlackListOnForNumber(Context context, String number, boolean val){
			// A null number is ignored, so no key ending in "null" is written.
			if(number!=null){
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				mPrefs.putBooleanComplex("black_list"+number, val);
			}
		}
		
		public static boolean isBlackListOnForNumber(Context context, String number){
			if(number==null){
				return false;
			}else{
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				return mPrefs.getBooleanComplex("black_list"+number, false);
			}
		}

		public static boolean autoReplyIsOnForNumber(Context context, String number){
			if(number==null){
				return false;
			}else{
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				return mPrefs.getBooleanComplex("auto_reply"+number, false);
			}
		}

		/**
		 * The auto-reply text the screen stored for the number, or null when there is none.
		 */
		public static String autoReplyMessageForNumber(Context context, String number){
			if(number==null){
				return null;
			}else{
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				return mPrefs.getString("auto_reply_text"+number);
			}
		}

		public static int getCountOfBlockedTexts(Context context, String number){
			if(number==null){
				// -1 for a null number, 0 when getInt yields -1, otherwise the stored count.
				return -1;
			}else{
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				int retVal = mPrefs.getInt("number_blocked_texts"+number);
				if(retVal == -1){
					retVal = 0;
				}
				return retVal;
			}
		}

		public static void setCountOfBlockedTexts(Context context, String number, int missed){
			if(number!=null){
				PersistentSharedPreferences mPrefs = PersistentSharedPreferences.getInstance(context);
				mPrefs.putInt("number_blocked_texts"+number, missed);
			}
		}

		/**
		 * Clear out any entry and blocked message count for the number
		 */
		public static void deleteBlock(Context context, String number){
			// Only the blacklist flag and the counter are reset; the auto-reply keys and any
			// Contact's blocked state stay as they were.
			setBlackListOnForNumber(context, number, false);
			setCountOfBlockedTexts(context, number, 0);
		}
}
