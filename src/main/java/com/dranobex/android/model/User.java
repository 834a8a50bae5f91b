/*
 * Pairs a user name with a password. The empty constructor leaves both null until the setters fill
 * them.
 */
package com.dranobex.android.model;

/**
 * A user's credentials.
 */
public class User
{
	private String userName;
	private String password;

	public User()
	{
	}

	public User(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
