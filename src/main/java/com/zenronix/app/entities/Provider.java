/*
 * Holds one service provider, a shop: its name, address and picture, how often it served and was
 * reviewed, and its average score, all as text.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 服务商(店铺)
 */
public class Provider extends BaseBean {

	private static final long serialVersionUID = 8940250262094750234L;

	// 服务商编号
	private String user_sn;
	private String pro_real_name;
	private String pro_add;
	private String pro_pic;
	/**
	 * Both counts are text, so parse them before any arithmetic or numeric sort.
	 */
	private String service_times;
	private String eval_times;
	// 平均评分, 无评分时为空
	private String average_score;

	public String getUser_sn() {
		return user_sn;
	}

	public void setUser_sn(String user_sn) {
		this.user_sn = user_sn;
	}

	public String getPro_real_name() {
		return pro_real_name;
	}

	public void setPro_real_name(String pro_real_name) {
		this.pro_real_name = pro_real_name;
	}

	public String getPro_add() {
		return pro_add;
	}

	public void setPro_add(String pro_add) {
		this.pro_add = pro_add;
	}

	public String getPro_pic() {
		return pro_pic;
	}

	public void setPro_pic(String pro_pic) {
		this.pro_pic = pro_pic;
	}

	public String getService_times() {
		return service_times;
	}

	public void setService_times(String service_times) {
		this.service_times = service_times;
	}

	public String getEval_times() {
		return eval_times;
	}

	public void setEval_times(String eval_times) {
		this.eval_times = eval_times;
	}

	public String getAverage_score() {
		return average_score;
	}

	public void setAverage_score(String average_score) {
		this.average_score = average_score;
	}

}
