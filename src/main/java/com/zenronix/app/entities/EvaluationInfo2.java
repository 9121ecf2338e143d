/*
 * Holds one user review of a service package: its text, when it was written, its author and its
 * score, all as text.
 */
package com.zenronix.app.entities;

import com.zenronix.app.base.BaseBean;

/**
 * @Description: 套餐的用户评价
 */
public class EvaluationInfo2 extends BaseBean {

	private static final long serialVersionUID = -1669790020163251599L;

	private String content;
	private String datetime;
	private String userName;
	/**
	 * The score is text, so a reader that needs a number must parse it first.
	 */
	private String score;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

}
