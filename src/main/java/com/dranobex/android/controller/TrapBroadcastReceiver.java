/*
 * Turns broadcasts about traps and movement into calls on a TrapNotificationListener, choosing the
 * call by the integer "notificationtype" extra.
 */
package com.dranobex.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranobex.android.app.Log;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.model.Trap;

import java.util.ArrayList;

public class TrapBroadcastReceiver extends BroadcastReceiver {

	private final static String LOGNAME = "TrapBroadcastReceiver";
	
	private TrapNotificationListener listener;
	
	public TrapBroadcastReceiver(TrapNotificationListener _listener){
		this.listener = _listener;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A missing type reads as -1 and ends up in the default branch, which only logs it.
		int type = intent.getIntExtra("notificationtype", -1);
		
		switch(type){
		case 1:
			ArrayList<Integer> trapIds = intent.getIntegerArrayListExtra("traps");
			ArrayList<Trap> traps = new ArrayList<Trap>();
			// Ids of -1, ids TrapManager cannot resolve, and lookups that throw UserLoginException
			// are all skipped. The listener therefore gets only the traps that were found,
			// possibly an empty list.
			for(int id : trapIds){
				if(id != -1){
					try {
						Trap trap = TrapManager.getInstance().getTrap(id);
						if (trap != null) {
							traps.add(trap);
						}
					} catch(UserLoginException ex){
						Log.e(LOGNAME, "User not logged in or sessionmanager not initialized");
					}
				}
			}

			if(listener != null){
				listener.onActiveTrapUpdate(traps);
			}
			
		break;
		case 2:
			// If an extra is missing, speed and direction default to 0, the arc defaults to 360
			// and the radius defaults to 0.
			float speed = intent.getFloatExtra("speed", 0);
			int direction = intent.getIntExtra("direction", 0);
			listener.updateSpeedAndDirection(speed, direction);
			break;
		case 3:
			int arc = intent.getIntExtra("arc", 360);
			float radius = intent.getFloatExtra("radius", 0);
			listener.updateDynamicArcAndRadius(arc, radius);
			break;
		default:
			Log.e(LOGNAME, "Unknown Intent broadcast to trap receiver:" + type);
		break;
		}
	}
}
