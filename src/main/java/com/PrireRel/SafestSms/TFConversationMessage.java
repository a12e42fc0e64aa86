package com.PrireRel.SafestSms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.PrireRel.SafestSms.sbTelephony.Telephony;

import java.util.ArrayList;

public class TFConversationMessage {
    /**
     * Direction codes stored in type.
     */
    public static final int SR_RECEIVED = 1;
    public static final int SR_SENT = 2;

    public static final String MESSAGE_TYPE_SMS = "sms";
    public static final String MESSAGE_TYPE_MMS = "mms";

    public String subject_mms,
                dowloadSize_mms,
                downloadExpiry_mms,
                httpAddressForDownload_mms,
                mediaId_mms;
    public Long id;
    public String thread_id;
    public String address;
    public int type;
    public String body;
    public Uri messageUri;
    public long date;
    public String messageType;
    public boolean downloading;
    public ArrayList<ConversationMediaPart> mediaParts;
    public String message;
    public boolean decrypted;

    /**
     * One part of an MMS: its MIME type plus either text in body or, for images, video and one
     * audio type, the message id in imageId.
     */
    public class ConversationMediaPart {
        public String mimeType,
                        body;
        public String imageId = "";
        public boolean isLandscape = false;
    }

    /**
     * A null cursor, or a query with no matching row, sets body to "Error" and leaves every other
     * field untouched. The cursor is closed on both row paths.
     */
    public void parseMms(ContentResolver cr, Long id) {
        Uri mmsUri = Uri.parse("content://mms");
        Cursor mCursor = cr.query(mmsUri,
                new String[]{"*"},
                "_id=" + id,
                null,
                null
                );

        if(mCursor == null) {
            body = "Error";
            return;
        }

        if(mCursor.moveToFirst()) {
            messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
            messageType = MESSAGE_TYPE_MMS;
            this.id = id;
            thread_id = mCursor.getString(mCursor.getColumnIndex("thread_id"));
            String smsAddress = MmsDataManager.getAddressNumber(cr, id);
            address = smsAddress;
            httpAddressForDownload_mms = mCursor.getString(mCursor.getColumnIndex("ct_l"));
            downloadExpiry_mms = mCursor.getString(mCursor.getColumnIndex("exp"));
            dowloadSize_mms = mCursor.getString(mCursor.getColumnIndex("m_size"));
            this.subject_mms = mCursor.getString(mCursor.getColumnIndex("sub"));
            // MMS dates are stored in seconds
            date = mCursor.getLong(mCursor.getColumnIndex("date")) * 1000L;

            // A missing address, or the token standing for the local sender, marks the message as
            // sent; any other address marks it as received.
            if(smsAddress == null || smsAddress.equals("insert-address-token")) {
                type = SR_SENT;
            } else {
                type = SR_RECEIVED;
            }

            // The message id as text doubles as the mid filter for the part query.
            mediaId_mms = String.valueOf(this.id);
            mediaParts = parseMediaParts(cr, this.mediaId_mms);
            mCursor.close();
        } else {
            body = "Error";
            mCursor.close();
        }
    }

    /**
     * Selects every part row whose mid equals the given id, in provider order. A null cursor
     * yields an empty list.
     */
    private ArrayList<ConversationMediaPart> parseMediaParts(ContentResolver cr, String mid) {
        ArrayList<ConversationMediaPart> mediaParts = new ArrayList<TFConversationMessage.ConversationMediaPart>();

        String condition = "mid" + "=" + mid;
        // search for all media parts from the $mid
        Uri partUri = Uri.parse("content://mms/part");
        Cursor mCursor = cr.query(partUri,
                new String[]{"*"},
                condition,
                null,
                null);

        if(mCursor == null) {
            System.gc();
            return mediaParts;
        }

        while(mCursor.moveToNext()) {
            ConversationMediaPart part = new ConversationMediaPart();
            // get mime type
            String mimeType = mCursor.getString(mCursor.getColumnIndex("ct"));

            if ("text/plain".equals(mimeType)) {
                String data = mCursor.getString(mCursor.getColumnIndex("_data"));
                String body;
                // When _data is set, the text is fetched through MmsDataManager.getMmsText;
                // otherwise it is read from the part's own text column.
                if (data != null) {
                    body = MmsDataManager.getMmsText(cr, mid);
                } else {
                    body = mCursor.getString(mCursor.getColumnIndex("text"));
                }
                part.body = body;
            } else if (
                    "image/jpeg".equals(mimeType) ||
                    "image/bmp".equals(mimeType) ||
                    "image/gif".equals(mimeType) ||
                    "image/jpg".equals(mimeType) ||
                    "image/png".equals(mimeType) ||
                    "video/3gpp".equals(mimeType) ||						// 3G video
                    "video/3gpp2".equals(mimeType) ||
                    "video/h263".equals(mimeType) ||
                    "video/mp4".equals(mimeType) ||
                    "video/h264".equals(mimeType) ||
                    "audio/vnd.qcelp".equals(mimeType)) {
                part.imageId = mid;
            }

            // Every part keeps its MIME type, including types that match neither branch; those
            // leave body null and imageId empty.
            part.mimeType = mimeType;
            mediaParts.add(part);
        }

        mCursor.close();
        return mediaParts;
    }

}
