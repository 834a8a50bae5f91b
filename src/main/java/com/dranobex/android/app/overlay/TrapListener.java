/*
 * Callback that receives the traps hit by a tap on the map.
 */
package com.dranobex.android.app.overlay;

import com.dranobex.android.model.Trap;

import java.util.List;

public interface TrapListener
{
		public void onTap(List<Trap> traps);
}
