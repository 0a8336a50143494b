package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;

import java.util.List;

/**
 * 外置打印机对象接口。<br>
 * 支持外置串口/蓝牙打印机执行打印时间，并可获取当前外置打印机状态。
 * A printer attached over a communication link. Every call may throw CommException when sending or
 * receiving fails.
 */
public interface IExtPrinter {
    /**
     * 阻塞方法，获取当前外置打印的状态。<br>
     * 当外置打印机处于打印状态（硬件上，打印中）或错误状态时，再调用其他打印接口时，可能会导致
     * 端口打印的数据和预期不相符，所以用户主动调用此方法了解外置打印机状态，并根据结果确认是否可以调用其他打印方法。
     * 因要执行串口通信，所以调用此方法时，UI操作会被阻塞。
     * Get the printer current status
     *
     * @return 当前外置打印机状态。
     *          0：printer is ok
             1：printer is busy
             2：out of paper
             3：data format error
             4：printer fault
             8：over heat
             9：voltage is low
             240：not print completely
             252：font library not loaded
             254：package too long
             255：no status received
             other values: unknown error
     * @throws CommException 串口通信失败抛出此异常。
     */
    int getStatus() throws CommException;

    /**
     * 恢复打印机为初始状态。<br>
     * 恢复模式、参数和打印边界到初始状态。
     * Return the printer to its initial state. A status error found afterwards is reported as a
     * PrintException.
     */
    void reset() throws CommException, PrintException;

    /**
     * 阻塞方法切纸。<br>
     * Cut paper<br>
     * 因要执行串口通信，所以调用此方法时，UI操作会被阻塞。
     *
     * @param mode
     *            cut mode, 0 or 1
     */
    void cutPaper(int mode) throws CommException, PrintException;

    /**
     * 阻塞方法走纸。<br>
     * Feed paper for dots<br>
     * 因要执行串口通信，所以调用此方法时，UI操作会被阻塞。
     *
     * @param dots
     *            number of dots to feed
     */
    void feedPaper(int dots) throws CommException, PrintException;

    /**
     * 阻塞方法执行打印操作。<br>
     * 因要执行串口通信，所以调用此方法时，UI操作会被阻塞。
     * Print a series of lines
     *
     * @param lines
     *            Lines to print
     */
    void print(List<ILine> lines) throws CommException, PrintException;

    /**
     * Blocking, like the list overload: prints a single line over the serial link and blocks the
     * UI while it runs. Check getStatus first, since printing while busy or in error may output
     * data other than expected. Print one single line
     *
     * @param line
     *            The line to print
     */
    void print(ILine line) throws CommException, PrintException;

    /**
     * 阻塞方法设置打印灰度。<br>
     * 只修改后续的打印。
     *
     * @param level
     *            print density: 0 standard, higher is darker, lower is lighter
     */
    void setGrayLevel(int level) throws CommException, PrintException;
}
