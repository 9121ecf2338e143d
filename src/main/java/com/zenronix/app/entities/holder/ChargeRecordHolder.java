/*
 * Wrapper around a single ChargeRecord, stored as charge_record and exposed through a plain getter
 * and setter.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.ChargeRecord;

public class ChargeRecordHolder extends BaseBean {
	
	private static final long serialVersionUID = 8716931185046596408L;
	//用户充值记录
	private ChargeRecord charge_record;

	/**
	 * Static accessor that returns the serialization version constant and reads no instance state.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public ChargeRecord getCharge_record() {
		return charge_record;
	}

	public void setCharge_record(ChargeRecord charge_record) {
		this.charge_record = charge_record;
	}
	
	
}
