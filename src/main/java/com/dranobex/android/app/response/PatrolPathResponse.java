package com.dranobex.android.app.response;

import com.dranobex.android.model.PatrolPath;

import java.util.ArrayList;

public class PatrolPathResponse extends Response
{

	private ArrayList<PatrolPath> paths = new ArrayList<PatrolPath>();

	public void addPath(PatrolPath path)
	{
		paths.add(path);
	}

	/**
	 * Returns the backing list, with entries in the order addPath received them.
	 */
	public ArrayList<PatrolPath> getPaths()
	{
		return paths;
	}

}
