/*
 * Wrapper for the top level of the region tree. providerList holds SysProvinceCityVo nodes, and
 * each node can carry its own children, so one holder can carry the whole nested structure.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.SysProvinceCityVo;

import java.util.List;

/** 
 * @Description   : 省，市-区
 *
 */
public class SysProvinceCityVoHolder extends BaseBean {

	private static final long serialVersionUID = -7098611752049910993L;
	
	private List<SysProvinceCityVo> providerList;

	public List<SysProvinceCityVo> getProviderList() {
		return providerList;
	}

	public void setProviderList(List<SysProvinceCityVo> providerList) {
		this.providerList = providerList;
	}


}
