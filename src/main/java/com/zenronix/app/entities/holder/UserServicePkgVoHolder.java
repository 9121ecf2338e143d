/*
 * Wraps the user's service packages that an answer carries under the key data.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.UserServicePkgVo;

import java.util.List;

/**
 * @Description: 用户服务包列表
 */
public class UserServicePkgVoHolder extends BaseBean {

	private static final long serialVersionUID = -9180244659166555168L;

	/**
	 * Left null, not empty, when nothing sets it; check for null before looping.
	 */
	private List<UserServicePkgVo> data;

	public List<UserServicePkgVo> getData() {
		return data;
	}

	public void setData(List<UserServicePkgVo> data) {
		this.data = data;
	}

}
