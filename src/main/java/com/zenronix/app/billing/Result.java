/*
 * Pulls the status code and the memo out of a pay answer by plain text search, then turns the code
 * into a message a user can read. parseResult must run first to fill both fields; getResultStatus
 * then maps the code.
 */
package com.zenronix.app.billing;

/**
 * The answer of the Alipay SDK's pay call, in the SDK's form
 * resultStatus={9000};memo={...};result={...}. getResultStatus gives {message, status code}.
 */
public class Result {

	private String rawResult;
	private String resultStatus;
	private String memo;

	public Result(String rawResult) {
		this.rawResult = rawResult;
	}

	/**
	 * @throws IllegalArgumentException when the answer has no resultStatus
	 */
	public void parseResult() {
		// The memo may be missing and then stays null. Only a missing status is an error, and a
		// null raw answer is one case of that.
		resultStatus = getValue("resultStatus");
		memo = getValue("memo");
		if (resultStatus == null) {
			throw new IllegalArgumentException("no resultStatus in: " + rawResult);
		}
	}

	/**
	 * Call after parseResult.
	 */
	public String[] getResultStatus() {
		String message;
		if ("9000".equals(resultStatus)) {
			message = "支付成功";
		} else if ("8000".equals(resultStatus)) {
			message = "正在处理中";
		} else if ("4000".equals(resultStatus)) {
			message = "订单支付失败";
		} else if ("6001".equals(resultStatus)) {
			message = "用户中途取消";
		} else if ("6002".equals(resultStatus)) {
			message = "网络连接出错";
		} else if (memo != null && memo.length() > 0) {
			// A code that is not in the table falls back to the answer's own memo, and only after
			// that to a generic text.
			message = memo;
		} else {
			message = "未知错误";
		}
		// For example, status "6001" gives {"用户中途取消", "6001"}: the message comes first and the raw
		// code second.
		return new String[] { message, resultStatus };
	}

	// the text between "key={" and the next "}", or null
	private String getValue(String key) {
		if (rawResult == null) {
			return null;
		}
		// Trace: for the answer resultStatus={9000};memo={}; with key memo, from lands just past
		// "memo={" and to finds the "}" at that same spot. The result is "", not null, and
		// getResultStatus treats "" like a missing memo. A value always runs to the first closing
		// brace after it.
		String start = key + "={";
		int from = rawResult.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = rawResult.indexOf("}", from);
		return to < 0 ? null : rawResult.substring(from, to);
	}

}
