/*
 * Holds one service package as shown in the home list and kept in the cart: its serial number,
 * name, price, picture, content and tips, two counts and a sort key, all as text. JsonUtil's note
 * says the cart map uses this object as its key, so the whole object is written out as the key.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 服务套餐(首页列表与购物车中的套餐)
 */
public class ServicePackageConfig extends BaseBean {

	private static final long serialVersionUID = -1527496092303219290L;

	/**
	 * Identifies the package to the server.
	 */
	private String service_package_sn;
	private String pkg_name;
	// 价格(元), 整数文本, 购物车按整数解析
	private String pkg_price;
	private String pkg_img;
	private String pkg_content;
	private String pkg_tips;
	private String eval_times;
	private String service_times;
	// 排序, 按文本比较
	private String sort_order;

	public String getService_package_sn() {
		return service_package_sn;
	}

	public void setService_package_sn(String service_package_sn) {
		this.service_package_sn = service_package_sn;
	}

	public String getPkg_name() {
		return pkg_name;
	}

	public void setPkg_name(String pkg_name) {
		this.pkg_name = pkg_name;
	}

	/**
	 * The cart parses this as an integer, so a value such as "98.5" does not fit the rule noted on
	 * the field.
	 */
	public String getPkg_price() {
		return pkg_price;
	}

	public void setPkg_price(String pkg_price) {
		this.pkg_price = pkg_price;
	}

	public String getPkg_img() {
		return pkg_img;
	}

	public void setPkg_img(String pkg_img) {
		this.pkg_img = pkg_img;
	}

	public String getPkg_content() {
		return pkg_content;
	}

	public void setPkg_content(String pkg_content) {
		this.pkg_content = pkg_content;
	}

	public String getPkg_tips() {
		return pkg_tips;
	}

	public void setPkg_tips(String pkg_tips) {
		this.pkg_tips = pkg_tips;
	}

	public String getEval_times() {
		return eval_times;
	}

	public void setEval_times(String eval_times) {
		this.eval_times = eval_times;
	}

	public String getService_times() {
		return service_times;
	}

	public void setService_times(String service_times) {
		this.service_times = service_times;
	}

	/**
	 * Text order differs from number order: "10" sorts before "9", because '1' comes before '9'.
	 */
	public String getSort_order() {
		return sort_order;
	}

	public void setSort_order(String sort_order) {
		this.sort_order = sort_order;
	}

}
