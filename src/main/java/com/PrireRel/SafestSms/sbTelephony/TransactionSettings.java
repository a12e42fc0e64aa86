/*
 * Finds the MMS service center, proxy host and proxy port, and keeps them in static fields that
 * every instance and caller share. The values come from one of four places: the system APN table
 * through the context constructor, values stored in persistent preferences, a few carrier names,
 * or a background discovery. Discovery matches the bundled apns-conf.xml against the network's MCC
 * and MNC. It copies each matching candidate into the static fields and sends a test MMS, and it
 * stops once a stored service center appears in preferences. getStoredAPNValues lets other code
 * pick up either the stored values or the candidate under test.
 */
package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.PrireRel.SafestSms.TFWorkingMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TransactionSettings {
    private static final String TAG = "TransactionSettings";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOGV = true;
    private static final int COLUMN_TYPE = 0;
    private static final int COLUMN_MMSC = 1;
    private static final int COLUMN_MMSPROXY = 2;
    private static final int COLUMN_MMSPORT = 3;

    /**
     * These three fields hold the one active configuration for the whole process. Constructors and
     * discovery overwrite them, and the getters read them back. A port of -1 means no port has
     * been parsed.
     */
    public static String mServiceCenter;
    public static String mProxyAddress;
    public static int mProxyPort = -1;

    public static final String APN_TYPE_MMS = "mms";
    static final String APN_TYPE_ALL = "*";

    // Name of the colums in the APN table.
    public static final String[] APN_PROJECTION = {
        "type", // 0
        "mmsc", // 1
        "mmsproxy", // 2
        "mmsport", // 3
    };
    
    /**
     * Set by validateSavedAPNValues to the URI of the saved discovery MMS.
     */
    public static Uri mTestUri = null;
    /**
     * True from the guarded start of getAPNValues until its worker thread finishes, so only one
     * discovery runs at a time.
     */
    static volatile boolean alreadyRunning = false;
	static NodeList mCarrierList = null;
    /**
     * Candidate APN entries for the current MCC/MNC, rebuilt by each discovery run.
     * mSettingsIterator walks this list, and mCurrentSetting is the candidate the loop is on.
     */
    static ArrayList<TransactionSetting> mTransactionSettingsArray = new ArrayList<TransactionSetting>();
	static Iterator<TransactionSetting> mSettingsIterator;
	static TransactionSetting mCurrentSetting;
    
	public static int lookupHost(String hostname) {
	    InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
             | ((addrBytes[2] & 0xff) << 16)
             | ((addrBytes[1] & 0xff) << 8)
             |  (addrBytes[0] & 0xff);
        return addr;
	}
	
	/**
	 * Fills the static fields for a few carrier names, matched without regard to case. The port
	 * defaults to "80". A name matching the second branch returns true at once, with no proxy and
	 * the port left untouched. Any other path needs a non-blank proxy, a non-blank service center
	 * and a parsable port. So the first branch yields port 80 and true, the third branch clears
	 * the proxy and yields false, and an unmatched name is judged on whatever the fields already
	 * held.
	 */
	public static boolean getCommonAPNValues(String carrierName){
		boolean result = true;
		String portString = "80";
		
		if("AT&T".compareToIgnoreCase(carrierName) == 0)
		{
			mServiceCenter = "http://mmsc.mobile.att.net/";
			mProxyAddress = "proxy.mobile.att.net";
		}
        else if("verizon".compareToIgnoreCase(carrierName) == 0
                || "verizon wireless".compareToIgnoreCase(carrierName) == 0)
        {
            mServiceCenter = "http://mms.vtext.com/servlets/mms";
			mProxyAddress = "";
			return result;
        }
		else if(carrierName.toLowerCase().contains("sprint"))
		{
			mServiceCenter = "http://mms.sprintpcs.com/";
			mProxyAddress = "";
			portString = "";
		}
		if(isProxySet() && (mServiceCenter != null) && !"".equals(mServiceCenter)){
		    try{
		        mProxyPort = Integer.parseInt(portString);
		    }catch(Exception e){
		        return false;
		    }
		    return result;
		}
		return false;
	}

	/**
	 * Sends a test MMS using the settings currently in the static fields. It copies the launcher
	 * image from assets to the app's external files directory, attaches it to a draft in the
	 * conversation for address "1000", saves the draft and sends it. Returns true once send() is
	 * called; any exception gives false with no detail.
	 */
	public static boolean validateSavedAPNValues(Context context)
	{
		try{
			InputStream is = context.getAssets().open("ic_launcher.png");
	        File file = new File(context.getExternalFilesDir(null), "ic_launcher.png");
			
	        OutputStream out = new FileOutputStream(file);
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        int messageSize = 0;
	        while ((len = is.read(buf)) != -1) {
	            out.write(buf, 0, len);
	            messageSize += len;
	        }
	        is.close();
	        out.flush();
	        out.close();

	        long threadId = Telephony.Threads.getOrCreateThreadId(context, "1000");
	        WorkingMessage workingMmsMsg = TFWorkingMessage.createEmpty(context);
	        workingMmsMsg.setAttachment(WorkingMessage.IMAGE, Uri.fromFile(file), true);
	        Conversation conv = Conversation.get(context, threadId, false);
	        workingMmsMsg.setSubject("Network Discovery", true);
	        workingMmsMsg.setText("Network Setup.  Private Text Messaging is discovering your Mms settings.  This message will automatically be removed when settings are found.  You can also manually enter these values from settings.");
	        workingMmsMsg.setConversation(conv);
	        DraftCache.init(context);
	        // The saved message's URI is kept so the message can be found later.
	        mTestUri = workingMmsMsg.saveAsMms(false);
	        workingMmsMsg.send();
	        return true;
		}catch(Exception e)
		{}
		return false;
	}
	
    /**
     * Starts APN discovery unless a run is already active. The synchronized check-and-set keeps
     * two callers from both starting a run, and only the worker thread clears the flag.
     */
    public synchronized static void getAPNValues(final Context context)
    {
    	if(alreadyRunning){return;}
    	alreadyRunning = true;
    	TelephonyManager manager = (TelephonyManager) context
    			.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        String[] cName = carrierName.split("\\s+");
        boolean found = false;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
		Document doc = null;
		try {
			db = dbf.newDocumentBuilder();
	        InputStream is = context.getAssets().open("apns-conf.xml");
	        doc = db.parse(is);
	        is.close();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		}
		// All apn elements of the bundled config, which the worker thread scans.
		mCarrierList = doc.getElementsByTagName("apn");
        // found is never set true here, so every call that gets past the guard starts the worker.
        if(!found)
        {
			Thread t = new Thread(new Runnable(){
				public void run()
				{
					try {
					TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String networkOperator = tel.getNetworkOperator();
					if (networkOperator != null && networkOperator.length() > 3) {
						// The operator string is MCC (first 3 digits) then MNC, e.g. "310026"
						// gives mcc 310 and mnc 26 once up to two leading zeros are stripped
						// ("00" gives 0).
						int mcc = Integer.parseInt(networkOperator.substring(0,
								Math.min(networkOperator.length(), 3)));
						String val = networkOperator.substring(3);
						val = val.replaceFirst("^0{1,2}(?=\\d)", "");
						
						int mnc = Integer.parseInt(val);

						// Keeps only entries whose numeric mcc and mnc attributes equal the
						// network's and whose type allows MMS.
						mTransactionSettingsArray.clear();
						for (int i = 0; i < mCarrierList.getLength(); i++) {
							Element carrier = (Element) mCarrierList.item(i);
							String name = carrier.getAttribute("carrier");
							String type = carrier.getAttribute("type");
							String apnMnc = carrier.getAttribute("mnc");
							String apnMcc = carrier.getAttribute("mcc");
							if(Integer.valueOf(apnMnc) == mnc && Integer.valueOf(apnMcc) == mcc 
									&& isValidApnType(type, APN_TYPE_MMS)){
								TransactionSetting setting = new TransactionSetting(carrier);
			                	mTransactionSettingsArray.add(setting);
							}
						}

						mSettingsIterator = mTransactionSettingsArray.iterator();

						// Try each matching APN in turn until working MMS settings are stored.
						while(mSettingsIterator.hasNext())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Moves to the next candidate only when there is none yet, or when the
							// current one has been validated and is no longer under validation.
							// Otherwise the loop polls the same candidate every 100 ms.
							if(mCurrentSetting == null || (mCurrentSetting.mBeenValidated && !mCurrentSetting.beingValidated()))
								mCurrentSetting = mSettingsIterator.next();
							PersistentSharedPreferences sp = PersistentSharedPreferences.getInstance(context);
							String mmsc = sp.getString("apn_mmsc");
							// A real service center in preferences means some candidate worked, so
							// the thread returns and the finally block clears the running flag.
							if(mmsc != null && !"<Not Set>".equals(mmsc) && !"default".equals(mmsc))
								return;
							if("".equals(mCurrentSetting.mServiceCenter))
								mCurrentSetting.decrementEvaluated();

							// A candidate already tested, or still being tested, is not sent
							// again.
							if(mCurrentSetting.mBeenValidated || mCurrentSetting.beingValidated())
								continue;
							// Marks the candidate, publishes its values to the static fields and
							// sends the test MMS with them.
							mCurrentSetting.beingValidated(true);
							mServiceCenter = mCurrentSetting.mServiceCenter;
							mProxyAddress = mCurrentSetting.mProxyAddress;
							mProxyPort = mCurrentSetting.mProxyPort;
							validateSavedAPNValues(context);
						}
					}
					} finally {
						// Cleared only when this discovery has ended, however it ended, so the
						// next call can start another one.
						alreadyRunning = false;
					}
				}
		    });
		    t.start();
		}
    	return;
    }

    /**
     * Returns true unless preferences hold an empty string for the service center. With no real
     * stored value, it only copies the candidate under discovery, if one is being validated, into
     * the static fields. Otherwise it loads service center, proxy and port from preferences.
     */
    static public boolean getStoredAPNValues(Context context)
    {
    	boolean foundStoredAPN = true;
		PersistentSharedPreferences sp = PersistentSharedPreferences.getInstance(context);
		String mmsc = sp.getString("apn_mmsc");
    	if(mmsc == null || "<Not Set>".equals(mmsc) || "default".equals(mmsc)){
    		if(mCurrentSetting != null && mCurrentSetting.beingValidated())
    		{
				mServiceCenter = mCurrentSetting.mServiceCenter;
				mProxyAddress = mCurrentSetting.mProxyAddress;
				mProxyPort = mCurrentSetting.mProxyPort;
    		}
    	}else
    	{
	    	mServiceCenter = sp.getString("apn_mmsc");
	        mProxyAddress = sp.getString("apn_proxy_address");
	    	mProxyPort = sp.getInt("apn_port");
	        foundStoredAPN = true;
	    	if(mServiceCenter == null || "".equals(mServiceCenter)){
	    		foundStoredAPN = false;
	    	}
    	}
    	return foundStoredAPN;
    }
    
    /**
     * Reads the current APN rows from the telephony provider, limited to one APN name when given,
     * and takes the first MMS-capable row. If the query throws, stored preferences are used
     * instead.
     */
    public TransactionSettings(Context context, String apnName) {
        String extraSelection = null;

        if (apnName != null) {
            extraSelection = "apn='" + apnName + "'";
        }

        Cursor cursor = null;
        try {
        	try {
                // Query the APN settings
                cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
                        APN_PROJECTION, extraSelection, null, null);
            }catch(Exception e) {
                getStoredAPNValues(context);
                return;
            }
        	        
            if (cursor == null) {
                Log.e(TAG, "Apn is not found in Database!");
                return;
            }

            // Stops once a service center is set. Because the field is static, a value left by an
            // earlier call means no row is read at all.
            while (cursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
                if (!isValidApnType(cursor.getString(COLUMN_TYPE), APN_TYPE_MMS)) {
                    continue;
                }

                mServiceCenter = cursor.getString(COLUMN_MMSC);
                mProxyAddress = cursor.getString(COLUMN_MMSPROXY);
                // The port column is read only when a proxy is present. An empty or unparsable
                // port leaves mProxyPort at its previous value, which is -1 unless set before.
                if (isProxySet()) {
                    String portString = cursor.getString(COLUMN_MMSPORT);
                    try {
                        mProxyPort = Integer.parseInt(portString);
                    } catch (NumberFormatException e) {
                        if (TextUtils.isEmpty(portString)) {
                            // If there's no port specified, use the default port.
                            Log.w(TAG, "mms port not set!");
                        } else {
                            Log.e(TAG, "Bad port number format: " + portString, e);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Overwrites the shared static fields, so every instance reports these values.
     */
    public TransactionSettings(String mmscUrl, String proxyAddr, int proxyPort) {
        mServiceCenter = mmscUrl;
        mProxyAddress = proxyAddr;
        mProxyPort = proxyPort;
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public static String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    /**
     * True for a non-null proxy with at least one non-whitespace character.
     */
    public static boolean isProxySet() {
        return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
    }

    /**
     * Types are a comma-separated list compared exactly, without trimming. So "default,mms"
     * matches "mms" and "*" matches any request, but "default, mms" does not.
     */
    public static boolean isValidApnType(String types, String requestType) {
        // If APN type is unspecified, assume APN_TYPE_ALL.
        if (TextUtils.isEmpty(types)) {
            return true;
        }

        for (String t : types.split(",")) {
            if (t.equals(requestType) || t.equals(APN_TYPE_ALL)) {
                return true;
            }
        }
        return false;
    }
}
