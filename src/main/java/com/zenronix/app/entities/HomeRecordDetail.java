/*
 * Holds one home-visit service taken from a bought package. It keeps the visit's state, its score,
 * the appointment time, and the address and contact it goes to. Every value is plain text. Only
 * PAYED and OVER have fixed meanings in serv_state, and any other value counts as booked.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 上门服务详情(套餐中的一次服务)
 */
public class HomeRecordDetail extends BaseBean {

	private static final long serialVersionUID = -745828403763911655L;

	/**
	 * The serial number of this visit; user_sn is carried beside it exactly as the server sends
	 * it.
	 */
	private String serv_detail_sn;
	private String user_sn;
	private String service_name;
	// PAYED 未预约, OVER 已完成, 其它为已预约
	private String serv_state;
	// 评分, 未评价时为空
	private String eval_score;
	// 预约时间
	private String date;
	// "省 市 区"
	private String city_name;
	/**
	 * The street address, name and phone for the visit, kept apart from city_name, which holds
	 * only the "省 市 区" part.
	 */
	private String user_add;
	private String user_name;
	private String user_tel;

	public String getServ_detail_sn() {
		return serv_detail_sn;
	}

	public void setServ_detail_sn(String serv_detail_sn) {
		this.serv_detail_sn = serv_detail_sn;
	}

	public String getUser_sn() {
		return user_sn;
	}

	public void setUser_sn(String user_sn) {
		this.user_sn = user_sn;
	}

	public String getService_name() {
		return service_name;
	}

	public void setService_name(String service_name) {
		this.service_name = service_name;
	}

	public String getServ_state() {
		return serv_state;
	}

	public void setServ_state(String serv_state) {
		this.serv_state = serv_state;
	}

	public String getEval_score() {
		return eval_score;
	}

	public void setEval_score(String eval_score) {
		this.eval_score = eval_score;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getUser_add() {
		return user_add;
	}

	public void setUser_add(String user_add) {
		this.user_add = user_add;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_tel() {
		return user_tel;
	}

	public void setUser_tel(String user_tel) {
		this.user_tel = user_tel;
	}

}
