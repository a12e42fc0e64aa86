/*
 * Activity that only runs the default creation step and sets no content.
 */
package com.PrireRel.SafestSms.sbTelephony;

import android.app.Activity;
import android.os.Bundle;

public class _tfTelephonyActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
