/*
 * Wraps the package reviews that an answer carries under the key data.
 */
package com.zenronix.app.entities.holder;

import com.zenronix.app.base.BaseBean;
import com.zenronix.app.entities.EvaluationInfo2;

import java.util.List;

/**
 * @Description: 套餐评价列表
 */
public class EvaluationInfo2Holder extends BaseBean {

	private static final long serialVersionUID = -5482393942598521690L;

	/**
	 * Left null, not empty, when nothing sets it; check for null before looping.
	 */
	private List<EvaluationInfo2> data;

	public List<EvaluationInfo2> getData() {
		return data;
	}

	public void setData(List<EvaluationInfo2> data) {
		this.data = data;
	}

}
