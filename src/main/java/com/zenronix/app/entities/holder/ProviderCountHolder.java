/*
 * Wraps the nearby providers that an answer carries under the key data.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.Provider;

import java.util.List;

/**
 * @Description: 附近服务商列表
 */
public class ProviderCountHolder extends BaseBean {

	private static final long serialVersionUID = 7369989268060716684L;

	/**
	 * Left null when nothing sets it, so check for null before looping.
	 */
	private List<Provider> data;

	public List<Provider> getData() {
		return data;
	}

	public void setData(List<Provider> data) {
		this.data = data;
	}

}
