/*
 * An empty subclass of BaseBean whose only member is a fixed serialVersionUID.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 套餐包含的基础服务项(只按个数使用)
 */
public class ServiceBaseConfig extends BaseBean {

	private static final long serialVersionUID = -3413660811844937629L;

}
