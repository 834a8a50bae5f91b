package com.dranobex.android.app.response;

import com.dranobex.android.util.DranobexError;

public class ErrorResponse extends Response
{
	private DranobexError error;
	
	/**
	 * @return the error
	 */
	public DranobexError getError()
	{
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(DranobexError error)
	{
		this.error = error;
	}

	/**
	 * Constructor for error object
	 * 
	 * @param _error
	 *            {@link DranobexError} error type
	 */
	public ErrorResponse(DranobexError _error)
	{
		this.error = _error;
	}

	/**
	 * The no-argument form leaves error null, so getError returns null until setError is called.
	 */
	public ErrorResponse()
	{
		
	}
}
