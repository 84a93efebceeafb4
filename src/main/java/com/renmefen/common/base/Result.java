/*
 * Immutable success flag sent back as JSON; the private constructor means instances come only from
 * the two factory methods.
 */
package com.renmefen.common.base;

/**
 * 接口返回结果，以JSON返回是否成功
 */
public class Result {

	private boolean success;

	private Result(boolean success) {
		this.success = success;
	}

	public static Result successResult() {
		return new Result(true);
	}

	public static Result errorResult() {
		return new Result(false);
	}

	public boolean getSuccess() {
		return success;
	}

}
