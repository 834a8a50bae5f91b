package com.dranobex.android.app.response;

import com.dranobex.android.model.PatrolPath;

import java.util.ArrayList;

public class PatrolPathResponse extends Response
{

	private ArrayList<PatrolPath> paths = new ArrayList<PatrolPath>();

	public void addPoint(PatrolPath trap)
	{
		paths.add(trap);
	}

	/**
	 * Returns the backing list, with entries in the order addPoint received them.
	 */
	public ArrayList<PatrolPath> getPoints()
	{
		return paths;
	}

}
