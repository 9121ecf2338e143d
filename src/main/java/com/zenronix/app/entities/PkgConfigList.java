/*
 * Wraps the service package list that an answer carries under the key list.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

import java.util.List;

/**
 * @Description: 服务套餐列表
 */
public class PkgConfigList extends BaseBean {

	private static final long serialVersionUID = -2304867680133041491L;

	/**
	 * Left null, not empty, when nothing sets it.
	 */
	private List<ServicePackageConfig> list;

	public List<ServicePackageConfig> getList() {
		return list;
	}

	public void setList(List<ServicePackageConfig> list) {
		this.list = list;
	}

}
