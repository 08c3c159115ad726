/*
 * Updates home-screen widgets after an outgoing call ends. The first broadcast of any kind
 * registers one call-state listener for the process. An outgoing-call broadcast sets a shared
 * flag. The listener refreshes every widget when the call state returns to idle while that flag is
 * set, then clears it.
 */
package com.norvevel.android.balancerobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Static so that only one listener is registered across receiver instances; it keeps the
     * context from the first broadcast.
     */
    static MyPhoneListener phoneListener = null;
    /**
     * Set by the outgoing-call broadcast and cleared only after the widgets have been refreshed.
     */
    static boolean newOutGoing = false;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (phoneListener == null) {
            phoneListener = new MyPhoneListener(context);
            TelephonyManager telephonyManager =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            newOutGoing = true;
        }
    }

    class MyPhoneListener extends PhoneStateListener {
        Context context;
        int prevState = 0;
        boolean first = true;
        
    public MyPhoneListener(Context a_context) {
        context = a_context;
    }
            
    @Override
    public void onCallStateChanged(int state, String incomingNumber){
        // The first callback and any repeat of the previous state only record the state, so only
        // real transitions are acted on.
        if ((first)||(state==prevState)) {
            first = false;
            prevState = state;
            return;
        }
        // Example: OFFHOOK to IDLE after an outgoing call refreshes all widgets. An incoming call
        // that ends leaves the flag false, so nothing happens.
        if(state == TelephonyManager.CALL_STATE_IDLE) {
            if (newOutGoing) {
                for (Widget widget : WidgetProvider.getAllWidgets(context)) {
                    widget.updateAfterCall();
                }
                newOutGoing = false;
            }
        }
        prevState = state;
    }
    }

}
