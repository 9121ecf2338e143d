/*
 * Wrapper that carries a list of HomeRecordDetail entries in the field data. The reference is
 * stored and returned as given, and it is null until set.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.HomeRecordDetail;

import java.util.List;

/**
 * @Description: 显示服务详情
 */
public class HomeRecordDetailHolder extends BaseBean {

	private static final long serialVersionUID = 6234086211431107593L;
	
	private List<HomeRecordDetail> data;

	public List<HomeRecordDetail> getData() {
		return data;
	}

	public void setData(List<HomeRecordDetail> data) {
		this.data = data;
	}

	
}
