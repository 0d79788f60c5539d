/*
 * Reports an invoice reference number and status together with the PayPal transaction status,
 * reason and reason code, all as strings.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class PaypalUpdateToInvoiceResponse implements Serializable {
	public String paypal_reason;
	public String invoice_reference_number;
	public String invoice_status;
	public String paypal_tx_status;
	public String paypal_reason_code;
}
