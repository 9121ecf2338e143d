/*
 * Result carrier made of a message and a success flag. Both fields are protected, so subclasses
 * can read and set them directly.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;

public class SMSResult extends BaseBean {

	private static final long serialVersionUID = 4667513186543641670L;
	
	protected String resultMsg;
	/**
	 * Primitive boolean, so it reads false until setResultState(true) is called.
	 */
	protected boolean resultState;
	
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	public boolean getResultState() {
		return resultState;
	}
	public void setResultState(boolean resultState) {
		this.resultState = resultState;
	}

}
