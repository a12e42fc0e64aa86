/*
 * Shows a dialog listing MMS APN entries parsed from the apns-conf.xml asset, and saves the tapped
 * entry into persistent preferences. showAlert stores the activity, list, progress bar and dialog
 * in static fields that the background task, its callbacks and loadAPNListings all read, so
 * showAlert must run first. Toggling the carrier checkbox starts a LoadAPNListTask, which parses
 * every apn element off the UI thread. It optionally keeps only entries whose carrier contains a
 * word of the network operator name. A CustomAdapter then binds the results to the list.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.APNSetting;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.TransactionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class APNListingUI
{
	private static String DEBUG_TAG = APNListingUI.class.getName();
	private static Activity mParentActivity;
	private static ListView mListView;
	private static ProgressBar mProgressBar;
	private static CheckBox mSortOnCarrier;
	private static AlertDialog mDlg;
	/**
	 * Set by showAlert, though the item-click handler fetches its own instance instead of using
	 * this field.
	 */
	private static PersistentSharedPreferences mSharedPrefs;
	
	/**
	 * Each toggle starts a new load whose filter flag is the new checked state.
	 */
	private static CompoundButton.OnCheckedChangeListener mSortOnCarrierCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Build and kick off new async task
			new LoadAPNListTask().execute(isChecked);
		}
	};
	
	// Button to indicate positive button clicked
	private static DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() 
	{
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	dialog.dismiss();
        }
    };
	    
    // Button to indicate negative button clicked
	private static DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() 
	{
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	dialog.dismiss();
        }
    };

	/**
	 * Turns an APN port string into an Integer: null or "" gives 0, "8080" gives 8080, and a
	 * non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	public static Integer getSafeInteger(String inval)
	{
		Integer retVal = 0;
		if(inval != null && inval.equals("") == false)
			retVal = Integer.valueOf(inval);
		return retVal;
	}
	
	/**
	 * Must be called before loadAPNListings or any LoadAPNListTask, because both use the static
	 * views assigned here; the result is always true.
	 */
	public static boolean showAlert(Activity parentActivity)
	{
		mSharedPrefs = PersistentSharedPreferences.getInstance(parentActivity.getApplicationContext());
		mParentActivity = parentActivity;
	    View retView = parentActivity.getLayoutInflater().inflate(R.layout.apn_list, null, false);
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
	    mListView = (ListView)retView.findViewById(R.id.apn_list_listview);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	    	@Override
	    	public void onItemClick(AdapterView<?> listView, View arg1, int position,
	    			long arg3) 
	    	{
	    		// The item comes from whichever CustomAdapter the task last installed; a missing
	    		// mmsport is stored as port 0 through getSafeInteger.
	    		APNSetting setting = (APNSetting) listView.getAdapter().getItem(position);
	    		String proxyAddress = setting.mProxyAddress;
	    		String serviceCenter = setting.mServiceCenter;
	    		Integer proxyPort = getSafeInteger(setting.mPort);
	    		
	    		PersistentSharedPreferences prefs  = PersistentSharedPreferences.getInstance(mParentActivity);
	    		prefs.putString("apn_mmsc", serviceCenter);
	    		prefs.putString("apn_proxy_address", proxyAddress);
	    		prefs.putInt("apn_port", proxyPort);
	    		// mDlg is assigned at the end of showAlert, which happens before any row can be
	    		// tapped.
	    		mDlg.dismiss();
	    	}
		});
	    mProgressBar = (ProgressBar)retView.findViewById(R.id.apn_progressbar);
	    mSortOnCarrier = (CheckBox)retView.findViewById(R.id.apn_filter_checkbox);
	    // The listener is attached before setChecked so that the change below is delivered to it.
	    mSortOnCarrier.setOnCheckedChangeListener(mSortOnCarrierCheckedChangeListener);
	    // CompoundButton fires the listener only on an actual state change, so this starts the
	    // first carrier-filtered load only when the layout leaves the box unchecked.
	    mSortOnCarrier.setChecked(true);
	    
	    String strRejectButton =  mParentActivity.getResources().getString(android.R.string.cancel);
		dlgBuilder.setNegativeButton(strRejectButton, mNegativeClickListener);
		dlgBuilder.setView(retView);
		
	    dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
	    dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.available_apns));
	    mDlg = dlgBuilder.show();
	    return true;
	}
	
	/**
	 * Replaces the list's contents with the given listings; needs mParentActivity and mListView
	 * from showAlert.
	 */
	public static boolean loadAPNListings(ArrayList<APNSetting> listings)
	{	
		CustomAdapter adapter = new CustomAdapter(mParentActivity, R.layout.apn_view_item, listings);
		mListView.setAdapter(adapter);
		return true;
	}
	

	/**
	 * The input parameter is the filter flag, progress values are apn element indexes, and the
	 * result is the kept settings.
	 */
	static class LoadAPNListTask extends AsyncTask<Boolean, Integer, ArrayList<APNSetting>>
	{
		/**
		 * Each task owns its own spinner dialog, which is dismissed in onProgressUpdate.
		 */
		ProgressDialog progressDlg;
		
		protected void onPreExecute() 
		{
			// Set initial state
			mListView.setAdapter(null);
			mProgressBar.setProgress(0);
	    	mProgressBar.setVisibility(View.VISIBLE);
	    	
	    	progressDlg = new ProgressDialog(mParentActivity);
	    	progressDlg.setMessage(mParentActivity.getResources().getString(R.string.loading));
	    	progressDlg.show();
	    }
		
		protected void onProgressUpdate(Integer... newValue) 
	    {
	       mProgressBar.setProgress(newValue[0]);
	       mProgressBar.setVisibility(View.VISIBLE);
	       // The spinner closes once the published index exceeds 5, i.e. when the seventh apn
	       // element (index 6) has been processed.
	       if(newValue[0] > 5)
    	   {
    		   progressDlg.dismiss();
    	   }
	    }
	     
	    protected ArrayList<APNSetting> doInBackground(Boolean... isChecked) 
	    {
	    	ArrayList<APNSetting> elements = new ArrayList<APNSetting>();
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	Document doc = null;
	    	TelephonyManager manager = (TelephonyManager)mParentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	String carrierName = manager.getNetworkOperatorName();
	    	// Dropping "&" and splitting on whitespace turns "AT&T Mobility" into the terms "ATT"
	    	// and "Mobility". An empty operator name yields the single term "", which every
	    	// carrier contains, so all MMS entries are kept.
	    	carrierName = carrierName.replace("&", "");
	    	String []searchTerms = carrierName.split("\\s+");
	    	try 
	    	{
	    		DocumentBuilder builder = factory.newDocumentBuilder();
	    		InputStream is = mParentActivity.getAssets().open("apns-conf.xml");
	    		doc = builder.parse(is);
	    		is.close();
	    	} 
	    	catch (ParserConfigurationException e1) 
	    	{
	    		e1.printStackTrace();
	    	} 
	    	catch (IOException e2) 
	    	{
	    		e2.printStackTrace();
	    	} 
	    	catch (SAXException e3) 
	    	{
	    		e3.printStackTrace();
	    	}
	    	
	    	// doc stays null when one of the exceptions above was caught.
	    	NodeList carrierList = doc.getElementsByTagName("apn");
	    	// Progress runs from 0 to count - 1 through publishProgress(i), against a maximum of
	    	// the element count.
	    	mProgressBar.setMax(carrierList.getLength());
	    	
	    	for(int i = 0; i < carrierList.getLength(); i++)
	    	{
	    		Element e = (Element) carrierList.item(i);
	    		APNSetting setting = new APNSetting();
	    		String type = e.getAttribute("type");
	    		setting.mCarrier = e.getAttribute("carrier");
	    		setting.mServiceCenter = e.getAttribute("mmsc");
	    		setting.mProxyAddress = e.getAttribute("mmsproxy");
	    		// getAttribute returns "" for a missing attribute, which getSafeInteger later maps
	    		// to port 0.
	    		setting.mPort = e.getAttribute("mmsport");
	    		// Only entries that TransactionSettings.isValidApnType accepts for "mms" are
	    		// listed, whatever the filter state.
	    		if(TransactionSettings.isValidApnType(type, "mms"))
	    		{	
	    			if(isChecked[0] == true)
	    			{
	    				for(String term : searchTerms)
	    				{
		    				// The match is case-sensitive; the break adds an entry once even when
		    				// several terms match.
		    				if(setting.mCarrier.contains(term))
		    				{
		    					elements.add(setting);
		    					break;
		    				}
	    				}
	    			}
	    			else
	    				elements.add(setting);
	    		}
	    		// Progress is published for every element, including skipped ones, so the bar
	    		// tracks the parse position rather than the match count.
	    		publishProgress(i);
	    	}
	    	
	        return elements; 
	    }

	    /**
	     * Runs on the UI thread after doInBackground; the new adapter replaces the null one set in
	     * onPreExecute.
	     */
	    protected void onPostExecute(ArrayList<APNSetting> elements) 
	    {	
	    	mProgressBar.setVisibility(View.INVISIBLE);
	    	CustomAdapter adapter = new CustomAdapter(mParentActivity, R.layout.apn_view_item, elements);
	    	mListView.setAdapter(adapter);
	    }
	}
	
	/*
	 * Viewholder method implementation allows trivial custom list view
	 */
    public static class ViewHolder 
    {
        public TextView carrier;
        public TextView serviceProvider;
        public TextView proxy;
        public TextView port;
    }
    public static class CustomAdapter extends ArrayAdapter<APNSetting> 
    {
        /**
         * Holds the same list passed to the ArrayAdapter constructor; getView reads rows from it
         * by position.
         */
        private ArrayList<APNSetting> entries;
        private Activity activity;
 
        public CustomAdapter(Activity context,
                      int textViewResourceId,
                      ArrayList<APNSetting> entries) 
        {
            super(context, textViewResourceId, entries);
            this.entries = entries;
            activity = context;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            ViewHolder holder;

            // A new row view is inflated only when no recycled view is offered. Its ViewHolder is
            // stored as the tag, so recycled views skip the findViewById lookups.
            if (v == null ) 
            {
                LayoutInflater vi =
                     (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.apn_view_item, null);
                holder = new ViewHolder();
                holder.carrier = (TextView) v.findViewById(R.id.apn_carrier);
                holder.serviceProvider = (TextView) v.findViewById(R.id.apn_service);
                holder.proxy = (TextView) v.findViewById(R.id.apn_proxy);
                holder.port = (TextView) v.findViewById(R.id.apn_port);
                v.setTag(holder);
            }
            else 
            {
                // re-use
            	holder = (ViewHolder)v.getTag();
            }

            // position indexes entries directly, matching the ArrayAdapter's count for the same
            // list.
            APNSetting setting = entries.get(position);
            if(setting != null)
            {    
            	holder.carrier.setText(setting.mCarrier);
            	holder.serviceProvider.setText(setting.mServiceCenter);
            	holder.proxy.setText(setting.mProxyAddress);
            	// mPort is shown as the raw attribute string, unlike the integer that is saved on
            	// click.
            	holder.port.setText(setting.mPort);
            }
            return v;
        }
    }
}
