package com.PrireRel.SafestSms.PushMessaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.TFWorkingMessage;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformApplicationRequest;
import com.amazonaws.services.sns.model.CreatePlatformApplicationResult;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.Endpoint;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance that registers this device with the push service and sends messages to
 * other devices' endpoint ARNs. The ARN and the push flag are static, so every caller sees the
 * same values.
 */
public class PushMessages {
	static private PushMessages mPushMessages;
	private Context mContext;
	private AmazonSNSClient mSnsClient;
	private AWSCredentials mCredentials;
	public static boolean mUsePush;
	public static String  mEndPointArn;
	/**
	 * Sender and receiver must use the same header and footer strings. Changing either means the
	 * receiver leaves them in the parsed ARN. The footer ends in a newline, which parseArnMessage
	 * relies on.
	 */
	public static String mArnHeader = "\n------ ARN Header ------\n";
	public static String mArnFooter = "\n-----------------------\n";
	/** Preference: the push server's address; with none set the client talks to the region's server. */
	public static final String SNS_ENDPOINT = "sns_endpoint";
	
	private PushMessages(Context context) {
		mContext = context;
		mUsePush = false;
	}

	/**
	 * The Context from the first call is kept; later calls get the same instance and their Context
	 * is ignored.
	 */
	public static PushMessages getInstance(Context context)
	{
		if (mPushMessages == null) {
			mPushMessages = new PushMessages(context);
		}

		return mPushMessages;		
	}

    /**
     * Built once and then cached, so the keys are read from resources only once.
     */
    AWSCredentials getCredentials() {
    	if (mCredentials == null) {
    		String accessKey = mContext.getResources().getString(R.string.AWSAccessKeyId);
    		String secretKey = mContext.getResources().getString(R.string.AWSSecretKey);
    		mCredentials = new BasicAWSCredentials(accessKey, secretKey);

    	}
    	return mCredentials;
    }

	/**
	 * Makes blocking network calls on the caller's thread. The client is built only once, so a
	 * changed SNS_ENDPOINT preference has no effect after the first call. Any
	 * AmazonClientException is only logged, and mEndPointArn then keeps its previous value, which
	 * is null on a first failure.
	 */
	public void init(String endpointName, String platformToken) {
		try {	
			AWSCredentials credentials = getCredentials();
			Region region = Region.getRegion(Regions.US_WEST_2);

			if (mSnsClient == null) {
				mSnsClient = new AmazonSNSClient(credentials);
				mSnsClient.setRegion(region);
				String endpoint = PersistentSharedPreferences.getInstance(mContext).getString(SNS_ENDPOINT);
				if (endpoint != null && endpoint.trim().length() > 0)
					mSnsClient.setEndpoint(endpoint.trim());
			}

			// Register the GCM platform application
			CreatePlatformApplicationRequest platformApplicationRequest = new CreatePlatformApplicationRequest();
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("PlatformPrincipal", "");
			attributes.put("PlatformCredential",
					"YOUR_GCM_API_KEY");
			platformApplicationRequest.setAttributes(attributes);
			platformApplicationRequest.setName("PrivateTexting");
			platformApplicationRequest.setPlatform("GCM");
			platformApplicationRequest.setRequestCredentials(credentials);
			CreatePlatformApplicationResult platformApplicationResult = mSnsClient
					.createPlatformApplication(platformApplicationRequest);
			String platformApplicationArn = platformApplicationResult.getPlatformApplicationArn();
			endpointName = "phone:"+endpointName;
			// register this device as an endpoint, tagged with its phone number.
			CreatePlatformEndpointResult platformEndpointResult = createPlatformEndpoint(endpointName, platformToken,
					platformApplicationArn);
			// Set only after both create calls succeed, so callers can test for null to detect
			// failure.
			mEndPointArn = platformEndpointResult.getEndpointArn();
			ListEndpointsByPlatformApplicationRequest listEndpointsByPlatformApplicationRequest = new ListEndpointsByPlatformApplicationRequest();
			listEndpointsByPlatformApplicationRequest
					.setPlatformApplicationArn(platformApplicationArn);
			ListEndpointsByPlatformApplicationResult listEndpointsResult = mSnsClient.listEndpointsByPlatformApplication(listEndpointsByPlatformApplicationRequest);
			List<Endpoint> endPoints = listEndpointsResult.getEndpoints();

			// Every endpoint of the application is enabled, not only the one just created.
			for (Endpoint ep: endPoints) {
				
				HashMap<String,String> setting = new HashMap<String,String>();
				setting.put("Enabled", "true");				
				ep.setAttributes(setting);
				mSnsClient.setEndpointAttributes(new SetEndpointAttributesRequest()
						.withEndpointArn(ep.getEndpointArn()).withAttributes(setting));
			}
		} catch (AmazonClientException amazonClientException) {
            Log.d("Error", amazonClientException.toString()); 
		}


	}

	/**
	 * The message must have the form "from;to;body". Splitting stops at three parts, so the body
	 * may itself contain ';'. With fewer than two ';' the thread ends with an uncaught exception.
	 */
	public void publishThreaded(final String endpointArn, final String message) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					publish(endpointArn, message);
					// Reached only if publish succeeds, so a failed send shows no sent notice and
					// writes no row to the sent box.
					ConversationFragment.mHandler.sendEmptyMessage(ConversationFragment.HANDLER_SHOW_SENT);

					
					String arr[] = message.split(";", 3);
					Contact.get(endpointArn, true);
					String from = arr[0];
					String to = arr[1];
					String body = arr[2];
					
					ContentValues values = new ContentValues(6);
					
					values.put("body", body);
					values.put("address", to);
					values.put("date", System.currentTimeMillis());
					values.put("read", 0);
					values.put("seen", 1);
					values.put("reply_path_present", 0);
					
					ContentResolver contentResolver = mContext.getContentResolver();
	 				Uri sms_sent = Uri.parse("content://sms/sent"); 
					SqliteWrapper.insert(mContext, contentResolver, sms_sent, values);
					
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (AmazonClientException amazonClientException) {
					Log.d("Error", amazonClientException.toString());
				}
			}
		});
		t.start();
	}

	private PublishResult publish(String endpointArn, String message)
			throws JsonProcessingException {
		PublishRequest publishRequest = new PublishRequest();
		Map<String, String> messageMap = new HashMap<String, String>();
		messageMap.put("default", message);
		messageMap.put("platform", "GCM");
		publishRequest.setTargetArn(endpointArn);
		// For direct publish to mobile end points, topicArn is not relevant.
		publishRequest.setMessageStructure("json");

		String jsonMessage = jsonify(messageMap);
		publishRequest.setMessage(jsonMessage);

		PublishResult publishResult = mSnsClient.publish(publishRequest);
		return publishResult;
	}

	private String jsonify(Object message) throws JsonProcessingException {
		ObjectMapper jsonMapper = new ObjectMapper();
		return jsonMapper.writeValueAsString(message);
	}

	private CreatePlatformEndpointResult createPlatformEndpoint(String customData,
			String platformToken, String applicationArn) {
		CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
		platformEndpointRequest.setCustomUserData(customData);
		platformEndpointRequest.setToken(platformToken);
		platformEndpointRequest.setPlatformApplicationArn(applicationArn);
		CreatePlatformEndpointResult platformEndpointResult = mSnsClient
				.createPlatformEndpoint(platformEndpointRequest);
		return platformEndpointResult;
	}

	public static void sendArnBySms(Context context, String targetContact)
	{
		ContactList contacts = new ContactList();
		Contact contact = Contact.get(targetContact, true);
		contacts.add(contact);
		Conversation conv = Conversation.get(context, contacts, true);
		sendArnBySms(context, conv);

	}
	
	/**
	 * May run init, and with it network calls, on the calling thread.
	 */
	public static void sendArnBySms(Context context, Conversation conv) {
		//Guarantee an arn has been nabbed
		if (mEndPointArn == null)
		{
			GCMessenger gc = GCMessenger.getInstance(context);
			String token = gc.getToken();
			PushMessages pm = PushMessages.getInstance(context);
			TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String endpointName = tMgr.getLine1Number();
			pm.init(endpointName, token);
			// Registration failed: there is no address to send
			if (mEndPointArn == null)
				return;
		}
		
		String wrappedArn = mArnHeader + mEndPointArn + mArnFooter;
		TFWorkingMessage workingMsg = TFWorkingMessage.createEmpty( context);
		workingMsg.setConversation(conv);
			
	    // Frames are sent one at a time in array order.
	    String[] messageToSend = CipherUtils.fillFramesWithMessage(wrappedArn);

	    // Send frames
	    int sendIndex = 0;
	    while (sendIndex < messageToSend.length)
	    {
	    	workingMsg.setText(messageToSend[sendIndex]);
			workingMsg.send();			
			sendIndex++;
	    }
		
	}	

	public static String parseArnMessage(Context context, String endpointArn) {
		// The newline lets the footer match exactly when the received text has lost its final one.
		// For example, header + "arn:x" + footer without its last newline becomes "arn:x". Text
		// that already ends in a newline keeps one extra.
		endpointArn =  endpointArn + "\n";
		endpointArn = endpointArn.replace(mArnHeader, "");
		endpointArn = endpointArn.replace(mArnFooter, "");
		return endpointArn;
	}

	public static void extractAndSaveEndPointArn(
			Context context, String sender, String rawMessage) {
		Contact contact = Contact.get(sender, true);
		String arnVal = PushMessages.parseArnMessage(context, rawMessage);
		// With no contact the parsed ARN is discarded.
		if (contact != null) {
			contact.setEndPointArn(context, arnVal);
			// Clears the cache so later lookups see the new ARN.
			Contact.invalidateCache();
		}
		
	}

	
}
