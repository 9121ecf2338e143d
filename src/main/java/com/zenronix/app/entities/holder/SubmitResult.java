/*
 * Carries the server's yes-or-no answer to a submit.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 提交结果
 */
public class SubmitResult extends BaseBean {

	private static final long serialVersionUID = -1652839513484386951L;

	/**
	 * A missing flag reads as false, the default of a boolean field.
	 */
	private boolean flag;

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

}
