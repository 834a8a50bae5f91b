package com.dranobex.android.controller;

import com.dranobex.android.model.Trap;

import java.util.ArrayList;

/**
 * Receives the currently active traps, the user's speed and bearing, and an arc and radius.
 */
public interface TrapNotificationListener
{
    public void onActiveTrapUpdate(ArrayList<Trap> traps);
    public void updateSpeedAndDirection(float speed, int bearing);
    public void updateDynamicArcAndRadius(int arc, float radius);
}
