/*
 * A lazily created singleton that writes an order's number, subject, body and amount into one
 * string for the pay call, followed by a few fixed fields.
 */
package com.zenronix.app.utils;

/**
 * Builds the order information handed to the Alipay SDK's pay call: key="value" pairs joined by
 * '&'. The merchant's partner id, seller account, notify url and signature are not known to the
 * app, so they are left out.
 */
public class AlipayUtil {

	private static AlipayUtil instance;

	private AlipayUtil() {
	}

	/**
	 * Synchronized, so two threads cannot each create an instance.
	 */
	public static synchronized AlipayUtil getInstance() {
		if (instance == null) {
			instance = new AlipayUtil();
		}
		return instance;
	}

	/**
	 * @param outTradeNo the charge record's serial number
	 * @param fee the amount in yuan, e.g. "98.00"
	 */
	public String createNewInfo(String outTradeNo, String fee, String subject, String body) {
		StringBuilder sb = new StringBuilder();
		// Example: ("C1", "98.00", "s", "b") gives
		// out_trade_no="C1"&subject="s"&body="b"&total_fee="98.00" and then the fixed fields. The
		// values are inserted as given, without escaping.
		sb.append("out_trade_no=\"").append(outTradeNo).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(fee).append("\"");
		// These fields are the same for every order.
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}

}
