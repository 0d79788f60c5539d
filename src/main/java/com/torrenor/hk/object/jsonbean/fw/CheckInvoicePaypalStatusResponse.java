/*
 * Carries an invoice's status description plus the PayPal transaction status, reason and reason
 * code, all as strings.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class CheckInvoicePaypalStatusResponse implements Serializable {
	public String invoice_status_desc;
	public String paypal_reason;
	public String paypal_tx_status;
	public String paypal_reason_code;
}
