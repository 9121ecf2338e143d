/*
 * Data holder for a package owned by a user. It ties a user serial and a charge serial to a
 * package serial, and carries the fee, state, creation time, image, name, tips and a list of
 * HomeRecordDetail entries. Values are only read and written through plain getters and setters,
 * and no method checks or converts them.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

import java.util.List;

/**
 * @ClassName     : UserServicePkgVo 
 * @Description   : 用户服务包
 */

public class UserServicePkgVo  extends BaseBean {

	private static final long serialVersionUID = 8016387408497834279L;
    
	private String pkg_detail_sn;
    
	/**
	 * Unlike in ServicePackageConfigVo, where service_package_sn is a String, this one is an int,
	 * so matching the two needs a conversion; an unset value reads as 0.
	 */
	private int service_package_sn;
    
	private String user_sn;
    
	private String charge_sn;
    
	/**
	 * Primitive int, so it reads 0 until setPkg_fee is called.
	 */
	private int pkg_fee;
    
	private String pkg_state;
    
	/**
	 * The creation time is kept as an unparsed string in whatever format it was given.
	 */
	private String create_time;
    
	private String pkg_img;
    
	private String service_package_name;
    
	private String pkg_tips;
    
	/**
	 * Null until the setter runs; the setter stores the given list reference itself, not a copy.
	 */
	private List<HomeRecordDetail> userHomeRecordDetailVoList;

	public String getCharge_sn() {
		return charge_sn;
	}

	public void setCharge_sn(String charge_sn) {
		this.charge_sn = charge_sn;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getPkg_detail_sn() {
		return pkg_detail_sn;
	}

	public void setPkg_detail_sn(String pkg_detail_sn) {
		this.pkg_detail_sn = pkg_detail_sn;
	}

	public int getPkg_fee() {
		return pkg_fee;
	}

	public void setPkg_fee(int pkg_fee) {
		this.pkg_fee = pkg_fee;
	}

	public String getPkg_img() {
		return pkg_img;
	}

	public void setPkg_img(String pkg_img) {
		this.pkg_img = pkg_img;
	}

	public String getPkg_state() {
		return pkg_state;
	}

	public void setPkg_state(String pkg_state) {
		this.pkg_state = pkg_state;
	}

	public String getPkg_tips() {
		return pkg_tips;
	}

	public void setPkg_tips(String pkg_tips) {
		this.pkg_tips = pkg_tips;
	}

	public String getService_package_name() {
		return service_package_name;
	}

	public void setService_package_name(String service_package_name) {
		this.service_package_name = service_package_name;
	}

	public int getService_package_sn() {
		return service_package_sn;
	}

	public void setService_package_sn(int service_package_sn) {
		this.service_package_sn = service_package_sn;
	}

	public List<HomeRecordDetail> getUserHomeRecordDetailVoList() {
		return userHomeRecordDetailVoList;
	}

	public void setUserHomeRecordDetailVoList(
			List<HomeRecordDetail> userHomeRecordDetailVoList) {
		this.userHomeRecordDetailVoList = userHomeRecordDetailVoList;
	}

	public String getUser_sn() {
		return user_sn;
	}

	public void setUser_sn(String user_sn) {
		this.user_sn = user_sn;
	}
	
}
