/*
 * Plain data holder for one configured service package: a serial number, name, integer price, text
 * content, tips, image reference, evaluation and service counts, a sort order and a nested list of
 * ServiceBaseConfig entries. Each value is only stored and returned through a matching getter and
 * setter, with no checks or conversion. The serialVersionUID stays constant so that serialized
 * instances remain compatible.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

import java.util.List;

/**
 * @ClassName     : ServicePackageConfigVo 
 * @Description   : 绿年卡信息/证
 */

public class ServicePackageConfigVo  extends BaseBean {

	private static final long serialVersionUID = -9019555223708895060L;
    
	
	private String service_package_sn;
    
	private String pkg_name;
    
	/**
	 * The price is a primitive int, so an instance on which setPkg_price was never called reports
	 * 0 rather than null.
	 */
	private int pkg_price;
    
	private String pkg_content;
    
	private String pkg_tips;
    
	private String pkg_img;
    
	/**
	 * The counts and the sort order are kept as strings, so any arithmetic or numeric ordering on
	 * them needs them parsed first.
	 */
	private String eval_times;
    
	private String service_times;
    
	private String sort_order;
	
	
	/**
	 * Null until setServiceBaseList is called; the setter keeps the given list reference, so later
	 * changes to that list show through the getter.
	 */
	private  List<ServiceBaseConfig> serviceBaseList;
    
	
    

	public String getEval_times() {
		return eval_times;
	}

	public void setEval_times(String eval_times) {
		this.eval_times = eval_times;
	}

	public String getPkg_content() {
		return pkg_content;
	}

	public void setPkg_content(String pkg_content) {
		this.pkg_content = pkg_content;
	}

	public String getPkg_img() {
		return pkg_img;
	}

	public void setPkg_img(String pkg_img) {
		this.pkg_img = pkg_img;
	}

	public String getPkg_name() {
		return pkg_name;
	}

	public void setPkg_name(String pkg_name) {
		this.pkg_name = pkg_name;
	}

	public int getPkg_price() {
		return pkg_price;
	}

	public void setPkg_price(int pkg_price) {
		this.pkg_price = pkg_price;
	}

	public String getPkg_tips() {
		return pkg_tips;
	}

	public void setPkg_tips(String pkg_tips) {
		this.pkg_tips = pkg_tips;
	}

	public List<ServiceBaseConfig> getServiceBaseList() {
		return serviceBaseList;
	}

	public void setServiceBaseList(List<ServiceBaseConfig> serviceBaseList) {
		this.serviceBaseList = serviceBaseList;
	}

	public String getService_package_sn() {
		return service_package_sn;
	}

	public void setService_package_sn(String service_package_sn) {
		this.service_package_sn = service_package_sn;
	}

	public String getService_times() {
		return service_times;
	}

	public void setService_times(String service_times) {
		this.service_times = service_times;
	}

	public String getSort_order() {
		return sort_order;
	}

	public void setSort_order(String sort_order) {
		this.sort_order = sort_order;
	}
	
}
