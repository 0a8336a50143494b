package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;

/**
 * 打印通信外部接口。<br>
 * 在外置打印机的传输层中，应用负责发送(onSend)和接收(onRecv)数据，传输层负责将数据封装成打印指令发送给
 * 外置打印机，以及从外置打印机获取回执数据，解析参数，供应用读取打印状态。通常，一次打印中需要多次 onSend
 * 和 onRecv。
 */
public interface ICommListener {
    /**
     * 发送成功无需给出返回值，发送失败需抛出 CommException。
     *
     * @param data 发送给外置打印机的数据。
     * @throws CommException 传输时发生错误抛出此异常。
     */
    void onSend(byte[] data) throws CommException;

    /**
     * 从外置打印机读取数据并返回。
     *
     * @param bytesToRecv 想要读取的数据长度。接收的数据长度在此范围内均可。
     * @return 接收到的数据。
     * @throws CommException 传输时发生错误抛出此异常。
     */
    byte[] onRecv(int bytesToRecv) throws CommException;

    /**
     * 当外置打印机发生异常，需要重置（软件或硬件复位）时，传输层主动调用此方法。收到调用后，应用需要尝试全面复位
     * 和外置打印机的连接，做到软件上彻底的清空和恢复。
     */
    void onReset();
}
