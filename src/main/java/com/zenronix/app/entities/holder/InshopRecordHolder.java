/*
 * Wraps the in-shop bookings that an answer carries under the key data.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.InshopRecord;

import java.util.List;

/**
 * @Description: 下店预约记录列表
 */
public class InshopRecordHolder extends BaseBean {

	private static final long serialVersionUID = -786219824515414805L;

	/**
	 * Left null when nothing sets it, so check for null before looping.
	 */
	private List<InshopRecord> data;

	public List<InshopRecord> getData() {
		return data;
	}

	public void setData(List<InshopRecord> data) {
		this.data = data;
	}

}
