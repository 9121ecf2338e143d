/*
 * Holds one row of the server's system settings: a serial number, a name and value pair, a type, a
 * state and remarks, all as text.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 系统参数配置(版本、充值卡、广告图)
 */
public class SysConfig extends BaseBean {

	private static final long serialVersionUID = 3079709021156596306L;

	private String config_sn;
	private String config_name;
	/**
	 * Raw text; this class neither parses nor checks it.
	 */
	private String config_value;
	private String config_type;
	private String config_state;
	private String remarks;

	public String getConfig_sn() {
		return config_sn;
	}

	public void setConfig_sn(String config_sn) {
		this.config_sn = config_sn;
	}

	public String getConfig_name() {
		return config_name;
	}

	public void setConfig_name(String config_name) {
		this.config_name = config_name;
	}

	public String getConfig_value() {
		return config_value;
	}

	public void setConfig_value(String config_value) {
		this.config_value = config_value;
	}

	public String getConfig_type() {
		return config_type;
	}

	public void setConfig_type(String config_type) {
		this.config_type = config_type;
	}

	public String getConfig_state() {
		return config_state;
	}

	public void setConfig_state(String config_state) {
		this.config_state = config_state;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

}
