package com.dranobex.android.app.response;

import com.dranobex.android.model.Trap;

import java.util.ArrayList;

/**
 * A class for holding a response containing traps.
 */
public class TrapResponse extends Response
{
    private ArrayList<Trap> traps = new ArrayList<Trap>();

    public void addTrap(Trap trap)
    {
        traps.add(trap);
    }

    /**
     * Returns the backing list, in insertion order. It is empty, never null, when no trap was
     * added.
     */
    public ArrayList<Trap> getTraps()
    {
        return traps;
    }

}
