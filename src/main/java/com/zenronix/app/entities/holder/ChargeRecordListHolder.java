/*
 * Wraps the charge and spending records that an answer carries under the key data.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.ChargeRecord;

import java.util.List;

/**
 * @Description: 充值、消费记录列表
 */
public class ChargeRecordListHolder extends BaseBean {

	private static final long serialVersionUID = -2923918375740847202L;

	/**
	 * Left null, not empty, when nothing sets it; check for null before looping.
	 */
	private List<ChargeRecord> data;

	public List<ChargeRecord> getData() {
		return data;
	}

	public void setData(List<ChargeRecord> data) {
		this.data = data;
	}

}
