/*
 * Renders one conversation row in a list and keeps it in step with contact changes and with the
 * shared selection-for-delete map. The AttributeSet constructor loads resources and a shared
 * default avatar. onFinishInflate then finds the child views and wires the checkbox, and only
 * after that can bind fill the row from a ConversationListItemData. bind registers the row as a
 * Contact listener, so onUpdate later reposts a name and avatar refresh to the handler, and unbind
 * removes that registration. Checking or unchecking the box adds or removes this row in
 * SelectionOverlay.mListItemsToDelete under the conversation's thread id.
 */
package com.PrireRel.SafestSms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ConversationListItemData;

public class TFConversationListItem extends RelativeLayout implements Contact.UpdateListener {
    private static final String TAG = "ConversationListItem";
    private static final boolean DEBUG = false;

    protected TextView mSubjectView;
    protected TextView mFromView;
    protected TextView mDateView;
    protected View mAttachmentView;
    protected TextView mUnreadMessagesView;
    protected View mErrorIndicator;
    /**
     * Created with the view, so posted work runs on the looper of the thread that built the row.
     */
    protected Handler mHandler = new Handler();
    protected ConversationListItemData mConversationHeader;
    protected QuickContactBadge mAvatarView;
    protected ImageView mPresenceView;
    protected Context mContext;

    protected Resources mResources;
    protected TextView mDraftView;
    protected ImageView mSecuredView;
    protected ImageView mBlockedImageView;
    protected TextView mBlockedCountView;
    /**
     * Read by bind: when true the selection checkbox is shown and its checked state is restored.
     */
    public boolean mShowSelection;
    protected CheckBox mSelectItem;
    /**
     * When true, bind checks every row's box no matter what the delete map holds.
     */
    public boolean mSelectAll;


    /**
     * Returns the data last passed to bind, or null before the first bind.
     */
    public ConversationListItemData getConversationHeader() {
        return mConversationHeader;
    }

    private void setConversationHeader(ConversationListItemData header) {
        mConversationHeader = header;
    }

    /**
     * Sets only the name and subject text and leaves every other child view as it was.
     */
    public void bind(String title, String explain) {
        mFromView.setText(title);
        mSubjectView.setText(explain);
    }

    /**
     * Builds the name line from the sender text, adds the message count when it is above one, and
     * bolds the whole line when any message is unread. For example, "Ann" with 3 messages and 1
     * unread becomes a bold "Ann (3) ", while 1 message that has been read stays a plain "Ann".
     */
    private CharSequence formatMessage(ConversationListItemData conversation) {
        final String from = conversation.getFrom();
        SpannableStringBuilder buf = new SpannableStringBuilder(from);

        // Unread messages are shown in bold

        if(conversation.getMessageCount() > 1)
            buf.append(" (" + conversation.getMessageCount() + ") ");

        // The span runs from 0 to the full length, so the appended count is bold too.
        if(conversation.getNumUnread() > 0)
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return buf;
    }

    /**
     * One StyleSpan object is shared by every row that formats a name.
     */
    protected static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Loaded once by the first AttributeSet constructor outside edit mode, and shared by all rows
     * as the avatar fallback.
     */
    protected static Drawable sDefaultContactImage;
    /**
     * With exactly one contact, shows that contact's avatar or the shared default. The badge
     * points at the contact's URI when the contact exists in the database, and at its phone number
     * otherwise. Zero or several contacts show the group icon and clear the badge's contact URI.
     */
    private void updateAvatarView() {
        ConversationListItemData conv = mConversationHeader;

        Drawable db;

        if (conv.getContacts().size() == 1) {
            Contact c = conv.getContacts().get(0);
            db = c.getAvatar(mContext, sDefaultContactImage);
            if (c.existsInDatabase()) {
                mAvatarView.assignContactUri(c.getUri());
            } else {
                mAvatarView.assignContactFromPhone(c.getNumber(), true);
            }
        } else {
        	db = getResources().getDrawable(R.drawable.contacts_icon);
        	mAvatarView.assignContactUri(null);
        }

        mAvatarView.setImageDrawable(db);
        mAvatarView.setVisibility(View.VISIBLE);
    }

    private void updateFromView() {
        ConversationListItemData conv = getConversationHeader();
        // Recipients are refreshed first so the name and the avatar read the current contacts.
        conv.updateRecipients();

        mFromView.setText(formatMessage(conv));
        updateAvatarView();
    }

    /**
     * The updated contact is not compared with this row's recipients, so any contact change
     * refreshes every registered row. Posting moves that refresh onto the handler's thread.
     */
    @Override
    public void onUpdate(final Contact updated) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFromView();
            }
        });
    }

    /**
     * Fills the child views from conv and registers this row for contact updates; unbind is the
     * matching call that removes that registration. Needs onFinishInflate to have run and
     * mResources to be set.
     */
    public final void bind(Context context, final ConversationListItemData conv, int backgroundColor) {

        // Keep track of the conversation header.
        setConversationHeader(conv);
        Drawable background;

        if (conv.isRead() && backgroundColor == mResources.getColor(R.color.main_list_color)) {
            background = mResources.getDrawable(R.drawable.conversation_item_background_read_white);
        } else {
            background = mResources.getDrawable(R.drawable.conversation_item_background_read_white);
        }

        if (conv.isRead() && backgroundColor == mResources.getColor(R.color.grey)) {
            background = mResources.getDrawable(R.drawable.conversation_item_background_read_grey);
        } else {
            background = mResources.getDrawable(R.drawable.conversation_item_background_unread_grey);
        }

        if (conv.isRead() && backgroundColor == mResources.getColor(R.color.black)) {
            background = mResources.getDrawable(R.drawable.conversation_item_background_read_black);
        } else {
            background = mResources.getDrawable(R.drawable.conversation_item_background_unread_black);
        }

        RelativeLayout.LayoutParams attachmentLayout =
            (RelativeLayout.LayoutParams)mAttachmentView.getLayoutParams();

        conv.hasError();

        // INVISIBLE rather than GONE keeps each indicator's space, so the text around it does not
        // shift from row to row.
        mDraftView.setVisibility(conv.hasDraft() ? VISIBLE : INVISIBLE);
        mSecuredView.setVisibility(conv.isSecure() ? VISIBLE : INVISIBLE);

        boolean hasAttachment = conv.hasAttachment();
        mAttachmentView.setVisibility(hasAttachment ? VISIBLE : INVISIBLE);
        mDateView.setText(conv.getDate());
        final CharSequence fromString = formatMessage(conv);
        mFromView.setText(fromString);
        mBlockedCountView.setVisibility(INVISIBLE);

        // With 5 unread messages the bubble reads "5". With zero the bubble is hidden but keeps
        // its space.
        if(conv.getNumUnread() > 0) {
        	mUnreadMessagesView.setVisibility(View.VISIBLE);
        	mUnreadMessagesView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unread_bubble));
        	mUnreadMessagesView.setText(String.valueOf(conv.getNumUnread()));
        } else {
        	mUnreadMessagesView.setVisibility(View.INVISIBLE);
        }

        // Register for updates in changes of any of the contacts in this conversation.
        Contact.addListener(this);

        // Show the conversation subject, rendering any inline drawables.
        Spanned spanned = Html.fromHtml(conv.getSubject(), imageGetter, null);
        // conv.getSubject() is parsed as HTML, and any img tag resolves through imageGetter to a
        // drawable in this package.
        mSubjectView.setText(spanned);

        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams)mSubjectView.getLayoutParams();
        // setChecked fires the checkbox listener whenever the state changes, so restoring the
        // state here also adds or removes this row's thread id in the delete map. The header is
        // stored at the start of bind so that the listener sees the new thread id.
        if(mShowSelection) {
        	mSelectItem.setVisibility(View.VISIBLE);
        	if(SelectionOverlay.mListItemsToDelete.containsKey(mConversationHeader.getThreadId()) == true || mSelectAll == true) {
        		mSelectItem.setChecked(true);
        	} else {
        		mSelectItem.setChecked(false);
        	}
        } else {
            mSelectItem.setVisibility(View.INVISIBLE);
        }
        // Runs after the header is stored because updateAvatarView reads mConversationHeader.
        updateAvatarView();
    }

    public final void unbind() {
        // Unregister contact update callbacks.
        Contact.removeListener(this);
    }

    /**
     * Child views are looked up only here, and bind and the other methods assume they exist. In
     * edit mode the checkbox listener and the unread count view are skipped, which leaves
     * mUnreadMessagesView null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFromView = (TextView) findViewById(R.id.contactName);
        mSubjectView = (TextView) findViewById(R.id.itemText);
		mDateView = (TextView) findViewById(R.id.timeStamp);
		mAttachmentView = findViewById(R.id.attachmentStatus);
		mAvatarView = (QuickContactBadge) findViewById(R.id.contactQuickContactBadge);
		mSelectItem = (CheckBox) findViewById(R.id.conversationSelectionCheck);
        mDraftView = (TextView) findViewById(R.id.conversationStatus);
        mSecuredView = (ImageView) findViewById(R.id.contactSecureMessages);
        mBlockedImageView = (ImageView) findViewById(R.id.blocked);
        mBlockedCountView = (TextView) findViewById(R.id.blockedCount);
        mPresenceView = (ImageView) findViewById(R.id.presence);

        if(!isInEditMode()) {
	        mSelectItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking stores this row view under its thread id, so the map holds the rows
					// chosen for deletion; unchecking removes the entry.
					if(isChecked) {
						SelectionOverlay.mListItemsToDelete.put
						(	mConversationHeader.getThreadId(),
							TFConversationListItem.this
						);
					} else {
						SelectionOverlay.mListItemsToDelete.remove(Long.valueOf(mConversationHeader.getThreadId()));
					}
				}
			});

			mUnreadMessagesView = (TextView) findViewById(R.id.unreadCount);
        }
    }

    /**
     * mContext and mResources are set only outside edit mode, and the default avatar is loaded
     * only on the first such construction.
     */
    public TFConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mContext = context;
            mResources = mContext.getResources();
            if(sDefaultContactImage == null) sDefaultContactImage = context.getResources().getDrawable(R.drawable.contact_icon);
         }
    }

    /**
     * Sets only mContext; mResources and the shared default avatar stay as they were.
     */
    public TFConversationListItem(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Html.fromHtml calls this for each img tag, passing the tag's src as a drawable resource
     * name.
     */
    public Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
        	int id = getResources().getIdentifier(source, "drawable", mContext.getPackageName());

        	Drawable d;
            // getIdentifier returns 0 when no drawable of that name exists in the package, and
            // null is then handed back to Html.
            if (id == 0) {
                // the drawable resource wasn't found in our package
            	d = null;
            }
            else {
                d = getResources().getDrawable(id);
                // Bounds are set to the intrinsic size because a drawable with empty bounds draws
                // nothing inside the text.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            return d;
        }
    };

	/**
	 * state is a drawable resource id. A value of 0 hides the icon with GONE so it takes no space,
	 * and any other value shows that image.
	 */
	public void setPresenceIcon(int state) {
		if (state == 0) {
            mPresenceView.setVisibility(View.GONE);
        }
        else {
        	mPresenceView.setImageResource(state);
        	mPresenceView.setVisibility(View.VISIBLE);
        }
	}
}
