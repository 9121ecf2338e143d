/*
 * Holds the logged-in user's serial number, user name and balance. The account tests store this
 * shape in the preferences as JSON.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 用户账户
 */
public class UserAccount extends BaseBean {

	/**
	 * Kept fixed so that a serialized account stays readable after fields are added.
	 */
	private static final long serialVersionUID = -4976204552031315706L;

	// 用户编号
	private String user_sn;
	// 用户名(手机号)
	private String user_name;
	// 账户余额(元)
	private double account_remain;

	public String getUser_sn() {
		return user_sn;
	}

	public void setUser_sn(String user_sn) {
		this.user_sn = user_sn;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	/**
	 * Unlike the other amounts in these entities, the balance is a double, so saved JSON holds it
	 * as a number such as 500.0.
	 */
	public double getAccount_remain() {
		return account_remain;
	}

	public void setAccount_remain(double account_remain) {
		this.account_remain = account_remain;
	}

}
