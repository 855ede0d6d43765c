/*
 * Boot-time receiver that calls rhome.schedule with the context it receives. An exception thrown
 * while scheduling is caught and logged under the texts tag instead of leaving onReceive.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaltelor.simpletexts.texts.rhome;

public class service extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        try{
            Log.d("texts","schedules started on boot");
            rhome.schedule(context);
        }catch (Exception e){
            Log.d("texts", "onReceive: "+e.getLocalizedMessage());
        }
    }
}
