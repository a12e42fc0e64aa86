package com.PrireRel.SafestSms.Security;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.TFWorkingMessage;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.Conversation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CipherUtils {

    static int BUFFER_SIZE = 1024;

    /**
     * One Cipher is shared by every instance and by static decrypt. Each operation re-inits it
     * with its own key and IV right before use, so operations must not interleave across threads.
     */
    private static Cipher mCipher;
    protected static CipherUtils mCipherUtils = null;
    
    public static boolean mUseEncryption = false;

    /* external key repository paths -- here for convenience */
    public static String mLocalKeyRepositoryPath;
    public static String mExternalKeyRepositoryPath;
    public static String mAESKeyPathAndFileName;

    public static String RESYNC_KEYS = "---resync keys---";

    protected Context mContext;

    public static String mLocalSecretKey = "0123456789abcdef";
    public static String mIv = "1234567890abcdef0123456789abcdef";

    public static boolean mUseAES = true;

    // use these as header/footer to identify key messages to establish
    // key exchange
    public static String mPublicKeyHeader = new String(
                                                               "\n---- Sending Public Key ----\n");
    public static String mPublicKeyFooter = new String(
                                                               "\n--------------------\n");
    public static String mTimeStampDelimeter = new String(",");

    public static HashMap<String, String> mKeyCache = new HashMap<String, String>();

    private static SecureRandom rnd = new SecureRandom();

    public static CharSequence FRAME_MARKER = "~F/";
    public static CharSequence MSG_ID_MARKER = "]";

    public static boolean isEncryptedString(String textToEval) {
        boolean retVal = true;

        String [] wordParts = textToEval.split(" ");
        int numParts = wordParts.length;
        // True only for text longer than 32 chars with no space. encrypt(String, String) output
        // always qualifies: 32 IV chars plus at least 32 hex chars. A 5-char ASCII text pads to 16
        // bytes, giving 32 + 32 = 64 chars.
        retVal = textToEval.length() > 32 && numParts < 2;
        return retVal;
    }

    /**
     * Digits come from SecureRandom and may begin with zeros. For example, 4 digits could give
     * "0372".
     */
    public static String getRandomNumber(int digCount) {
        StringBuilder sb = new StringBuilder(digCount);
        for(int i=0; i < digCount; i++) {
            sb.append((char)('0'+rnd.nextInt(10)));
        }
        return sb.toString();
    }

    public static IvParameterSpec getIvParameterSpec(String iv)
    {
        IvParameterSpec retVal;
        byte[] iVBytes = hexToBytes(iv);
        retVal = new IvParameterSpec(iVBytes);
        return retVal;
    }

    public static SecretKeySpec getSecretKeySpec(String key)
    {
        SecretKeySpec retVal;
        // Key bytes come from the platform default charset. AES only accepts 16, 24 or 32 bytes,
        // so a 16-char key gives AES-128, 32 chars AES-256, and any other length makes Cipher.init
        // throw InvalidKeyException.
        retVal = new SecretKeySpec(key.getBytes(), "AES");
        return retVal;
    }

    // create some utilities to provide simple access to the encryption
    // functions
    public static void sendInvitation(Context context, Conversation conv) 
    {
        conv.getRecipients().formatNames(",");

        // get invite message from string resources
        String messageText = context.getResources().getString(R.string.invite_to_secure_messaging);
        String promoSig = context.getResources().getString(R.string.basic_install_link);

        // The install link is appended only if the resource text lacks it, so it never appears
        // twice.
        if (!messageText.contains(promoSig)) {
            messageText = messageText + "\n" + promoSig ;
        }

        // use an empty to sms the text in the standard way
        TFWorkingMessage workingMsg = TFWorkingMessage.createEmpty(context);
        workingMsg.setConversation(conv);
        workingMsg.setText(messageText);

        workingMsg.send();
    }

    // sends message requesting that conversation partner remove SSMS
    public static void sendValidateRequest(Context context, String recipient)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(recipient, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        String messageText = "";
        // get promo signature from string resources
        String promoSig = context.getResources().getString(R.string.promo_signature);
        
        // here we could check the recipients list and get the
        // correct name(s) for the message
        {
            messageText = context.
                    getResources().getString(R.string.validate_uninstall_message);
            String userName = "This contact";
            messageText = userName + messageText ;
        }
        // Same rule as the invitation: the signature is added at most once.
        if (!messageText.contains(promoSig)) {
            messageText = messageText + "\n" + promoSig ;
        }

        // use an empty to sms the text in the standard way
        TFWorkingMessage workingMsg = TFWorkingMessage.createEmpty(context);
        workingMsg.setConversation(conv);
        workingMsg.setText(messageText);

        workingMsg.send();
    }


    public static void sendKeyRequest(Context context, String recipient)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(recipient, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        CipherUtils.sendKey(context,conv);
    }

    public static void sendKeyRequest(Context context, Conversation conv) 
    {
        String messageText = "";
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String key = "dummy_val";
        messageText = mPublicKeyHeader + timeStamp + mTimeStampDelimeter +
                key + mPublicKeyFooter ;

        // use an empty to sms the text in the standard way
        TFWorkingMessage workingMsg = TFWorkingMessage.createEmpty(context);
        workingMsg.setConversation(conv);

        // the sms message is broken into several frames for delivery,
        // so long messages must be chunked
        String [] msgToSend = fillFramesWithMessage(messageText);
        for (int i=0; i < msgToSend.length ; i++) {
            workingMsg.setText(msgToSend[i]);
            workingMsg.send();
        }
    }
    
    public static void sendKey(Context context, Conversation conv) 
    {
        // Slot 0 is the key sent. With no stored key, no message is sent.
        EncryptionKey key = conv.getEncryptionKey(0);

        if (key != null) {
            String timeStamp = key.mTimeStamp;
            String messageText = mPublicKeyHeader + timeStamp + mTimeStampDelimeter +
                    key.mKeyValue + mPublicKeyFooter ;

            // use an empty to sms the text in the standard way
            TFWorkingMessage workingMsg = TFWorkingMessage.createEmpty(context);
            workingMsg.setConversation(conv);

            // the sms message is broken into several frames for delivery,
            // so long messages must be chunked
            String [] msgToSend = fillFramesWithMessage(messageText);
            for (int i=0; i < msgToSend.length ; i++) {
                workingMsg.setText(msgToSend[i]);
                workingMsg.send();
            }

        }
    }


    // send a key to the person identified by <recipient> param
    public static void sendKey(Context context, String recipient)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(recipient, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        CipherUtils.sendKey(context,conv);
    }

    // create a new key for the person identified by <recipient> param
    public static void createKey(Context context,String recipient)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(recipient, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        conv.createEncryptionKey(0);
    }

    public static EncryptionKey parseKeyMessage(Context context, String key) {
        // the formatted key string appears as follows:
        // mPublicKeyHeader + timeStamp + mTimeStampDelimeter + key + mPublicKeyFooter
        // so we first replace the header and footer with "" and then split
        // the key portion by the delimeter
        EncryptionKey retKey = null;

        key = key + "\n" ;// allow 2 item array if string is empty

        // The text before the first delimiter becomes the timestamp and the second part the key.
        // Parts past the second are ignored by EncryptionKey.
        String[] timeAndKey = key.replace(mPublicKeyHeader,"").
                replace(mPublicKeyFooter,"").split(mTimeStampDelimeter);

        retKey = new EncryptionKey(timeAndKey);

        return retKey;
    }

    public static void saveKey(Context context, String key, String id) 
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);

        EncryptionKey timeAndKey = parseKeyMessage(context, key);
        conv.putEncryptionKey(timeAndKey, 0);
    }

    public static void saveKeyRaw(Context context, EncryptionKey key, String id) 
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);

        conv.putEncryptionKey(key, 0);
    }

    /**
     * null gives -1 and "" gives 0. Any other non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public static long safeToLong(String val)
    {
        long retVal = -1;

        if (val == null) {
            retVal = -1;
        } else if ("".equals(val))
        {
            retVal = 0;
        } else {
            retVal = Long.valueOf(val);
        }

        return retVal;
    }

    public static EncryptionKey getCurrentKeyForContact(Context context, 
            EncryptionKey proposedKey, String id)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        EncryptionKey currentKey = conv.getEncryptionKey(0);

        return currentKey;
    }

    // determine which key is the oldest, return this value
    public static EncryptionKey whichKeyIsOldest(Context context,
            EncryptionKey proposedKey, EncryptionKey currentKey)
    {
        EncryptionKey retKey = currentKey;

        if (proposedKey == null && currentKey != null) {

            retKey = currentKey;
        }
        else if (currentKey == null && proposedKey != null) {
            retKey = proposedKey;
        }
        else if (!"null".equals(proposedKey.mKeyValue) && !"null".equals(proposedKey.mTimeStamp))
        {

            long proposedTimeStamp = safeToLong(proposedKey.getTimeStamp(context));
            long currentTimeStamp = safeToLong(currentKey.getTimeStamp(context));

            // Neither key resolves a timestamp; the proposed key wins.
            if (proposedTimeStamp == -1 && currentTimeStamp == -1) {
                retKey = proposedKey;
            } else {
                // If only one timestamp is -1, Date(-1) falls before any real time, so that key
                // counts as oldest. Equal timestamps keep the current key.
                Date currentDate = new Date(currentTimeStamp);
                Date proposedDate = new Date(proposedTimeStamp);

                // return the earlier of the two
                if (currentDate.before(proposedDate)) {
                    // keep the current key
                } else if (currentDate.after(proposedDate)) {
                    retKey = proposedKey;
                }
            }
        }

        return retKey;
    }

    byte [] mImageIV = {(byte)0xE0,(byte)0x4F,(byte)0xD0,0x20,(byte)0xEA,0x3A,0x69,0x10,(byte)0xA2,(byte)0xD8,0x08,0x00,0x2B,0x30,0x30,(byte)0x9D};
    String key2 = "12345678";

    private CipherUtils(Context context) {
        try {
            init(context);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily created singleton. After the first call the context argument is ignored.
     */
    public static CipherUtils getInstance(Context context) {

        if(mCipherUtils == null)
            mCipherUtils = new CipherUtils(context);

        return mCipherUtils;
    }

    public void init(Context context) throws NoSuchAlgorithmException,
            NoSuchPaddingException {	
        // Security.addProvider returns -1 without change if the provider is already installed, so
        // repeated init calls add it only once.
        Security.addProvider(new BouncyCastleProvider());
        // The cipher is created once and reused by every later instance.
        if (mCipher == null)
            mCipher = Cipher.getInstance("AES/CTR/NoPadding");
    }

    // sets the encryption on 
    public static boolean activateKey(Context context, String id)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        boolean oldValue = conv.activateEncryptionKey();

        return oldValue;
    }

    public static void deactivateKey(Context context, String id)
    {
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);
        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        conv.deactivateEncryptionKey();
    }

    // doesKeyExist checks to see if there is a key saved for the pertinent
    // conversation
    public static boolean doesKeyExist(Context context, String id)
    {
        boolean retVal = false;
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);

        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        retVal =  conv != null  && conv.isSecure();

        return retVal;
    }

    // doesKeyExistAndActive checks if there is a KeyExist in addition to 
    // then checking if key is activated
    public static boolean doesKeyExistAndActive(Context context, String id)
    {
        boolean retVal = false;
        ContactList list = new ContactList();
        Contact cont = Contact.get(id, true);

        list.add(cont);
        Conversation conv = Conversation.get(context, list, true);
        // conv is null-checked first; short-circuiting keeps the chained calls off a missing
        // conversation.
        retVal =  conv != null && conv.getEncryptionKey(32).isActive(context) && conv.isSecure();

        return retVal;
    }

    public synchronized void saveConversationAESKey(String id, String key)
            throws IOException {

        // normalized the id (remove plus sign, etc. )
        id.replace("+", "").trim();

        // the formatted key string appears as follows:
        // mPublicKeyHeader + timeStamp + mTimeStampDelimeter + key + mPublicKeyFooter
        // so we replace the header and footer with ""
        key = key + "\n" ;

        key.replace(mPublicKeyHeader,"").
                replace(mPublicKeyFooter,"");
    }


    public String generateAESKeys(int strength) throws UnsupportedEncodingException {
        String key = "";

        // Same leading-zero retry as the IV: ends only on a 32-digit string. getSecretKeySpec
        // turns its 32 characters into 32 key bytes, an AES-256 key.
        while (key.length() < 32) {
            BigInteger bigInt = new BigInteger(getRandomNumber(32));
            key = bigInt.toString();
        }
        return key;
    }

    public Bitmap decryptImage(byte [] in, EncryptionKey key) throws Exception
    {
        Bitmap decryptedImage = null;
        byte [] checkBits = new byte[mImageIV.length];
        // The first 16 bytes must match mImageIV or null is returned. Input shorter than that
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(in, 0, checkBits, 0, checkBits.length);
        if (!Arrays.equals(checkBits, mImageIV)) {
            // not marked with the fixed IV, nothing to decrypt
        } else {
            decryptedImage = BitmapFactory.decodeByteArray(in, 0, in.length);
            // rowBytes * height is the full pixel memory that copyPixelsToBuffer writes. A smaller
            // buffer makes it throw.
            ByteBuffer bb = ByteBuffer.allocate(decryptedImage.getRowBytes()*decryptedImage.getHeight());
            decryptedImage.copyPixelsToBuffer(bb);
            byte[] b = bb.array();
            byte[] decryptedPixels = decrypt(b,key);
            decryptedImage.copyPixelsFromBuffer(ByteBuffer.wrap(decryptedPixels));
        }

        return decryptedImage;
    }

    public Bitmap decryptImage(Bitmap bmp, EncryptionKey ekey) throws Exception
    {
        // The bitmap passed in is overwritten in place and returned.
        ByteBuffer bb = ByteBuffer.allocate(bmp.getRowBytes()*bmp.getHeight());
        bmp.copyPixelsToBuffer(bb);
        byte[] b = bb.array();
        byte[] decryptedPixels = decrypt(b,ekey);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(decryptedPixels));
        return bmp;
    }

    public Bitmap encryptImage(Bitmap bmp, EncryptionKey ekey) throws Exception
    {
        ByteBuffer bb = ByteBuffer.allocate(bmp.getRowBytes()*bmp.getHeight());
        bmp.copyPixelsToBuffer(bb);
        byte[] b = bb.array();
        byte[] encryptedPixels = encrypt(b,ekey);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(encryptedPixels));
        return bmp;
    }
    public Bitmap encryptImage(byte [] in, EncryptionKey key) throws Exception
    {
        Bitmap image = BitmapFactory.decodeByteArray(in, 0, in.length);
        ByteBuffer bb = ByteBuffer.allocate(image.getRowBytes()*image.getHeight());
        image.copyPixelsToBuffer(bb);
        byte[] b = bb.array();
        byte[] encryptedPixels = encrypt(b,key);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(encryptedPixels));
        return image;
    }

    public Bitmap decryptImageFromStream(InputStream in, EncryptionKey ekey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        Bitmap retVal;
        IvParameterSpec ivspec = new IvParameterSpec(mImageIV);
        SecretKeySpec keySpec = getSecretKeySpec(ekey.mKeyValue);

        mCipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec);

        // Decoding reads through the shared cipher, so the stream must be fully consumed before
        // any other operation re-inits mCipher.
        CipherInputStream cis = new CipherInputStream(in, mCipher);
        retVal = BitmapFactory.decodeStream(cis);
        return retVal;
    }

    public Bitmap encryptImageFromStream(Bitmap bitmap, OutputStream out, EncryptionKey ekey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException
    {
        // Uses its own Cipher instance, so it leaves the shared mCipher state untouched.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding"); 
        SecretKey keySpec = getSecretKeySpec(ekey.mKeyValue);
        IvParameterSpec ivSpec = new IvParameterSpec(mImageIV);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        CipherOutputStream cos = new CipherOutputStream(out, cipher);
        Bitmap thumbnail = Bitmap.createBitmap(bitmap);
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, cos);
        // Closing flushes the final cipher output; CipherOutputStream.close also closes out.
        cos.close();
        return thumbnail;
    }

    public byte [] encrypt(byte [] data, EncryptionKey key) throws Exception
    {
        byte [] retRawData = null;

        // raw data cannot be null or zero length
        if (data==null || data.length == 0)
        {
            throw new Exception("Empty data");
        }

        try {
            byte [] bytes = new byte[16];
            Random random = new Random();
            random.nextBytes(bytes);

            IvParameterSpec ivspec = new IvParameterSpec(mImageIV);
            SecretKeySpec keySpec = getSecretKeySpec(key.mKeyValue);

            mCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);

            // pad the raw data to a multiple of 16 bytes before encrypting
            retRawData = mCipher.doFinal(padBytes(data));
        }
        catch(Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return retRawData;
    }

    public String encrypt(String text, String externalKey) throws Exception {
        String ivText = "";

        // empty string cannot be handled
        if (text==null || text.length()==0)
        {
            throw new Exception("Empty string");
        }

        try {
            // BigInteger drops leading zeros, so 32 random digits can print shorter than 32; retry
            // until exactly 32 (about 1 in 10 draws starts with 0). Digits 0-9 are valid hex, so
            // the 32 chars become a 16-byte IV.
            while (ivText.length() != 32){
                BigInteger bigInt = new BigInteger(getRandomNumber(32));
                ivText = bigInt.toString();
            }
            IvParameterSpec ivspec = getIvParameterSpec(ivText);
            SecretKeySpec keySpec = getSecretKeySpec(externalKey);

            mCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);

            // getBytes uses the default charset, so non-ASCII text yields more bytes than chars
            // before encryption.
            byte[] encrypted = mCipher.doFinal(padString(text).getBytes());
            // the IV is prepended to the hex encoded cipher text
            return ivText+bytesToHex(encrypted);
        }
        catch(Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }




    public byte[] decrypt(byte[] inBytes, EncryptionKey key) throws Exception{

        byte [] result = inBytes;
        // Inputs of 32 bytes or fewer are returned unchanged, not decrypted.
        if (inBytes != null && inBytes.length > 32) {
            SecretKeySpec keySpec = getSecretKeySpec(key.mKeyValue);

            IvParameterSpec ivspec = new IvParameterSpec(mImageIV);

            try {
                mCipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec);

                result = mCipher.doFinal(inBytes);
            }
            catch(Exception e) {
                throw new Exception("[decrypt] " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Uses the shared cipher, so getInstance must have run first; until then mCipher is null.
     */
    public static String decrypt(String message,String key) throws Exception{
        String iv;

        // don't try to decrypt strings of 32 chars or less, because by 
        // definition they do not carry an embedded IV
        if (message != null && message.length() > 32) {

            SecretKeySpec keySpec = getSecretKeySpec(key);

            // here we assume IV is first 32 chars of encrypted message 
            // string
            iv = message.substring(0, 32);

            IvParameterSpec ivspec = getIvParameterSpec(iv);
            message = message.substring(32, message.length());
            // decipher message

            try {
                mCipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec);

                byte[] decrypted = mCipher.doFinal(hexToBytes(message));

                // drop the spaces padString added
                message = new String(decrypted).replaceFirst(" {1,16}$", "");
            }
            catch(Exception e) {
                throw new Exception("[decrypt] " + e.getMessage());
            }
        }

        return message;
    }

    private static String bytesToHex(byte[] data) {
        // Null input yields null, not an empty string.
        if (data==null)	{
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++) {
            // Bytes below 16 get a leading zero so each byte is exactly two lowercase hex chars.
            // For example, 0x0A becomes "0a".
            if ((data[i] & 0xFF)<16)
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            else
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
        }
        return str;
    }

    private static byte[] hexToBytes(String str) {
        // Null or single-char input gives null. An odd trailing char is ignored, so 33 chars give
        // 16 bytes.
        if (str==null || str.length() < 2) {
            return null;
        }
        else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++)
                buffer[i] = (byte) Integer.parseInt(
                        str.substring(i*2,i*2+2),16);
            return buffer;
        }
    }


    // pad the block of bytes with specified bytes so that the resultant 
    // length is a multiple of 16
    private static byte[] padBytes(byte[] source) {
        byte paddingByte = (byte)0xE0;
        byte[] padArray;
        int size = 16;
        int x = source.length % size;
        // Same range as padString: 1..16 fill bytes are always added. 100 bytes gives x = 4, pad
        // 12, 112 bytes out. Under CTR/NoPadding the output is as long as the padded input.
        int padLength = size-x;

        padArray = new byte[padLength];

        for (int i=0; i< padArray.length; i++) {
            padArray[i] = paddingByte;
        }

        // make new source array with enough room for the added padding
        byte[] newSource = new byte[source.length+padArray.length];
        // copy the source into the new array
        System.arraycopy(source, 0, newSource, 0, source.length);
        // now copy the pading array at the end of the source data
        System.arraycopy(padArray, 0, newSource, source.length, padArray.length);

        return newSource;
    }

    // pad the end of the input string with whitespace so that the resultant 
    // length is a multiple of 16
    private static String padString(String source) {
        char paddingChar = ' ';
        int size = 16;
        int x = source.length() % size;
        // padLength is 1..16 and never 0: a 16-char input gets 16 more spaces (32 total). A
        // 20-char input has x = 4, so it gets 12 spaces and ends at 32. The decrypt regex strips 1
        // to 16 trailing spaces to match this range.
        int padLength = size-x;

        for (int i=0; i<padLength; i++) {
            source += paddingChar;
        }

        return source;
    }

    // break up msg into an array of strings of at most 120 chars each.
    // each frame starts with a message ID of 4 digits taken from the current
    // time, followed by MSG_ID_MARKER
    // ~F/ means "start of frame"
    // next comes the frame serial number (0 is the first frame)
    // char after frame number is ~ which means "end of frame idenfication"
    // continue with data to end of frame
    // last frame is identified with the special string "~NFrames=<n>" so can
    // derive the total number of packets needed for the message
    public static String [] fillFramesWithMessage(String inString) {
        int numCharsPerFrame = 120;
        // Ceiling division: 250 chars gives (250 + 119) / 120 = 3 data frames, plus one count
        // frame, so 4 strings. Empty input yields only the count frame.
        int numDataFrames = (inString.length()+numCharsPerFrame-1) / numCharsPerFrame;
        int frameCount = numDataFrames+1;

        String [] result = new String[frameCount];
        int startIndex = 0;
        int endIndex = 0;

        // build the message ID using 4 digits of a string representing the time
        String msgId = String.valueOf(System.currentTimeMillis());
        // The last 4 digits of the current millis serve as the ID shared by all frames of one
        // message.
        msgId = msgId.substring(msgId.length()-4,msgId.length());

        for (int i=0; i < numDataFrames; i++)
        {
            startIndex = i * numCharsPerFrame;
            endIndex = startIndex + numCharsPerFrame;
            if (endIndex >= inString.length()) {
                endIndex = inString.length()-1;
            }
            // Produces frames such as "1234]~F/0~<data>". The frame number runs from 0 up.
            result[i] = msgId + MSG_ID_MARKER + FRAME_MARKER + String.valueOf(i) + 
                    "~" + inString.substring(startIndex, endIndex);
        }

        // The count frame has no number before "~" and reports data frames only, excluding itself.
        String numFrame = msgId + MSG_ID_MARKER + FRAME_MARKER + "~NFrames=" + numDataFrames;
        result[numDataFrames] = numFrame;
        return result;
    }

    // take a string of framed messages and build a string message out of 
    // them based on the ordering specified in the messages
    public static String reassembleFramesToMessage(String inParam, int numFrames)
    {
        String retVal = "";
        // split takes a regex, but "~F/" has no metacharacters, so it matches literally. The
        // leading "1234]" piece has no "~" and is skipped below.
        String[] splitString = inParam.split((String) FRAME_MARKER);
        Map<String,String> frames = new HashMap<String, String>();

        // load up the hash with framenumber=messageSegment
        for (int i=0; i < splitString.length; i++) {
            // Limit 2 keeps any "~" inside the data part of the segment.
            String [] newSplit = splitString[i].split("~", 2);
            if (newSplit.length > 1) {
                // A repeated frame number overwrites the earlier segment.
                frames.put(newSplit[0], newSplit[1]);
            }
        }

        for (int i=0; i < frames.size(); i++) {
            // Segments are appended by frame number 0, 1, 2, not by arrival order.
            retVal += frames.get(String.valueOf(i));
        }
        return retVal;
    }

}
