/*
 * Device-admin receiver that adds no behavior beyond DeviceAdminReceiver's defaults.
 */
package com.PrireRel.SafestSms.Security;

import android.app.admin.DeviceAdminReceiver;

public class SecurityPolicyReceiver extends DeviceAdminReceiver
{
}
