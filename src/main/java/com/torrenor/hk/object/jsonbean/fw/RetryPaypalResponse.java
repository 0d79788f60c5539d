/*
 * Carries an Invoice, a PayPal URL, a warning message, and flags for whether payment can proceed
 * and whether the invoice changed.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class RetryPaypalResponse implements Serializable {
	public String warning_msg;
	public Invoice invoice;
	public String paypal_url;
	public boolean can_proceed_paypal;
	public boolean is_invoice_updated;
}
