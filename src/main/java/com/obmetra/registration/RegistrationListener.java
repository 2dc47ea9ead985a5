/*
 * Callback for payments and entered keys; the activity treats a false notifyPayment reply as a
 * failed payment.
 */
package com.obmetra.registration;

import java.io.Serializable;

public interface RegistrationListener extends Serializable
{
	boolean notifyPayment(String strItem,String strTx);
	RegKey.KEY_RESULT notifyKey(String strKey);
}
