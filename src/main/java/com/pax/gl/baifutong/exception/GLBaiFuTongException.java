/*
 * Defines the checked exception the library throws, which carries an integer code instead of a
 * message; general codes are -1 and -2, and protocol codes run from -100 to -110.
 */
package com.pax.gl.baifutong.exception;

public class GLBaiFuTongException extends Exception {

	private static final long serialVersionUID = 1046731546738105203L;
	/**
	 * Set only by the constructor; no message or cause goes to Exception, so this code is the only
	 * error detail.
	 */
	private int exceptionCode;

	// 一般异常
	public static final int ERR_GENERAL = -1;
	//参数错误
	public static final int ERR_ARG = -2;
	// 连接出错
	public static final int ERR_PROTO_CONN = -100;
	// 发送数据出错
	public static final int ERR_PROTO_SEND = -101;
	// 接收数据出错
	public static final int ERR_PROTO_RECV = -102;
	// 数据包过长
	public static final int ERR_PROTO_PACKAGE_TOO_LONG = -103;
	// 数据长度不足
	public static final int ERR_PROTO_NO_ENOUGH_DATA = -104;
	// 校验码错误
	public static final int ERR_PROTO_CHECKSUM = -105;
	// 返回数据格式异常
	public static final int ERR_PROTO_DATA_FORMAT = -106;
	// 未接收到响应数据
	public static final int ERR_PROTO_NAKED = -107;
	// 数据同步失败
	public static final int ERR_PROTO_SYNC = -108;
	// 未返回确认码
	public static final int ERR_PROTO_NOT_CONFIRM = -109;
	// 取消交易
	public static final int ERR_PROTO_CANCEL = -110;

	/**
	 * Any int is accepted; the code is not checked against the declared constants.
	 */
	public GLBaiFuTongException(int exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

}
