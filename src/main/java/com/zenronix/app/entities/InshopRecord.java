/*
 * Holds one in-shop booking: the shop's name, address and picture, the booking time, the booking
 * state and, once reviewed, the score. Every value is text as the server sends it, and the state
 * is one of the listed words.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 下店预约记录
 */
public class InshopRecord extends BaseBean {

	private static final long serialVersionUID = 8970156120298073455L;

	/**
	 * The booking's serial number, which sets this record apart from the other entries of
	 * InshopRecordHolder's list.
	 */
	private String book_sn;
	private String user_sn;
	private String provider_name;
	private String provider_add;
	private String book_time;
	// BOOKING, DONE, OVER, CANCEL, EVAL
	private String book_state;
	// 评分, 未评价时为空
	private String evaluate;
	/**
	 * The shop picture value as the server gives it; this class neither loads nor checks it.
	 */
	private String pro_pic;

	public String getBook_sn() {
		return book_sn;
	}

	public void setBook_sn(String book_sn) {
		this.book_sn = book_sn;
	}

	public String getUser_sn() {
		return user_sn;
	}

	public void setUser_sn(String user_sn) {
		this.user_sn = user_sn;
	}

	public String getProvider_name() {
		return provider_name;
	}

	public void setProvider_name(String provider_name) {
		this.provider_name = provider_name;
	}

	public String getProvider_add() {
		return provider_add;
	}

	public void setProvider_add(String provider_add) {
		this.provider_add = provider_add;
	}

	public String getBook_time() {
		return book_time;
	}

	public void setBook_time(String book_time) {
		this.book_time = book_time;
	}

	public String getBook_state() {
		return book_state;
	}

	public void setBook_state(String book_state) {
		this.book_state = book_state;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
	}

	public String getPro_pic() {
		return pro_pic;
	}

	public void setPro_pic(String pro_pic) {
		this.pro_pic = pro_pic;
	}

}
