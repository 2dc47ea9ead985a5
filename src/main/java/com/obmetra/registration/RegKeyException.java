/*
 * Checked exception carrying an error message; only code in this package can create it.
 */
package com.obmetra.registration;

public class RegKeyException extends Exception
{
	RegKeyException(String strError)
	{
		super(strError);
	}

}
