package com.pax.gl.baifutong.proto.inf;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;

/**
 * Transport callbacks; send and receive report failures by throwing GLBaiFuTongException.
 */
public interface IProtoListener {
	/**
	 * 判断当前连接串口是否正确
	 * 
	 * @return true--可以连接输单机，false--不是输单机串口
	 */
	boolean isConnected();

	/**
	 * 发送数据
	 * 
	 * @param data
	 * 
	 */
	void onSend(byte[] data) throws GLBaiFuTongException;

	/**
	 * 接收数据
	 * 
	 * @param length
	 *            需要读取的长度
	 */
    byte[] onRecv(int length) throws GLBaiFuTongException;
    
    void onReset();
}
