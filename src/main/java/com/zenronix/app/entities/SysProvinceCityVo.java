/*
 * Tree node for region data: each instance holds a serial and a name plus a child list of the same
 * type, so provinces, cities and districts nest through childList.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

import java.util.List;

/**
 * @Description: 省，市-区
 *
 */
public class SysProvinceCityVo extends BaseBean{

	private static final long serialVersionUID = -9032689068227064214L;

	//省的自增标示
	private String provice_city_sn;
	//省，市，区名字
	private String name;
	//存取当前市的所有区列表
	private List<SysProvinceCityVo> childList;
	
	
	public String getProvice_city_sn() {
		return provice_city_sn;
	}
	public void setProvice_city_sn(String provice_city_sn) {
		this.provice_city_sn = provice_city_sn;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<SysProvinceCityVo> getChildList() {
		return childList;
	}
	public void setChildList(List<SysProvinceCityVo> childList) {
		this.childList = childList;
	}
	/**
	 * Returns only the name, so any display that calls toString shows the region name; it returns
	 * null when no name has been set.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
}
