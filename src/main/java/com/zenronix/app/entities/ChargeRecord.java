/*
 * Holds one charge or spending record as the server reports it. Every value, the amount included,
 * is kept as text. The field names are the keys that JsonUtil's default-named Gson reads and
 * writes.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 用户充值、消费记录
 */
public class ChargeRecord extends BaseBean {

	/**
	 * Kept fixed so that a serialized record stays readable after fields are added.
	 */
	private static final long serialVersionUID = -616711613383610571L;

	// 交易流水号
	private String charge_sn;
	// 金额(元)
	private String charge_fee;
	// PAYED 已支付, NOPAY 待支付
	private String charge_state;
	/**
	 * The server's time text is kept as is; no parsing or time zone is applied here.
	 */
	private String charge_time;
	// 业务代码: PAY_BOOK, RECHARGE, PAY_SERVICE ...
	private String busi_name;
	// 支付方式: ACCT, ZFB, WY, HAND
	private String pay_type;

	public String getCharge_sn() {
		return charge_sn;
	}

	public void setCharge_sn(String charge_sn) {
		this.charge_sn = charge_sn;
	}

	public String getCharge_fee() {
		return charge_fee;
	}

	public void setCharge_fee(String charge_fee) {
		this.charge_fee = charge_fee;
	}

	public String getCharge_state() {
		return charge_state;
	}

	public void setCharge_state(String charge_state) {
		this.charge_state = charge_state;
	}

	public String getCharge_time() {
		return charge_time;
	}

	public void setCharge_time(String charge_time) {
		this.charge_time = charge_time;
	}

	public String getBusi_name() {
		return busi_name;
	}

	public void setBusi_name(String busi_name) {
		this.busi_name = busi_name;
	}

	public String getPay_type() {
		return pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

}
