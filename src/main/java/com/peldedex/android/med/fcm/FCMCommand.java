/*
 * Base for handlers that each run for one push-message action, with optional extra data.
 */
package com.peldedex.android.med.fcm;

import android.content.Context;

public abstract class FCMCommand {

    abstract public void execute(Context context, String action, String extraData);

}
