package com.dranobex.android;

/**
 * Features of this build.
 */
public class BuildFeatures
{
	public static final String VERSIONNAME = "2.1";
}
