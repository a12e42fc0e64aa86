/*
 * Binds the rows of a conversation list to chat-bubble views, one of six layouts per row, chosen
 * from whether the row is SMS or MMS, whether it was sent or received, and whether an encrypted
 * SMS still needs its reveal animation. Each cursor row is turned into a TFConversationMessage and
 * kept in a static 50-entry LruCache keyed by record id. getItemViewType and bindView both read
 * that cache, so marking a message decrypted changes which layout it gets next time. Bubble
 * colours, the local contact and the fragment are static, and the static ViewHolder.create reads
 * them, so the public constructor must run before any view is created. A
 * "CONVERSATIONLIST_STOPPED" broadcast flushes queued decrypted text into the switchers.
 */
package com.PrireRel.SafestSms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.PrireRel.SafestSms.OpenGL.OpenGLView;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.UserInterface.EditPreferencesActivity;
import com.PrireRel.SafestSms.UserInterface.TypeWriterTextView;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.DownloadManager;
import com.PrireRel.SafestSms.sbTelephony.LogObject;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.RateController;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;
import com.PrireRel.SafestSms.sbTelephony.TransactionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmsListCursorAdapter extends CursorAdapter {

	String        	DEBUG_TAG = SmsListCursorAdapter.class.getSimpleName();

	LayoutInflater              mInflater = null;
	/**
	 * Static, set only by the public constructor; ViewHolder.create, bindMmsView and the renderers
	 * read it for the conversation, image getter and contact data.
	 */
	static ConversationFragment mConvFragment;
	protected Context           mContext;
	Resources                   mResources;
	ContentResolver             mContentResolver;
	DownloadManager             mDownloadManager;
	CheckBox                    mSelectedCheck;

	/**
	 * Stream, contact, avatar and URI of the device's own number, loaded once by the public
	 * constructor and shared by every "me" bubble that ViewHolder.create builds.
	 */
	static InputStream   mLocalContactAvatarContactStream;
	static Contact       mLocalContact;
	static Bitmap        mLocalAvatarBitmap;
	static Uri           mLocalContactUri;
	static Drawable      mDefaultContactDrawable;
	/**
	 * Bubble tints shared by all instances; each constructor overwrites them from preferences.
	 * getContrast50 picks the matching text colour from them.
	 */
	static int 			 mMeBubbleColor;
	static int 			 mThemBubbleColor;
	/**
	 * Holds at most 50 messages keyed by record id. Entries are changed in place (decrypted flag
	 * and body), so later binds and type lookups see the change.
	 */
	public static  LruCache<Long, TFConversationMessage> mMessageCache = new LruCache<Long, TFConversationMessage>(50);

	boolean mDecryptAutomatically;

	/**
	 * Sets up colours and the scroll receiver, but not the fragment, resolver or local contact,
	 * which ViewHolder.create and the bind methods need.
	 */
	private SmsListCursorAdapter(Context context, Cursor c)
	{
		super(context, c, true);
		mContext       = context;
		mInflater      = LayoutInflater.from(context);
		// A stored value of -1 counts as unset and falls back to the resource colour; the same
		// rule applies to the "them" colour below.
		int defaultMeBubbleColor = SharedPreferencesManager.getInstance(context).getInt(EditPreferencesActivity.ME_BUBBLE_COLOR);

		if (defaultMeBubbleColor == -1){
			defaultMeBubbleColor = context.getResources().getColor(R.color.default_me_bubble_color);
		}

		mMeBubbleColor  = defaultMeBubbleColor;
		int defaultThemBubbleColor = SharedPreferencesManager.getInstance(context).getInt(EditPreferencesActivity.THEM_BUBBLE_COLOR);
		if (defaultThemBubbleColor == -1){
			defaultThemBubbleColor = context.getResources().getColor(R.color.default_them_bubble_color);
		}
		mThemBubbleColor = defaultThemBubbleColor;
		
		// When the list stops scrolling, the broadcast makes decryptViews apply any queued
		// decrypted text.
		context.registerReceiver(mScrollStoppedReceiver, new IntentFilter("CONVERSATIONLIST_STOPPED"));
		
	}


	/**
	 * Main constructor: fills the static fields that the static ViewHolder.create depends on, then
	 * reads the colours and registers the scroll receiver.
	 */
	public SmsListCursorAdapter(ConversationFragment fragment, Cursor c)
	{

		super(fragment.getActivity(), c, true);
		mConvFragment  = fragment;
		mContext       = fragment.getActivity();
		mInflater      = LayoutInflater.from(mContext);
		mResources     = mConvFragment.getResources();
		mContentResolver = fragment.getActivity().getContentResolver();
		
		// The device's own line number identifies the local contact used for the avatars on sent
		// bubbles.
		TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tMgr.getLine1Number();
		mLocalContact = Contact.get(phoneNumber, true);
		if (mLocalContact.existsInDatabase()){
			mLocalContactUri = mLocalContact.getUri();
			// The photo stream is read into a bitmap and closed at once; ViewHolder.create later
			// only checks whether the stream was null to decide between this bitmap and the
			// default icon.
			mLocalContactAvatarContactStream = ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver, mLocalContact.getUri());
			mLocalAvatarBitmap = BitmapFactory.decodeStream(mLocalContactAvatarContactStream);
			if (mLocalContactAvatarContactStream != null){
				try {
					mLocalContactAvatarContactStream.close();
				} catch (IOException e) {
					TFLogger.logEvent(DEBUG_TAG, e);
				}
			}
		}

		// Fallback badge image for contacts with no photo or no database entry.
		mDefaultContactDrawable  = mContext.getResources().getDrawable(R.drawable.contact_icon);

		mDownloadManager = DownloadManager.getInstance();
		int defaultMeBubbleColor = SharedPreferencesManager.getInstance(fragment.getActivity()).getInt(EditPreferencesActivity.ME_BUBBLE_COLOR);

		if (defaultMeBubbleColor == -1){
			defaultMeBubbleColor = mContext.getResources().getColor(R.color.default_me_bubble_color);
		}

		mMeBubbleColor  = defaultMeBubbleColor;

		int defaultThemBubbleColor = SharedPreferencesManager.getInstance(fragment.getActivity()).getInt(EditPreferencesActivity.THEM_BUBBLE_COLOR);
		if (defaultThemBubbleColor == -1){
			defaultThemBubbleColor = mContext.getResources().getColor(R.color.default_them_bubble_color);
		}
		mThemBubbleColor = defaultThemBubbleColor;
		
		mContext.registerReceiver(mScrollStoppedReceiver, new IntentFilter("CONVERSATIONLIST_STOPPED"));
	}

	/**
	 * Returns the cached message for a row, building it on a miss: SMS fields come from the
	 * cursor, MMS fields from parseMms. Each miss stores the new entry, so the next call for the
	 * same id skips the cursor reads.
	 */
	private TFConversationMessage getFromCache(Long recordId, Cursor c){
		TFConversationMessage retMessage = mMessageCache.get(recordId);
		
		if (retMessage == null){
			retMessage = new TFConversationMessage();
			retMessage.id = recordId;
			// SMS rows copy type, body and date straight from the cursor. The date column is read
			// as a string and parsed, so a non-numeric value throws NumberFormatException. The
			// message starts undecrypted.
			if (!ConversationFragment.isMmsMessage(c)) {
				
				final int    sendType      = c.getInt(c.getColumnIndex("type"));
				final String rawBody       = c.getString(c.getColumnIndexOrThrow("body"));
				final long   milliseconds  = Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")));
	
				retMessage.body = rawBody;
				retMessage.date = milliseconds;
				retMessage.type = sendType;
				retMessage.messageType = "sms";
				retMessage.decrypted = false;
				mMessageCache.put(recordId, retMessage);
				
			}else{
				// MMS - Must read the Content Provider
				retMessage.parseMms(mContentResolver, recordId);
				mMessageCache.put(recordId, retMessage);
				
				
			}
		}else{
			// Cached entry was stored as SMS but the cursor row is an MMS message
			if (ConversationFragment.isMmsMessage(c)){
				// The entry is stored again under the same id after re-parsing. A cache hit for an
				// SMS row never re-reads the cursor, so its body, date and type stay as first
				// cached.
				if (retMessage.messageType.equals("sms")){
					// MMS - Must read the Content Provider
					retMessage.parseMms(mContentResolver, recordId);
					mMessageCache.put(recordId, retMessage);
				}
			}
			
		}
	
		return retMessage;
		
	}
	
	/**
	 * Inflates one of six bubble layouts for the row's view type and attaches a ViewHolder. The
	 * list reuses the view only for rows of the same type, so each holder's widgets match its
	 * layout.
	 */
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent)
	{
		final View view;
		final int viewItemType = getItemViewType(c);


		// The returned view is saved for later reuse
		if (viewItemType == ViewHolder.VH_SMS_ME){
			view = mInflater.inflate(R.layout.conversation_bubble_me,  parent, false);
		} else if (viewItemType == ViewHolder.VH_SMS_THEM){
			view = mInflater.inflate(R.layout.conversation_bubble_them,  parent, false);
		} else if (viewItemType == ViewHolder.VH_MMS_ME){
			view = mInflater.inflate(R.layout.conversation_bubble_me_mms,  parent, false);
		} else if (viewItemType == ViewHolder.VH_MMS_THEM){
			view = mInflater.inflate(R.layout.conversation_bubble_them_mms,  parent, false);
		} else if (viewItemType == ViewHolder.VH_SMS_ME_TS){
			view = mInflater.inflate(R.layout.conversation_bubble_me_ts,  parent, false);
		} else if (viewItemType == ViewHolder.VH_SMS_THEM_TS){
			view = mInflater.inflate(R.layout.conversation_bubble_them_ts,  parent, false);
		} else{
			view = null;
		}
		
		view.setTag(ViewHolder.create(context, (RelativeLayout) view, viewItemType));
		
		return view;
	}

	/**
	 * Rebinds a recycled or new row: looks up the cached message, fills the bubble for SMS or MMS,
	 * then restores the selection checkbox for this record.
	 */
	@Override
	public void bindView(final View rowView, Context context, Cursor c)
	{
		final Long recordId = c.getLong(c.getColumnIndex("_id"));
		final Long date = c.getLong(c.getColumnIndex("date"));
		final ViewHolder vh = (ViewHolder) rowView.getTag();
		
		final TFConversationMessage convMessage = getFromCache(recordId, c);
		
		// Entries built from an SMS row in getFromCache carry messageType "sms" and take the SMS
		// path; the others are bound as MMS.
		if (convMessage.messageType ==  "sms"){
			bindSmsView(vh, context, convMessage);
		}else{
			bindMmsView(vh, context, convMessage);
		}
		
		setCheckedOverlay(vh, recordId, date);
		 
	}
	
	/**
	 * The checkbox is shared by whichever record the recycled view now shows. The listener is
	 * replaced before setChecked, so the state change below updates this record's entry in
	 * mListItemsToDelete, not the previous record's.
	 */
	private void setCheckedOverlay(ViewHolder vh, final Long recordId, final Long date){
		mSelectedCheck = vh.mSelectMessageCheck;
		mSelectedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
											                     boolean isChecked) {
																		if (isChecked){
																			SelectionOverlay.mListItemsToDelete.put(recordId, date);
																		}else{
																			SelectionOverlay.mListItemsToDelete.remove(recordId);
																		}
									}});
															
		if (SelectionOverlay.mShowSelection){
			mSelectedCheck.setVisibility(View.VISIBLE);
		}else{
			mSelectedCheck.setVisibility(View.GONE);
		}
		
		// When select-all is on, setChecked(true) fires the new listener and adds this record with
		// its date to the delete map.
		if (SelectionOverlay.mListItemsToDelete.containsKey(recordId) || SelectionOverlay.mSelectAll == true  ){
			mSelectedCheck.setChecked(true);
		}else{
			mSelectedCheck.setChecked(false);
		}
	}
	
	/**
	 * Takes a colour int as a decimal string and returns white or black text by weighted
	 * luminance. For opaque blue, 0xFF0000FF: 0.114×255/255 = 0.114, and 1 − 0.114 = 0.886 > 0.3,
	 * so white. For opaque white: 1 − 1 = 0 ≤ 0.3, so black.
	 */
	private static int getContrast50(String color) {
	    long value = Long.parseLong(color);
	    return 1 - (0.299 * Color.red((int) value) + 0.587 * Color.green((int) value)  + 0.114 * Color.blue((int) value)) / 255 > 0.3 ? Color.WHITE : Color.BLACK;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the six ViewHolder type constants 0 to 5 that getItemViewType can return.
		return 6;  // Number of types
	}

	@Override
	public int getItemViewType(int _position) {
		Cursor cursor = (Cursor)getItem(_position);
		
		return getItemViewType(cursor);
	};


	/**
	 * SMS rows are split into sent-side and received-side, and an encrypted body gets the
	 * text-switcher layout (_TS) only while the preference is on and the cached message is not yet
	 * decrypted. MMS rows are split by SR_SENT after a fresh parseMms, which is not cached.
	 */
	private int getItemViewType(Cursor cursor) {
		int viewType = 0;
		final Long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

		if (!ConversationFragment.isMmsMessage(cursor)) {

			final int    sendType      = cursor.getInt(cursor.getColumnIndex("type"));
			final String rawBody       = cursor.getString(cursor.getColumnIndexOrThrow("body"));

			// SMS Messages: sent, outbox, failed or queued
			boolean savedInMessageStore = (sendType == 2) ||
					(sendType == 6) ||
					(sendType == 4) ||
					(sendType == 5);

			
			// The switcher layouts are used only while this preference is true; it defaults to
			// true when unset.
			boolean useTypeWriterRenderer = PersistentSharedPreferences.getInstance(mContext).getBooleanComplex("encrypt_automatically_decrypt_displayed_messages", true);
			TFConversationMessage msg = mMessageCache.get(recordId);
			boolean decrypted = false;
			if (msg != null){
				decrypted = msg.decrypted;
			}
			
			if (savedInMessageStore == true) {
				
				// Once textSwitcherRenderer sets decrypted, the same row maps to the plain layout.
				// At that point the cached body holds the plaintext, so bindSmsView shows it
				// directly.
				if (CipherUtils.isEncryptedString(rawBody) && useTypeWriterRenderer && !decrypted){
					viewType = ViewHolder.VH_SMS_ME_TS;
				}else{
					viewType = ViewHolder.VH_SMS_ME;
				}
			}else{
				if (CipherUtils.isEncryptedString(rawBody) && useTypeWriterRenderer && !decrypted){
					viewType = ViewHolder.VH_SMS_THEM_TS;
				}else{
					viewType = ViewHolder.VH_SMS_THEM;
				}
			}
		} else {
			// MMS - Must read the Content Provider
			TFConversationMessage convMessage = new TFConversationMessage();
			
			convMessage.parseMms(mContentResolver, recordId);
			final boolean isMmsSavedToMessageStore = (TFConversationMessage.SR_SENT == convMessage.type);
			if (isMmsSavedToMessageStore) {
				viewType = ViewHolder.VH_MMS_ME;
			}else{
				viewType = ViewHolder.VH_MMS_THEM;
			}
		}

		return viewType;
	}
	
	/**
	 * Fills an MMS bubble. Sent messages start a thread that loads the image. Received messages
	 * show either the image, a download prompt with size and expiry, or a downloading state,
	 * depending on the DownloadManager state. Any exception is logged and the row keeps whatever
	 * it showed before.
	 */
	private void bindMmsView(ViewHolder rowView, Context context, final TFConversationMessage convMessage) {
		try {
			// For MMS download
			if (convMessage != null){
				final String ct_l		= convMessage.httpAddressForDownload_mms;
				final String exp	    = convMessage.downloadExpiry_mms;
				String m_size			= convMessage.dowloadSize_mms;

				final Long dt  		    = convMessage.date;
				final int type			= convMessage.type;
				String body 			= convMessage.body;
				String mmsMedia			= "";

				// If there are several parts, the last text/plain part supplies the body and the
				// last part of any other type supplies the image id.
				for (TFConversationMessage.ConversationMediaPart mediaPart : convMessage.mediaParts ){
					if ("text/plain".equals(mediaPart.mimeType)){
						body = mediaPart.body;
					}else{
						mmsMedia = mediaPart.imageId;
					}
				}

				TFLogger.logEvent(DEBUG_TAG, "Mms Address = " + convMessage.address);

				final RelativeLayout buttonLayout = rowView.mButtonDownloadLayout;
				final TextView       downloadData = rowView.mDownloadDataText;
				final Button         downloadButton = rowView.mDownloadButton;
				final ProgressBar    progressBar = rowView.mProgressBar;
				ImageView      mmsImage = rowView.mImageView;
				TextView       dateView     = rowView.mDateView;
				TextView     textView     = rowView.mTextView;
				int downloadState;

				boolean showMMSUI = false;

				// Uses the same SR_SENT test as getItemViewType, so this branch gets the VH_MMS_ME
				// holder, which has no download widgets, and the else branch gets the VH_MMS_THEM
				// holder, which has them.
				if (TFConversationMessage.SR_SENT == type) {

					showMMSUI = true;
				}

				if (showMMSUI)
				{
					progressBar.setVisibility(View.GONE);
					// The image is loaded off the UI thread at minimum priority and only when
					// there is an image id; otherwise the image is cleared.
					LoadImageFromMmsStoreThread mmsLoader = new LoadImageFromMmsStoreThread(context,
							mmsImage,
							mmsMedia,
							progressBar,
							mConvFragment.mConversation.getEncryptionKey(32));
					
					if (mmsMedia != null &&  ! "".equals(mmsMedia)){
						mmsLoader.setPriority( Thread.MIN_PRIORITY );
						mmsLoader.start();
					}else{
						mmsImage.setImageBitmap(null);
					}
					mmsImage.setVisibility(View.VISIBLE);
				}
				else{
					progressBar.setVisibility(View.INVISIBLE);
					// The tracked state is overridden below. A content location with no image yet
					// forces UNSTARTED. A size of "0" or null forces DONE, and this second check
					// runs last, so it wins.
					downloadState = mDownloadManager.getState(convMessage.messageUri);
					if ((ct_l != null && !"".equals(ct_l)) && mmsMedia.equals("")){
						downloadState = DownloadManager.STATE_UNSTARTED;
					}
					if ("0".equals(m_size) || m_size == null){
						downloadState = DownloadManager.STATE_DONE;
					}

					switch (downloadState) {

					case DownloadManager.STATE_DONE:
						// Load the thumbnail from MMS Store
						LoadImageFromMmsStoreThread mmsLoader = new LoadImageFromMmsStoreThread(context,
								mmsImage,
								mmsMedia,
								progressBar,
								mConvFragment.mConversation.getEncryptionKey(32));

						if (mmsMedia != null &&  ! "".equals(mmsMedia)){
							mmsLoader.setPriority( Thread.MIN_PRIORITY );
							mmsLoader.start();
							mmsImage.setVisibility(View.VISIBLE);
							rowView.mImageLayoutGroup.setVisibility(View.VISIBLE);
						}else{
							mmsImage.setImageBitmap(null);
							mmsImage.setVisibility(View.GONE);
							rowView.mImageLayoutGroup.setVisibility(View.GONE);
						}
						downloadButton.setVisibility(View.GONE);
						downloadData.setVisibility(View.GONE);
						buttonLayout.setVisibility(View.GONE);
						break;

					case DownloadManager.STATE_UNSTARTED:
					case DownloadManager.STATE_TRANSIENT_FAILURE:
					case DownloadManager.STATE_PERMANENT_FAILURE:

						if (m_size == null || "".equals(m_size)){
							m_size = "0";
						}
						String expires = null;
						// The size is in bytes and is divided by 1000, so "45000" shows as 45k. An
						// empty size was set to "0" just above so that Long.valueOf does not
						// throw.
						long size = (Long.valueOf(m_size)) /1000;
						final String download = mResources.getString(R.string.download);
						if ( exp == null || "".equals(exp)){
							expires = mResources.getString(R.string.expired);
						}else{
							// The expiry is in seconds and is multiplied by 1000 for millisToDate;
							// an empty expiry shows the "expired" string.
							expires = SmsDataManager.millisToDate(Long.valueOf(exp)*1000);
						}
						downloadData.setVisibility(View.VISIBLE);
						downloadData.setText(download + mResources.getString(R.string.size) +"  "+ String.valueOf(size) + "k " + "\n" + mResources.getString(R.string.expires)  + expires );
						downloadButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);


						rowView.mImageLayoutGroup.setVisibility(View.GONE);
						buttonLayout.setVisibility(View.VISIBLE);

						break;

					case DownloadManager.STATE_DOWNLOADING:
						// Hide the download controls when the message has a body
						if (body != null && !"".equals(body)){
							rowView.mImageView.setVisibility(View.GONE);
							downloadData.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							downloadButton.setVisibility(View.INVISIBLE);
							buttonLayout.setVisibility(View.GONE);
							break;
						}

						rowView.mImageLayoutGroup.setVisibility(View.GONE);

						downloadData.setText(mResources.getString(R.string.downloading));

						progressBar.setVisibility(View.VISIBLE);
						downloadButton.setVisibility(View.INVISIBLE);
						downloadData.setVisibility(View.VISIBLE);
						buttonLayout.setVisibility(View.VISIBLE);
						
						break;
					default:
						break;

					}

					// Download Button listener - for manual download
					downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadManager.init(mContext);
							RateController.init(mContext);
							downloadData.setText(mResources.getString(R.string.downloading));
							downloadButton.setEnabled(false);
							progressBar.setVisibility(View.VISIBLE);
							Uri uri = convMessage.messageUri;
							new LogObject(DEBUG_TAG, "bindMmsView:Downloadbutton:OnClick", uri.toString());
							Intent svc = new Intent( mContext, TransactionService.class);
							svc.putExtra("uri", uri.toString());
							svc.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);
							mContext.startService(svc);
						}

					});
				}
					
				// Runs for both sent and received MMS: the date and, when there is a body, the
				// emoticon-expanded HTML text.
				String date = SmsDataManager.millisToDate(dt);

				dateView.setText(date);
					
				if (body != null) {	
					String emoticonBody = SmileyHelper.replaceEmoticonStringsWithImageTags(body);
					Spanned text =  Html.fromHtml(emoticonBody, mConvFragment.imageGetter, null);
					textView.setText(text);

					textView.setVisibility(View.VISIBLE);
				}else{
					textView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	/**
	 * Fills an SMS bubble. An encrypted body is decrypted here and handed to textSwitcherRenderer
	 * when the holder has a switcher. Plain holders show the cached body as HTML with emoticon
	 * images.
	 */
	private void bindSmsView(final ViewHolder rowView, Context context, TFConversationMessage convMessage) {
		PersistentSharedPreferences.getInstance(context).getBooleanComplex(mResources.getString(R.string.decrypt_each_character), false);
		
		// Hidden while it is filled, and shown again at the end, either at once or after the
		// expand animation.
		rowView.mEntireView.setVisibility(View.INVISIBLE);

		long milliseconds = convMessage.date;
		String date = SmsDataManager.millisToDate(milliseconds);
		final String rawBody       = convMessage.body;
		final int    sendType      = convMessage.type;
		String encryptedString     = "";
		String decryptedString     = rawBody;
		String stringLeadingSpaces = "";

		// encryptedString becomes the tail of the ciphertext, with the same length as the trimmed
		// plaintext. With plaintext "hi you" and body "XXXXabcdef", that is "abcdef". The
		// substring requires the trimmed plaintext to be no longer than the body.
		if (CipherUtils.isEncryptedString(rawBody)){
			String newString = decrypt(rawBody);
			
			decryptedString = newString;
			stringLeadingSpaces = newString.trim();

			encryptedString =
					rawBody.substring(rawBody.length() - stringLeadingSpaces.length(),
							           rawBody.length() );
		}
		// Type 5 rows show "Send Error" instead of their date.
		if(sendType == 5)
		{
			date = "Send Error";
		}
		rowView.mDateView.setText(date);
		
		if (rowView.mTextSwitcher != null){

			long recordId = convMessage.id;
			textSwitcherRenderer(recordId, rowView, decryptedString,  rawBody,  stringLeadingSpaces, encryptedString); 

		}else{
			String emoticonBody = SmileyHelper.replaceEmoticonStringsWithImageTags(rawBody);
			Spanned text =  Html.fromHtml(emoticonBody, mConvFragment.imageGetter, null);

			rowView.mTextView.setText(text);
		}

		// Messages dated less than one second ago get the expand animation after 200 ms; older
		// ones appear at once.
		if (milliseconds + 1000 > System.currentTimeMillis()){
			final Animation animation = AnimationUtils.loadAnimation(context, R.anim.expand_control);
			rowView.mEntireView.postDelayed(new Runnable() {
				@Override
				public void run() {
					rowView.mEntireView.setAnimation(animation);
					animation.start();
					rowView.mEntireView.setVisibility(View.VISIBLE);
				}
			}, 200);
		} else{
			rowView.mEntireView.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Gives a switcher its two TextView children, but only when it has fewer than two. It then
	 * tints the background, cancels running animations, and resets the text to a blank so that a
	 * reused switcher starts clean.
	 */
	public static TextSwitcher initTextSwitcher(TextSwitcher ts, Context context, int color){
		if (ts.getChildCount() < 2){
			TextView tv;
			tv = new TextView(context);
			tv.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(color)));
			tv.setTextSize(18);
			ts.addView(tv);
			tv = new TextView(context);
			tv.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(color)));
			tv.setTextSize(18);
			ts.addView(tv);
		}
		ts.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		Animation a = ts.getInAnimation();
		if (a != null){
			a.cancel();
		}
		a = ts.getOutAnimation();
		if (a != null){
			a.cancel();
		}
		ts.setText(" ");
		
		return ts;
	}
	
	/**
	 * Decrypts with the conversation's key at index 0. If the key value is null or decryption
	 * throws, the input comes back unchanged, so callers may get ciphertext back.
	 */
	public String decrypt(String rawBodyRef){
		String newString = rawBodyRef;
		try {
			EncryptionKey key;
			key = mConvFragment.mConversation.getEncryptionKey(0);
			if (key.mKeyValue != null){
				newString = CipherUtils.decrypt(rawBodyRef, key.mKeyValue);
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newString;
	}

	
	/**
	 * Switchers waiting for their decrypted text; decryptViews applies each entry once and removes
	 * it.
	 */
	HashMap<ViewHolder, Spanned> mDecryptList = new  HashMap<ViewHolder,Spanned>();
	HashMap<Long,                String> mDecryptedText = new HashMap<Long, String>();

	public void decryptViews(){
		Iterator<Map.Entry<ViewHolder, Spanned>> it = mDecryptList.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<ViewHolder, Spanned> pairs = it.next();
			Spanned text = pairs.getValue();
			ViewHolder vh = pairs.getKey();
			setDecryptText(vh, text);
			it.remove(); 
		}
	}

	/**
	 * Posts, 10 ms later, a fade-in and fade-out pair on the switcher and then sets the text, so
	 * the ciphertext fades into the given message.
	 */
	public void setDecryptText(ViewHolder viewHolder, final Spanned message) {
		final TextSwitcher ts = viewHolder.mTextSwitcher;
		
        ts.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
			        Animation in  = AnimationUtils.loadAnimation(mContext, R.anim.alpha_show_message_encypted);
			    	Animation out = AnimationUtils.loadAnimation(mContext, R.anim.alpha_hide_message_encypted);
					ts.setInAnimation(in);
					ts.setOutAnimation(out);
					
					ts.setText(message);
					
		        } catch (Exception e ){
		        	e.printStackTrace();
		        }
			 }
		}, 10);
				
	}

	/**
	 * Keeps mDecryptAutomatically in step with the "encryption_automatically_encrypt" preference
	 * whenever that key changes.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mOnDecryptAutomaticallyPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("encryption_automatically_encrypt".equals(key)) {
				mDecryptAutomatically = PersistentSharedPreferences.getInstance(mContext).getBooleanComplex("encryption_automatically_encrypt", false);
			} 
		}
	};
	
	public BroadcastReceiver mScrollStoppedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			decryptViews();
		};
	};

	/**
	 * Looks up meText as an OpenGLView, resumes it and asks for a frame; the string and flag
	 * arguments are not read here.
	 */
	public void textOpenGLRenderer(View v, String decryptedString, String rawBody, String stringLeadingSpaces, String encryptedString, 
			boolean   useTypeWriterRenderer) {
		OpenGLView tsText = (OpenGLView) v.findViewById(R.id.meText);
		tsText.onResume();
		tsText.requestRender();
	}
	
	/**
	 * Shows the ciphertext with spaces copied from the plaintext, then fades it into the decrypted
	 * HTML, and marks the cached message decrypted with the plaintext as its body.
	 * Already-decrypted messages get the plaintext directly.
	 */
	public void textSwitcherRenderer(long recordId, ViewHolder vh, String decryptedString, String rawBody, String stringLeadingSpaces, String encryptedString) {
		TFConversationMessage message = mMessageCache.get(recordId);

		final TextSwitcher tsText     = vh.mTextSwitcher;
		// With the animations cleared, the ciphertext below appears without a transition;
		// setDecryptText adds the fade afterwards.
		tsText.setInAnimation(null);
		tsText.setOutAnimation(null);
		
		// Put spaces into the encrypted text where the decrypted text has them
		int spaceIndex = stringLeadingSpaces.indexOf(" ");
		// Copies each space position of the trimmed plaintext into the ciphertext. For "hi you"
		// the space at index 2 turns "abcdef" into "ab def". The search restarts one past each
		// hit.
		while (spaceIndex != -1){
			
			StringBuilder blder    =  new StringBuilder(encryptedString); 
			blder.replace(spaceIndex, spaceIndex+1, " ");
			encryptedString = blder.toString();
			spaceIndex      = stringLeadingSpaces.indexOf(" ", Math.min(spaceIndex + 1, stringLeadingSpaces.length()));
		}

		String emoticonBody = SmileyHelper.replaceEmoticonStringsWithImageTags(decryptedString);

		final Spanned text =  Html.fromHtml(emoticonBody, mConvFragment.imageGetter, null);
		// TextSwitcher.setText writes to the hidden child and then shows it, so two calls put the
		// text in both children.
		if (message.decrypted){
			tsText.setText(text); 
			tsText.setText(text);
		}else{
			tsText.setText(encryptedString); 
			setDecryptText(vh, text);
			message.decrypted = true;
			message.body = decryptedString;
		}
	}

	/**
	 * Typewriter variant for the meText bubble, always in the "me" colour. It returns after
	 * styling if decryption changed nothing or the renderer is off. Otherwise it shows the spaced,
	 * trimmed ciphertext and, 500 ms later, animates the plaintext at a 10-unit character delay.
	 */
	public void textTypeWriterRender(View v, final String decryptedString, final String rawBody, final String stringLeadingSpaces, String encryptedString, 
			boolean useTypeWriterRenderer) {
		final TypeWriterTextView ts = (TypeWriterTextView) v.findViewById(R.id.meText);
		ts.init();
		ts.setTextColor(getContrast50(String.valueOf(mMeBubbleColor)));
		ts.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);
		
		if (decryptedString.equals(rawBody) || !useTypeWriterRenderer){
			return;
		}
		int spaceIndex = stringLeadingSpaces.indexOf(" ");
		while (spaceIndex != -1){
			StringBuilder blder    =  new StringBuilder(encryptedString); 
			blder.replace(spaceIndex, spaceIndex+1, " ");
			encryptedString = blder.toString();
			spaceIndex  =  stringLeadingSpaces.indexOf(" ", Math.min(spaceIndex + 1, stringLeadingSpaces.length()));
		}

		Spanned text =  SpannableStringBuilder.valueOf(encryptedString.trim());
		ts.setText(text); 
		
		if (!decryptedString.equals(rawBody)){
	    	ts.postDelayed(new Runnable() {
				@Override
				public void run() {
					ts.setCharacterDelay(10);
					String emoticonBody = SmileyHelper.replaceEmoticonStringsWithImageTags(stringLeadingSpaces);

					Spanned text =  Html.fromHtml(emoticonBody, mConvFragment.imageGetter, null);
					ts.animateText(text);
				 }
			}, 500);
		}
	}


	/**
	 * Caches the widgets of one bubble. Which fields are set depends on the constructor that
	 * create picked, and the other fields stay null.
	 */
	private static class ViewHolder {
		/**
		 * View type ids 0 to 5, returned by getItemViewType and counted by getViewTypeCount.
		 */
		public  static int VH_SMS_ME      = 0;
		public  static int VH_SMS_ME_TS		     = 1;
		public  static int VH_MMS_ME	     = 2;
		public  static int VH_SMS_THEM	     = 3;
		public  static int VH_SMS_THEM_TS    = 4;
		public  static int VH_MMS_THEM	     = 5;

		public TextView      mTextView;
		public TextSwitcher  mTextSwitcher;
		public TextView      mDateView;
		public RelativeLayout mEntireView;
		public ImageView     mImageView;
		public ProgressBar   mProgressBar;
		public RelativeLayout mImageLayoutGroup;
		public RelativeLayout mButtonDownloadLayout;
		public CheckBox       mSelectMessageCheck;
		public TextView       mDownloadDataText;
		public Button         mDownloadButton;


		/**
		 * Used for the four SMS types. The badge argument is configured by create but not stored.
		 */
		private ViewHolder(CheckBox selectMessageCheck, TextView textView, TextSwitcher textSwitcher, TextView dateView, QuickContactBadge contactBadge, RelativeLayout entireView) {
			mSelectMessageCheck = selectMessageCheck;
			mTextView = textView;
			mTextSwitcher = textSwitcher;
			mDateView = dateView;
			mEntireView = entireView;
		}
		
		private ViewHolder(CheckBox selectMessageCheck, TextView textView, TextView dateView, ImageView mmsImage, ProgressBar progressBar, RelativeLayout entireView) {
			mSelectMessageCheck = selectMessageCheck;
			mTextView = textView;
			mDateView = dateView;
			mImageView = mmsImage;
			mProgressBar = progressBar;
			mEntireView = entireView;
		}
		
		private ViewHolder(CheckBox selectMessageCheck, TextView textView, TextView dateView, ImageView mmsImage, RelativeLayout buttonLayout, TextView downloadDataText, Button downloadButton, ProgressBar progressBar, RelativeLayout imageGroup, RelativeLayout bubble ) {
			mSelectMessageCheck     = selectMessageCheck;
			mTextView               = textView;
			mDateView               = dateView;
			mImageView              = mmsImage;
			mProgressBar            = progressBar;
			mImageLayoutGroup		= imageGroup;
			mButtonDownloadLayout   = buttonLayout;
			mDownloadDataText       = downloadDataText;
			mDownloadButton         = downloadButton;
		}
		

		/**
		 * Finds the widgets for the given type. It sets the contact badge from the local contact
		 * for sent-side types and from the fragment's contact for the others, and tints the bubble
		 * and text to the static colours. The two MMS types return their own holders; the SMS
		 * types fall through to the last return.
		 */
		public static ViewHolder create(Context context, RelativeLayout rootView, int type) {

			CheckBox       selectMessageCheck = (CheckBox) rootView.findViewById(R.id.select_message_check);
			TextView       textView     = null;
			TextSwitcher   textSwitcher     = null;
			TextView       dateView     = null;

			QuickContactBadge contactBadge = (QuickContactBadge) rootView.findViewById(R.id.quickContactBadge);
			
			
			if ((type == VH_SMS_ME ) || (type == VH_SMS_ME_TS)|| (type == VH_MMS_ME)){

				// A local contact in the database gets its URI and, when a photo stream was
				// opened, the decoded avatar. Otherwise the badge links by phone number and uses
				// the default icon.
				if (mLocalContact.existsInDatabase()){
					contactBadge.assignContactUri(mLocalContactUri);
					if (mLocalContactAvatarContactStream == null){
						contactBadge.setImageDrawable(mDefaultContactDrawable);
					}else{
						contactBadge.setImageBitmap(mLocalAvatarBitmap);
					}
				}else{
					contactBadge.assignContactFromPhone(mLocalContact.getNumber(), false);
					contactBadge.setImageDrawable(mDefaultContactDrawable);
				}

			} else{
				// Set Contact Image
				String phoneNumber = mConvFragment.getContactPhoneNumber();
				if (! "".equals(phoneNumber)){
					contactBadge.assignContactFromPhone(phoneNumber, false);
					contactBadge.setImageDrawable(mConvFragment.getContactAvatar());
				}else{
					contactBadge.setImageDrawable(mDefaultContactDrawable);
				}
			} 
			
			if (type == VH_SMS_ME){

				textView = (TextView) rootView.findViewById(R.id.meText);
				textView.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);

				dateView = (TextView) rootView.findViewById(R.id.meSentStatusText);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mMeBubbleColor)));
				textView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mMeBubbleColor)));

			} else if (type == VH_SMS_ME_TS){
 
				textSwitcher = (TextSwitcher) rootView.findViewById(R.id.meText);
				initTextSwitcher(textSwitcher, context, mMeBubbleColor);
				dateView = (TextView) rootView.findViewById(R.id.meSentStatusText);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mMeBubbleColor)));
				
				
			} else if (type == VH_SMS_THEM){
				
				textView = (TextView) rootView.findViewById(R.id.themText);
				textView.getBackground().setColorFilter(mThemBubbleColor, PorterDuff.Mode.MULTIPLY);

				dateView = (TextView) rootView.findViewById(R.id.themSentStatusText);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mThemBubbleColor)));
				textView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mThemBubbleColor)));


			} else if (type == VH_SMS_THEM_TS){
				textSwitcher = (TextSwitcher) rootView.findViewById(R.id.themText);
				initTextSwitcher(textSwitcher, context, mThemBubbleColor);
				dateView = (TextView) rootView.findViewById(R.id.themSentStatusText);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mThemBubbleColor)));
				
			} else if (type == VH_MMS_ME){

				textView = (TextView) rootView.findViewById(R.id.meText);
				dateView = (TextView) rootView.findViewById(R.id.meSentStatusText);
				ImageView mmsImage = (ImageView) rootView.findViewById(R.id.meQuickContactMmsImage);
				ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.mmsProgressBar);

				RelativeLayout imageGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);
				imageGroup.getBackground().setColorFilter(mMeBubbleColor, PorterDuff.Mode.MULTIPLY);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mMeBubbleColor)));

				textView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mMeBubbleColor)));

				return new ViewHolder(selectMessageCheck, textView, dateView, mmsImage, progressBar, rootView);


			} else if (type == VH_MMS_THEM){

				textView = (TextView) rootView.findViewById(R.id.themText);
				dateView = (TextView) rootView.findViewById(R.id.themSentStatusText);
				ImageView           mmsImage = (ImageView) rootView.findViewById(R.id.themQuickContactMmsImage);
				RelativeLayout buttonLayout = (RelativeLayout) rootView.findViewById(R.id.downloadButtonInfo);
				TextView       downloadData = (TextView) rootView.findViewById(R.id.themDownloadData);
				Button         downloadButton = (Button) rootView.findViewById(R.id.themDownload);
				ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.mmsProgressBar);

				RelativeLayout imageGroup = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
				RelativeLayout bubble = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);
				bubble.getBackground().setColorFilter(mThemBubbleColor, PorterDuff.Mode.MULTIPLY);
				dateView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mThemBubbleColor)));
				textView.setTextColor(SmsListCursorAdapter.getContrast50(String.valueOf(mThemBubbleColor)));

				return new ViewHolder(selectMessageCheck, textView, dateView, mmsImage, buttonLayout, downloadData, downloadButton, progressBar, imageGroup, bubble);
			}
			
					
			// SMS holders: textView is set for the plain types and textSwitcher for the _TS types,
			// with the other one left null. bindSmsView tests mTextSwitcher to pick its rendering
			// path.
			return new ViewHolder(selectMessageCheck, textView, textSwitcher, dateView, contactBadge, rootView);
		}


	}

}
