/*
 * Pairs a message and a success flag with a UserAccount held in data. All three fields are
 * protected, so subclasses can read and set them directly.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.UserAccount;

public class ValidateResult extends BaseBean {

	private static final long serialVersionUID = 5567652295408583233L;
	
	protected String resultMsg;
	/**
	 * Defaults to false. Nothing ties it to data, which stays null until setData is called,
	 * whatever the flag says.
	 */
	protected boolean resultState;
	
	protected UserAccount data;
	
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
	public UserAccount getData() {
		return data;
	}
	public void setData(UserAccount data) {
		this.data = data;
	}
}
