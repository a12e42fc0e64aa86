/*
 * Lets the user pick a backup zip from the app's external files folder, unpacks it into a
 * "restore" subfolder, and writes the conversations from its XML into the SMS and MMS providers.
 * showAlert fills the shared static state (activity, preferences, list view), and listDir then
 * fills the file list; the item click listener and the restore path read that state, so showAlert
 * must run before any of them. Tapping a list entry starts the restore: restoreMessages unpacks
 * the zip, and parseXML walks each conversation element. Its SMS and MMS children are inserted
 * through insertSmsMessage and insertMmsMessage, and the MMS path adds image part and address
 * rows.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.PrireRel.SafestSms.Decompress;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.GenericPdu;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RestoreMessagesUI {
	
	private static String DEBUG_TAG=RestoreMessagesUI.class.getName();
	private static PersistentSharedPreferences mSharedPrefs;
	private static FragmentActivity mParentActivity;
	private static AlertDialog mDlg;
	private static ListView mListView;
	
	/**
	 * Both dialog buttons only close the dialog; a restore is started by tapping a list entry, not
	 * by the start button.
	 */
	private static DialogInterface.OnClickListener mPositiveClickListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	private static DialogInterface.OnClickListener mNegativeClickListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	/**
	 * Each list item is a full path taken from fileList, so the cast to String holds and
	 * restoreMessages gets the zip's path.
	 */
	private static AdapterView.OnItemClickListener mListViewOnItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			String fileName=(String)adapter.getItemAtPosition(position);
			restoreMessages(fileName);
		}
	};
	/**
	 * Refilled by listDir and emptied by deleteDir; the adapter built in listDir is backed by this
	 * same list.
	 */
	private static List<String> fileList=new ArrayList<String>();
	
	/**
	 * Always returns true; the list is filled from the root of the external files directory before
	 * the dialog is shown.
	 */
	public static boolean showAlert(FragmentActivity parentActivity){
		
		mSharedPrefs=PersistentSharedPreferences.getInstance(parentActivity.getApplicationContext());
		mParentActivity=parentActivity;
	
		// Create and show the dialog.
		View retView = parentActivity.getLayoutInflater().inflate(R.layout.restore_layout, null , false);
		
		AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(parentActivity);
		
		String strAcceptButton=mParentActivity.getResources().getString(R.string.start);
		dlgBuilder.setPositiveButton(strAcceptButton, mPositiveClickListener);
		
		String strRejectButton=mParentActivity.getResources().getString(android.R.string.cancel);
		dlgBuilder.setNegativeButton(strRejectButton, mNegativeClickListener);
		
		mListView=(ListView)retView.findViewById(R.id.restore_listview);
		mListView.setOnItemClickListener(mListViewOnItemClickListener);
		// mListView must already be set here, because listDir puts its adapter on it.
		File root=new File(mParentActivity.getExternalFilesDir(null).getAbsolutePath());
		listDir(parentActivity,root);
		
		dlgBuilder.setView(retView);
		dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_menu_restore));
		dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.restore_messages));
		dlgBuilder.show();
		
		return true;
	}

	/**
	 * Keeps each direct entry whose name contains ".zip" anywhere, so "b.zip.old" is listed as
	 * well as "b.zip". The list is cleared first so that a repeated call does not duplicate
	 * entries.
	 */
	static void listDir(Context context,File f) {
		File[] files=f.listFiles();
		fileList.clear();
		for (File file : files) {
			if (file.getName().contains(".zip")) {
				fileList.add(file.getPath());
			}
		}
		ArrayAdapter<String> directoryList=new ArrayAdapter<String>(mParentActivity, android.R.layout.simple_list_item_1, fileList);
		 mListView.setAdapter(directoryList);
	}
	
	/**
	 * Deletes only the direct entries of f; a subfolder that still holds files stays, since
	 * File.delete does not remove a non-empty directory. A null listing (f missing or not a
	 * folder) deletes nothing.
	 */
	static void deleteDir(Context context,File f) {
		File[] files=f.listFiles();
		fileList.clear();
		if (files!=null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
	
	/**
	 * For a pick such as ".../backup.zip", the archive goes to ".../restore" and the XML then read
	 * is ".../restore/backup.xml", so the zip must hold an XML named after the zip itself.
	 */
	private static void restoreMessages(String fileName) {
		
		File restoreFolder=new File(mParentActivity.getExternalFilesDir(null).getAbsolutePath()+"/"+"restore");
		
		if (!restoreFolder.exists()) {
			restoreFolder.mkdir();
		}
		Decompress unzip=new Decompress(fileName,restoreFolder.getPath());
		unzip.unzip();
		File zipFile=new File(fileName);
		File xmlFile=new File(restoreFolder,zipFile.getName().replace(".zip", ".xml"));
		loadMessages(xmlFile);
	}
	
	private static void loadMessages(File xmlFile) {
		Toast.makeText(mParentActivity, "Restoring Messages", 1500).show();
		parseXML(xmlFile);
	}
	
	/**
	 * Any exception, from parsing or from an insert, ends the whole restore with a log entry and a
	 * toast; rows already written for earlier conversations stay in the providers.
	 */
	public static void parseXML(File xmlFile) {
		Document doc = null;
		try {
			
			DocumentBuilderFactory factory=	DocumentBuilderFactory.newInstance();
			try {
				// Refusing DOCTYPE declarations blocks entity definitions in the backup; on
				// parsers without this feature the exception is ignored and parsing goes on with
				// the defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			DocumentBuilder builder=factory.newDocumentBuilder();
			doc=builder.parse(xmlFile);

			// getElementsByTagName searches all descendants, so conversations are found at any
			// depth, and every sms_message or mms_message nested anywhere under a conversation is
			// counted for it.
			NodeList conversationsList=doc.getElementsByTagName("conversation");
			for (int i = 0; i < conversationsList.getLength(); i++) {
				Element conversation=(Element)conversationsList.item(i);
				String conversationThreadId=conversation.getAttribute("thread_id");
				NodeList recipientList=conversation.getElementsByTagName("recipient");
				String address=conversation.getAttribute("recipient");
				NodeList smsList=conversation.getElementsByTagName("sms_message");
				NodeList mmsList=conversation.getElementsByTagName("mms_message");
				
				insertConversationSummary(mParentActivity, conversation);
				
				// The thread is looked up or created from the conversation's recipient attribute,
				// and every message of the conversation is filed under this id.
				long thread_id=Telephony.Threads.getOrCreateThreadId(mParentActivity, address);
				
				for (int smsIndex = 0; smsIndex < smsList.getLength(); smsIndex++) {
					Element smsNode=(Element)smsList.item(smsIndex);
					insertSmsMessage(mParentActivity, smsNode, address, String.valueOf(thread_id));
				}
				for (int mmsIndex = 0; mmsIndex < mmsList.getLength(); mmsIndex++) {
					Element mmsNode=(Element)mmsList.item(mmsIndex);
					// The image name comes from the XML file name with its "_qtouch_backup.xml"
					// suffix swapped for "_<mediaId>.png"; if the suffix is absent, the path stays
					// the XML itself and no image is read.
					String imagePath=xmlFile.getPath().replace("_qtouch_backup.xml", "_"+mmsNode.getAttribute("mediaId_mms")+".png");
					byte[] imageBytes=null;
					// The canonical-path check keeps the image read inside the XML's own folder
					// even when mediaId_mms holds path parts such as "../".
					if (!imagePath.equals(xmlFile.getPath()) && isInsideFolder(xmlFile.getAbsoluteFile().getParentFile(), new File(imagePath))) {
						imageBytes=getByteArrayFromImage(imagePath);
					}
					insertMmsMessage(mParentActivity, mmsNode, String.valueOf(thread_id),imageBytes);
				}
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
			Toast.makeText(mParentActivity, "Restore failed", Toast.LENGTH_LONG).show();
		}		

	}//end of parseXML

	/**
	 * Both paths are made canonical, which resolves "..", "." and links, and the folder gets a
	 * trailing separator before the prefix test. With folder "/x/restore", "/x/restore2/a.png" is
	 * rejected while "/x/restore/a.png" is accepted; a null folder gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		if (folder == null) {
			return false;
		}
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Writes one outgoing MMS row from the element's date and address and returns the new row's
	 * URI, or null if any step throws.
	 */
	public static Uri insertMmsMessage(Context context,Element mmsNode,String threadId,byte[] image) {
		
		Uri newMsg = null;
		try{
		String type=mmsNode.getAttribute("type");
		
		String body=mmsNode.getAttribute("body");
		
		String date=mmsNode.getAttribute("date");
		
		String address=mmsNode.getAttribute("address");
		
		String dowloadSize=mmsNode.getAttribute("dowloadSize_mms");
		String downloadExpiry=mmsNode.getAttribute("downloadExpiry_mms");
		String httpAddressForDownload=mmsNode.getAttribute("httpAddressForDownload_mms");
		String mediaId=mmsNode.getAttribute("mediaId_mms");
		Uri mmsUri = Uri.parse("content://mms");
		
		Set<String> recipients = new HashSet<String>();  
		recipients.addAll(Arrays.asList(new String[]{address}));
		
		long thread_id = Long.valueOf(threadId);
		
		// A placeholder sent SMS is inserted in the thread before the MMS and deleted afterwards,
		// also when the MMS fails, so the thread is not left empty between inserts.
		ContentValues dummySmsValues = new ContentValues();
	    dummySmsValues.put("thread_id", thread_id);
	    dummySmsValues.put("body", "Dummy SMS body.");
	    newMsg = context.getContentResolver().insert(
	        Uri.parse("content://sms/sent"), dummySmsValues);
		
		ContentValues mmsContent=new ContentValues();
		mmsContent.put("thread_id", threadId);
		// Integer division by 1000 turns a millisecond value into whole seconds, dropping the
		// remainder: "1500000000123" becomes 1500000000.
		mmsContent.put("date", Long.valueOf(date)/1000);
		mmsContent.put("msg_box",4);
		mmsContent.put("read", 1);
		mmsContent.put("sub","");
		mmsContent.put("sub_cs",106);
		mmsContent.put("ct_t", "application/vnd.wap.multipart.related");
		// exp holds the image's byte count, or 0 when no image was read.
		if (image!=null) {
			mmsContent.put("exp", image.length);
		}else{
			mmsContent.put("exp", 0);
		}
		
		mmsContent.put("m_cls", "personal");
		mmsContent.put("m_type", GenericPdu.MESSAGE_TYPE_SEND_REQ);
		mmsContent.put("v", 19);
		mmsContent.put("pri", 129);
		mmsContent.put("resp_st", GenericPdu.RESPONSE_STATUS_OK);
		
		Uri res=context.getContentResolver().insert(mmsUri, mmsContent);
		// The message id is the last segment of the returned URI; the part and address rows are
		// keyed by it, so they can only be added after this insert.
		String messageId=res.getLastPathSegment().trim();
		if (image!=null) {
			createPartImage(context, messageId,image);	
		}
		createAddr(context, messageId,address);
		context.getContentResolver().delete(newMsg, null, null);
		return res;    
		}catch(Exception e){
			e.printStackTrace();
			if (newMsg != null) context.getContentResolver().delete(newMsg, null, null);
		}
		return null;	
	}

	/**
	 * Runs the same insert sequence as the element-based overload, but takes the address, thread
	 * id and millisecond date directly. It returns null on any failure, after removing the
	 * placeholder SMS if one was made.
	 */
	public static Uri insertMmsMessage(Context context, String address, 
			String threadId, String date, byte[] image) {
		Uri retUri=null;
		Uri newMsg=null;
		try {
			Uri mmsUri = Uri.parse("content://mms");
			Set<String> recipients = new HashSet<String>();  
			recipients.addAll(Arrays.asList(new String[]{address}));
			long thread_id = Long.valueOf(threadId);
			ContentValues dummySmsValues = new ContentValues();
			dummySmsValues.put("thread_id", thread_id);
			dummySmsValues.put("body", "Dummy SMS body.");
			newMsg = context.getContentResolver().insert(
					Uri.parse("content://sms/sent"), dummySmsValues);
			ContentValues mmsContent=new ContentValues();
			mmsContent.put("thread_id", thread_id);
			mmsContent.put("date", Long.valueOf(date)/1000);
			mmsContent.put("msg_box",4);
			mmsContent.put("read", 1);
			mmsContent.put("sub","");
			mmsContent.put("sub_cs",106);
			mmsContent.put("ct_t", "application/vnd.wap.multipart.related");
			if (image!=null) {
				mmsContent.put("exp", image.length);
			}else{
				mmsContent.put("exp", 0);
			}
			mmsContent.put("m_cls", "personal");
			mmsContent.put("m_type", GenericPdu.MESSAGE_TYPE_SEND_REQ);
			mmsContent.put("v", 19);
			mmsContent.put("pri", 129);
			mmsContent.put("resp_st", GenericPdu.RESPONSE_STATUS_OK);

			Uri res=context.getContentResolver().insert(mmsUri, mmsContent);
			String messageId=res.getLastPathSegment().trim();
			if (image!=null) {
				createPartImage(context, messageId,image);	
			}
			createAddr(context, messageId,address);
			context.getContentResolver().delete(newMsg, null, null);
			retUri = res;    
		} catch (Exception e) {
			retUri=null;
			if (newMsg != null) context.getContentResolver().delete(newMsg, null, null);
		}
		
		return retUri;
	}
    
    /**
     * Adds one image part to message id and streams the bytes into it through the provider's
     * output stream in 256-byte chunks. The content type is always image/png, and the content id
     * is the current time in angle brackets, e.g. "<1500000000123>". Failures are thrown to the
     * caller, which then returns null.
     */
    public static Uri createPartImage(Context context,
            String id,
            byte[] mediaBytes) throws Exception {
      ContentValues mmsPartValue = new ContentValues();
      mmsPartValue.put("mid", id);
      mmsPartValue.put("ct","image/png");
      mmsPartValue.put("cid", "<" + System.currentTimeMillis() + ">");
      Uri partUri = Uri.parse("content://mms/" + id + "/part/");
      Uri res = context.getContentResolver().insert(partUri, mmsPartValue);
      
      OutputStream os = context.getContentResolver().openOutputStream(res);
      
      ByteArrayInputStream is = new ByteArrayInputStream(mediaBytes);
      
      byte[] buffer = new byte[256];
      for (int len = 0; (len = is.read(buffer)) != -1;) {
    	  os.write(buffer, 0, len);
      }
  	  os.close();
  	  is.close();
      return res;
    }  
	
    /**
     * Attaches the single recipient address to message id as an addr row; failures are thrown like
     * in createPartImage.
     */
    private static Uri createAddr(Context context,
            String id,String addr) throws Exception {
      ContentValues addrValues = new ContentValues();
      addrValues.put("address", addr);
      addrValues.put("charset", "106");
      addrValues.put("type", 151);
      Uri addrUri = Uri.parse("content://mms/" + id + "/addr");      
      return context.getContentResolver().insert(addrUri, addrValues);
    }
    
    /**
     * Stores one SMS at the inbox URI with the conversation's address and thread id and the
     * element's type and date as given. The body goes through Html.fromHtml and back to plain
     * text, so "a &amp; b" is stored as "a & b".
     */
    public static void insertSmsMessage(Context context,Element smsNode,String address,String threadId) {
    	
    		String body_old=smsNode.getAttribute("body");
    		Spanned html = Html.fromHtml(body_old);
    		String type=smsNode.getAttribute("type");
    		String date=smsNode.getAttribute("date");
    		ContentValues values = new ContentValues();
    		values.put("address", address);
    		values.put("body",html.toString());
    		values.put("type", type);
    		values.put("thread_id", threadId);
    		values.put("date", date);
    		ContentResolver resolver = context.getContentResolver();
    		SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,values);
    	    	
    }

    private static void insertConversationSummary(Context context,
    		Element convNode) {
    	
    	
    }	

    /**
     * A missing file is logged and gives null, so its MMS is restored without the image.
     */
    @SuppressWarnings("resource")
	private static byte[] getByteArrayFromImage(String filePath) {
		
		// The file is read in 1024-byte chunks into memory. A read error is logged, and the bytes
		// gathered up to then are returned, possibly none.
		File file = new File(filePath);
		System.out.println(file.exists() + "!!");
		FileInputStream fis=null;
		
		try {
			fis=new FileInputStream(file);
		} catch (FileNotFoundException e) {
			TFLogger.logEvent(DEBUG_TAG, e);
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];
		try {
			for (int readNum; (readNum = fis.read(buf)) != -1;) {
				bos.write(buf, 0, readNum); //no doubt here is 0
				//Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
				System.out.println("read " + readNum + " bytes,");
			}
			fis.close();
		} catch (IOException e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		return bos.toByteArray();
	}    
}
