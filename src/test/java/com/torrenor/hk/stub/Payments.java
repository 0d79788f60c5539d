package com.torrenor.hk.stub;

import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionItemRecord;
import com.torrenor.hk.object.jsonbean.fw.InvoiceItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Test code only: PayPal reporting a payment as paid. Nothing outside the tests sets a PayPal payment or a
 * Beauty Box subscription paid: the servers' stand-in leaves every payment unpaid.
 */
public class Payments {
	/**
	 * PayPal reports the payment as paid. ref: an invoice number, a subscription reference (shown on the PayPal page)
	 * or the PayPal token (the "token" of the PayPal page's URL).
	 */
	public static void markPaid(StubServer s, String ref) {
		synchronized (s) {
			StubServer.Order o = s.orders.containsKey(ref) ? s.orders.get(ref) : s.payments.get(ref);
			if (o == null)
				throw new IllegalArgumentException("no payment " + ref);
			if (o.paid)
				return;
			o.paid = true;
			StubServer.Member m = o.m;
			if (o.plan != null) {
				BeautyBoxSubscriptionInfo bb = m.subscription;
				bb.subscription_status = "A";
				bb.subscribe_mode = o.plan;
				bb.subscription_month++;
				bb.paypal_auth_status = "Authorized";
				bb.next_tx_date = StubServer.date(Calendar.MONTH, 1);
				bb.reminder_msg_active_or_suspended = "Your next payment of HK$" + o.total + " is on " + bb.next_tx_date.substring(0, 10) + ".";
				BeautyBoxSubscriptionItemRecord r = new BeautyBoxSubscriptionItemRecord();
				r.item_name = new SimpleDateFormat("MMMM", Locale.US).format(new Date()) + " Box";
				r.sort_order = bb.history.size() + 1;
				r.status = "Preparing";
				bb.history.add(r);
				s.activity(m, "Beauty Box", "Subscribed to the Beauty Box (" + o.plan + ")", "", null);
				return;
			}
			s.setStatus(o, StubServer.PAID);
			if (o.nGained > 0)
				s.gain(m, o.nGained, "SHOP_GAIN", o.ref, null);
			for (InvoiceItem it : o.inv.itemList)
				s.packing(it.product_id, it.packing_id).qty_sales_cumulative += it.qty;
			s.activity(m, "Purchase", "Order " + o.ref + " paid", o.nGained > 0 ? "N$" + o.nGained : "", null);
		}
	}

	/** PayPal reports paid the Beauty Box subscription that this seed member's payment waits for. */
	public static void payWaitingSubscription(StubServer s, String loginId) {
		synchronized (s) {
			for (StubServer.Order o : s.orders.values())
				if (o.plan != null && !o.paid && o.m.loginId.equals(loginId)) {
					markPaid(s, o.ref);
					return;
				}
		}
		throw new IllegalArgumentException("no waiting subscription of " + loginId);
	}
}
