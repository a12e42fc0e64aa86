/*
 * Fills the right-hand sliding menu with a list of labelled options above a rectangle ad. Each tap
 * opens a settings screen, shows a dialog or restarts the main screen. Labels come from
 * main_menu_array. The adapter picks each row's icon by matching the label text, while the click
 * handler acts on the row's position, so the array order must match switch cases 0 to 6. A theme
 * choice is stored as global_theme, which MainActivity reads in onCreate.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

public class MainMenuListFragment extends SherlockListFragment  implements AdListener
{

	/**
	 * Saved in onCreateView and used by the adapter. The adapter is set in onActivityCreated,
	 * which runs after onCreateView, so it is never null when getView runs.
	 */
	LayoutInflater mInflater;
	
	String[] mMenuItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mInflater = inflater;

		View v = inflater.inflate(R.layout.main_menu_options_list, null);
		

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.adLargeLayout);
		// IAB_MRECT is the 300x250 medium rectangle size; the ad is added to adLargeLayout and
		// loading starts at once.
		AdView adLargeView = new AdView(getActivity(), AdSize.IAB_MRECT, "YOUR_AD_UNIT_ID");
		layout.addView(adLargeView);
		adLargeView.loadAd(new AdRequest());

		
		return v;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		mMenuItems = getResources().getStringArray(R.array.main_menu_array);
    	
    	// mMenuItems must be loaded before the adapter, because getView indexes it. The layout id
    	// here only satisfies the ArrayAdapter constructor, since getView inflates its own row
    	// layout.
    	ArrayAdapter<String> menuAdapter = new MainMenuListAdapter(getActivity(), R.layout.main_menu_options_list, mMenuItems);
    	setListAdapter(menuAdapter);
    	
    	
		setHasOptionsMenu(true);

    	
	}
	
	class MainMenuListAdapter extends ArrayAdapter<String> 
	{
		   public MainMenuListAdapter(Context context, int textViewResourceId, String[] objects) 
		   {
		      super(context, textViewResourceId, objects);
		   }
		   
		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) 
		   {
			   	// Each call inflates a new row rather than reusing convertView.
			   	View row = mInflater.inflate(R.layout.main_menu_options_list_item, parent, false);
			   	
			   	TextView largeTextItem = (TextView)row.findViewById(R.id.main_menu_large_text);

			   	largeTextItem.setText(mMenuItems[position]);
			   	ImageView icon = (ImageView)row.findViewById(R.id.main_menu_icon);

			   	
			   	// Icons follow the label text, not the position. A label that matches none of
			   	// these strings keeps whatever image the row layout has.
			   	if (mMenuItems[position].equals(getResources().getString(R.string.home)))
			    	icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home));
			   	

			   	if (mMenuItems[position].equals(getResources().getString(R.string.settings)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_preferences));
			   	
			   	if (mMenuItems[position].equals(getResources().getString(R.string.pref_mms_settings_title)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_gallery));
			   	
			   	if (mMenuItems[position].equals(getResources().getString(R.string.main_menu_themes)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_more));

			   	if (mMenuItems[position].equals(getResources().getString(R.string.bubble_settings)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_start_conversation));

			   	if (mMenuItems[position].equals(getResources().getString(R.string.backup_messages)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_backup));

			   	if (mMenuItems[position].equals(getResources().getString(R.string.restore_messages)))
			   		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_restore));


			   	
			   	
			   	return row;
		   }
	}
	
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) 
	{

		// Positions map to actions: 0 main screen, 1 preferences, 2 MMS APN, 3 theme picker, 4
		// bubble preferences, 5 backup, 6 restore. Any other position does nothing.
		switch (position)
		{
		case 0:
			// When the conversation list is not active, MainActivity restarts with NEW_TASK and
			// CLEAR_TASK, which wipes the back stack. When it is already active, the tap does
			// nothing.
			if (!ConversationsListingFragment.isActive)
			{
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().finish();
			}

			break;
		case 1:
			// Declared in case 1 but in scope for the whole switch block, so cases 2 and 4 assign
			// to it; moving this declaration breaks them.
			Intent intent = new Intent(getActivity(), EditPreferencesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    	
	    	break;
		case 2:
			intent = new Intent(getActivity(), MmsApnDialogPreferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    	
	    	break;
		case 3:

			ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.style_type_array, android.R.layout.select_dialog_singlechoice);  
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
			builder.setTitle(getActivity().getResources().getString(R.string.select_available_theme));  
		  
			int storedValue = PersistentSharedPreferences.getInstance(getActivity()).getInt("global_theme");
			    
			// Preselects the stored value: for example, 2 checks the third row, and -1 checks no
			// row.
			builder.setSingleChoiceItems(arrayAdapter, storedValue, new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int item) {  
				// Stores the chosen row position, then restarts the hosting activity with its own
				// intent so that onCreate applies the new theme before inflating views. For
				// example, choosing row 1 makes MainActivity use the dark theme.
				PersistentSharedPreferences.getInstance(getActivity()).putInt("global_theme", item);
				dialog.dismiss();  
				
				Toast.makeText(getActivity(), "New Theme Selected", 1000).show();
				Intent intent = getActivity().getIntent();
				getActivity().finish();
				startActivity(intent);
				
				}  
			});      
		  
			builder.show();
				
	    	break;
		case 4:
			intent = new Intent(getActivity(), BubblePreferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		
			break;
		case 5:
			BackupMessagesUI.showAlert(getActivity());
			break;
		case 6:
			RestoreMessagesUI.showAlert(getActivity());
			break;
			
		}

		return;
	}
	

	private void switchFragment(SherlockFragment fragment) 
	{
		if (getActivity() == null)
			return;
		
	}


	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) 
	{
	}

	@Override
	public void onLeaveApplication(Ad arg0) 
	{
	}

	@Override
	public void onPresentScreen(Ad arg0) 
	{
	}

	@Override
	public void onReceiveAd(Ad inter) 
	{
	    // Shows the interstitial as soon as it finishes loading; any other ad that reports to this
	    // listener is ignored.
	    if (inter == mInterstitialAd) 
	        mInterstitialAd.show();	
	}

	InterstitialAd mInterstitialAd;

}
