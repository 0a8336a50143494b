/*
 * Runs a framed, acknowledged link protocol over an IProtoListener, which supplies send, receive,
 * reset and connection checks. send splits a message into frames no larger than the negotiated
 * frame size and waits for an ACK or NAK confirm frame after each one. recv reads frames,
 * acknowledges each one and joins their payloads until a frame ends with the end marker. Package
 * and frame sizes come from a sync exchange, which runs before the first send and again whenever a
 * frame number or package number does not match. The package number, frame number and sizes are
 * instance fields shared by both directions.
 */
package com.pax.gl.baifutong.api;

import android.os.SystemClock;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;
import com.pax.gl.baifutong.proto.inf.IProtoListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GLBaiFuTongClient {

    private final static String TAG = "GLBaiFuTongClient";

    private IProtoListener protoListener = null;

    private final byte frameKind = 0x01; //控制码

    private final byte stx = 0x02; //起始符
    private final byte etxEnd = 0x03;//结束符
    private final byte etxNext = 0x17;//续传符


    private final int retryLimit = 3; //发送或接送重试次数
    private final byte confirmPageNo = 0x00;//应答帧
    private final byte syncPageNo = 0x01;//同步帧

    private final byte outOfStepPageNo = 0x02;//超出帧
    private final byte ack = 0x06;//确认
    private final byte nak = 0x15;//失败


    /**
     * Limits from the last sync response: packSize caps a whole message and frameSize caps each
     * frame's payload. A value of 0 or less means no sync has happened yet, and sendPackage then
     * syncs first.
     */
    private int packSize = -1;
    private int frameSize = -1;

    /**
     * One raw frame as readFrame reads it. The header is 8 bytes: STX, the control code, two
     * package-number bytes, two frame-number bytes and two length bytes. Then comes the payload,
     * then a 2-byte tail holding the LRC and then the end or continuation marker.
     */
    private class ReceivedFrame {
        public byte[] header;
        public byte[] data;
        public byte[] tail;
    }

    /**
     * Frame data
     */
    private class FramePayload {
        /**
         * Filled by recvFrame. hasNextFrame is true when the frame ended with the continuation
         * marker 0x17.
         */
        byte[] payload;
        boolean hasNextFrame;
    }

    /**
     * Data packages are numbered from 1000 upward, because numbers below 1000 mark control frames
     * (0 confirm, 1 sync, 2 out of step) in waitConfirmFrame. frameNo counts frames within the
     * current package, starting at 1.
     */
    private short packNo = 1000;
    private int frameNo = 0;

    /**
     * Returns to the unsynced state, with both sizes at -1, so the next send runs doSync first.
     */
    private void resetState() {
        packSize = -1;
        frameSize = -1;
        packNo = 1000;
        frameNo = 0;
    }


    public GLBaiFuTongClient(IProtoListener protoListener) {
        this.protoListener = protoListener;
        // Sets the GLBaiFuTongDebug level to warning each time a client is constructed.
        GLBaiFuTongDebug.setDebugLevel(GLBaiFuTongDebug.EDebugLevel.DEBUG_LEVEL_W);
        resetState();
    }

    /**
     * 发送
     *
     * @param sendData 原始报文
     * @throws GLBaiFuTongException 异常
     */
    public synchronized void send(byte[] sendData) throws GLBaiFuTongException {
        // send and recv are synchronized because both read and change packNo, frameNo and the
        // negotiated sizes. Interleaved calls on one instance would mix up that numbering.
        sendPackage(sendData);
    }

    /**
     * 接收
     *
     * @return 接收数据
     * @throws GLBaiFuTongException 异常
     */

    public synchronized byte[] recv() throws GLBaiFuTongException {

        return receivePackage();
    }


    /**
     * 连接状态检查.
     *
     * @return true or false
     */
    private boolean isConnected() {
        if (protoListener == null) {
            return false;
        }
        if (protoListener.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 计算lrc.
     *
     * @param data
     * @param offset
     * @param len
     * @return lrc
     */
    private byte computeLrc(byte[] data, int offset, int len) {
        // XOR of len bytes starting at offset. XOR-ing a whole frame including its own LRC byte
        // gives 0. For example, bytes 0x02 and 0x01 give LRC 0x03, and 0x02 ^ 0x01 ^ 0x03 = 0;
        // readFrame relies on this.
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= data[i + offset];
        }
        return lrc;
    }

    /**
     * Clear the residue data (if any)
     */
    private void clearIncomingBytes() {
        if (!isConnected())
            return;

        GLBaiFuTongDebug.logWarn(TAG, "Clearing incoming garbage bytes...");
        // Waits 500 ms and then calls onReset. readFrame does this before throwing on a bad start,
        // a bad end marker or a bad LRC.
        SystemClock.sleep(500);
        protoListener.onReset();
    }


    /**
     * 从端口读取报文，存入msg,其中ReceivedFrame包含header,data,tail
     *
     * @param msg
     * @throws GLBaiFuTongException
     */
    private void readFrame(ReceivedFrame msg) throws GLBaiFuTongException {
        // Reads one frame in three listener calls: 8 header bytes, then a payload of the length
        // the header gives, then 2 tail bytes. It checks the start bytes, the end marker and the
        // LRC, and on success msg holds all three parts.
        byte lrc;
        lrc = 0;
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }
        GLBaiFuTongDebug.logDebug(TAG, "======================Recv Frame======================");

        //接收头信息，8字节
        msg.header = protoListener.onRecv(8); // get header data
        if (msg.header != null && msg.header.length == 8) {
            GLBaiFuTongDebug.logDebug(TAG, "recv header:" + ByteUtils.bcd2Str(msg.header));
        } else {
            GLBaiFuTongDebug.logError(TAG, "recv 8 bytes header failed");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
        }

        // Only STX followed by control code 0x01 is accepted. The header bytes begin the running
        // LRC.
        if (msg.header[0] == stx && msg.header[1] == frameKind) {
            lrc ^= computeLrc(msg.header, 0, 8);
        } else {
            GLBaiFuTongDebug.logError(TAG, "recv first byte not MSG_STX");
            clearIncomingBytes();
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_DATA_FORMAT);
        }

        //接收正文信息
        int dLen = ByteUtils.byteArray2Short(msg.header, 6);
        GLBaiFuTongDebug.logDebug(TAG, "data len is " + dLen);

        msg.data = protoListener.onRecv(dLen);
        if (msg.data != null && msg.data.length == dLen) {
            GLBaiFuTongDebug.logDebug(TAG, "recv data:" + ByteUtils.bcd2Str(msg.data));
        } else {
            GLBaiFuTongDebug.logError(TAG, "recv data len " + dLen + "not enough");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
        }
        lrc ^= computeLrc(msg.data, 0, dLen);

        //接收尾部校验信息,2字节
        msg.tail = protoListener.onRecv(2); // get tail data
        if (msg.tail != null && msg.tail.length == 2) {
            GLBaiFuTongDebug.logDebug(TAG, "recv tail:" + ByteUtils.bcd2Str(msg.tail));


        } else {
            GLBaiFuTongDebug.logError(TAG, "recv tail  failed!");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
        }
        //判断tail是否结束符或者延续符
        if (msg.tail[1] != etxEnd && msg.tail[1] != etxNext) {
            GLBaiFuTongDebug.logError(TAG, "recv tail[0] not MSG_ETX_END or MSG_ETX_NEXT");
            clearIncomingBytes();
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_DATA_FORMAT);
        }

        //验证lrc校验
        lrc ^= msg.tail[0];
        if (lrc != 0) {
            GLBaiFuTongDebug.logError(TAG, "lrc check failed!" + lrc);
            clearIncomingBytes();
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CHECKSUM);

        }
        GLBaiFuTongDebug.logDebug(TAG, "=========================End=========================");
    }


    /**
     * 发送确认帧到端口
     *
     * @param framNum
     * @throws GLBaiFuTongException
     */
    private void sendConfirmFrame(int framNum, byte confirmCode) throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logWarn(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }
        GLBaiFuTongDebug.logDebug(TAG, "send confirm frame: " + framNum);
        // A confirm frame is 11 bytes: STX, control code, package 0x0000, the frame number being
        // answered (high byte first), length 0x0001, one ACK or NAK byte, the LRC over the first 9
        // bytes, and the end marker.
        byte[] sendData = new byte[11];
        sendData[0] = stx;
        sendData[1] = frameKind; //控制码
        sendData[2] = confirmPageNo; //应答帧包号,永远为0
        sendData[3] = confirmPageNo;
        sendData[4] = (byte) (framNum >> 8); //应答帧帧号
        sendData[5] = (byte) (framNum);

        sendData[6] = 0;  // data length: 1 byte
        sendData[7] = 1;
        sendData[8] = confirmCode; //应答参数，ACK和NAK表示

        sendData[9] = computeLrc(sendData, 0, 9);
        sendData[10] = etxEnd;

        GLBaiFuTongDebug.logDebug(TAG, "frame data: " + ByteUtils.bcd2Str(sendData));
        protoListener.onSend(sendData);
    }


    /**
     * 等待端口确认帧
     *
     * @param expectedFrameNo
     * @return
     * @throws GLBaiFuTongException
     */
    private byte waitConfirmFrame(int expectedFrameNo) throws GLBaiFuTongException {
        // Returns the ACK (0x06) or NAK (0x15) byte for the expected frame. It returns 0 when the
        // peer is out of step and a sync is needed, and -1 when retryLimit reads yield neither.
        // Exceptions from readFrame are not caught here and reach the caller.
        GLBaiFuTongDebug.logDebug(TAG, "try to recv confirm frame: " + expectedFrameNo);
        boolean needSync = false;
        int peerPageNo = 0;
        int peerFrameNo = 0;
        int count = 0;
        ReceivedFrame msg = new ReceivedFrame();
        while (count++ < retryLimit) {
            readFrame(msg);
            peerPageNo = ByteUtils.byteArray2Short(msg.header, 2);
            peerFrameNo = ByteUtils.byteArray2Short(msg.header, 4);
            // A package number of 1000 or more is a data frame, not a confirm. Such a frame is
            // skipped and uses up one of the retryLimit reads.
            if (peerPageNo < 1000) {
                if (peerPageNo == confirmPageNo) {
                    //确认帧
                    if (expectedFrameNo == peerFrameNo) {
                        //msg.data字符数为1，且为6或21
                        if ((msg.data.length == 1) && (msg.data[0] == ack || msg.data[0] == nak)) {
                            return msg.data[0];
                        } else {
                            // A confirm for the right frame whose payload is not a single ACK or
                            // NAK byte is ignored, and the loop reads again.
                            GLBaiFuTongDebug.logWarn(TAG, "confirme frame data invalid, data is not 0x06 or 0x15");
                        }
                    } else {
                        // A confirm for a different frame number means the two sides disagree on
                        // position, so the caller is told to resynchronise.
                        needSync = true;
                        GLBaiFuTongDebug.logWarn(TAG, "frame number dose not match, do sync");
                        break;
                    }
                } else if (peerPageNo == outOfStepPageNo) {
                    needSync = true;
                    GLBaiFuTongDebug.logWarn(TAG, "recv out step frame, do sync");

                    break;
                } else {
                    GLBaiFuTongDebug.logWarn(TAG, "other control frame, invalid, throw PROTO_RECV_CONFIRME_ERROR");

                }
            } else {
                GLBaiFuTongDebug.logWarn(TAG, "frame is not confirme frame, retry to recv confirme frame");

            }
        }
        if (needSync) {
            return 0;
        } else {
            GLBaiFuTongDebug.logError(TAG, "recv confirme frame fail, return -1");
        }
        return -1;
    }


    /**
     * 发送同步帧
     *
     * @throws GLBaiFuTongException
     */
    private void sendSyncRequest() throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        } else {
            GLBaiFuTongDebug.logDebug(TAG, "send sync req frame");
            // A sync request is 10 bytes: package 1, frame 1, a zero-length payload, the LRC over
            // the first 8 bytes, and the end marker.
            byte[] sendData = new byte[10];
            sendData[0] = stx;
            sendData[1] = frameKind; //控制码
            sendData[2] = 0; //同步帧,包号为1
            sendData[3] = 1;
            sendData[4] = 0; //帧号永远是1
            sendData[5] = 1; //帧号永远是1
            sendData[6] = 0; //数据长度为0
            sendData[7] = 0;

            sendData[8] = computeLrc(sendData, 0, 8);
            sendData[9] = etxEnd;
            GLBaiFuTongDebug.logDebug(TAG, "sync frame data: " + ByteUtils.bcd2Str(sendData));
            // onReset is called before the request is sent, so the reply is read after the reset.
            protoListener.onReset();
            protoListener.onSend(sendData);
        }
    }

    /**
     * 读取同步帧
     *
     * @throws GLBaiFuTongException
     */
    private void recvSyncResponse() throws GLBaiFuTongException {
        GLBaiFuTongDebug.logDebug(TAG, "try to recv sync response");
        ReceivedFrame msg = new ReceivedFrame();
        //读取同步帧
        readFrame(msg);
        // The sync reply carries exactly 8 payload bytes: the package size and then the frame
        // size, each 4 bytes high byte first.
        if (msg.data.length != 8) {
            GLBaiFuTongDebug.logError(TAG, "sync resp data len must be 8 bytes");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SYNC);
        }
        int peerPageNo = ByteUtils.byteArray2Short(msg.header, 2);
        int peerFrameNo = ByteUtils.byteArray2Short(msg.header, 4);

        GLBaiFuTongDebug.logDebug(TAG, "peerPageNo = " + peerPageNo);
        GLBaiFuTongDebug.logDebug(TAG, "peerFrameNo = " + peerFrameNo);


        if (peerPageNo == syncPageNo) {
            GLBaiFuTongDebug.logDebug(TAG, "recv sync response sucess");
            // The masks stop a negative byte's sign extension from reaching the higher bits. For
            // example, data 00 00 10 00 00 00 04 00 gives packSize 4096 and frameSize 1024.
            packSize = ((msg.data[0] << 24) & (0xff000000)) | ((msg.data[1] << 16) & (0xff0000))
                    | ((msg.data[2] << 8) & (0xff00)) | ((msg.data[3]) & (0xff));
            frameSize = ((msg.data[4] << 24) & (0xff000000)) | ((msg.data[5] << 16) & (0xff0000))
                    | ((msg.data[6] << 8) & (0xff00)) | ((msg.data[7]) & (0xff));
            // A successful sync restarts package numbering at 1000 but leaves frameNo to the
            // caller.
            packNo = 1000;

            GLBaiFuTongDebug.logDebug(TAG, "New Pack Size = " + packSize);
            GLBaiFuTongDebug.logDebug(TAG, "New Frame Size = " + frameSize);
        } else {
            GLBaiFuTongDebug.logError(TAG, "frame is not sycn frame");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SYNC);
        }
    }

    /**
     * 发送帧到端口
     *
     * @param data
     * @param isLastFrame
     * @return
     * @throws GLBaiFuTongException
     */
    private int sendFrame(byte[] data, boolean isLastFrame) throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }
        GLBaiFuTongDebug.logDebug(TAG, "try to send package " + packNo + " frame " + frameNo);
        // The buffer is the payload plus 10 bytes: 8 header bytes, the LRC and the end marker. For
        // a 256-byte payload the buffer is 266 bytes, with the LRC at index 264 and the marker at
        // 265.
        byte[] sendBuffer = new byte[data.length + 10];
        sendBuffer[0] = stx;
        sendBuffer[1] = frameKind; //控制码
        sendBuffer[2] = (byte) (packNo >> 8);  //包号
        sendBuffer[3] = (byte) packNo;
        sendBuffer[4] = (byte) (frameNo >> 8); //帧号
        sendBuffer[5] = (byte) frameNo;
        sendBuffer[6] = (byte) (data.length >> 8); //长度参数2位
        sendBuffer[7] = (byte) (data.length);

        System.arraycopy(data, 0, sendBuffer, 8, data.length);// copy data to send buf

        sendBuffer[data.length + 8] = computeLrc(sendBuffer, 0, data.length + 8);
        if (isLastFrame) {
            sendBuffer[data.length + 9] = etxEnd;
        } else {
            sendBuffer[data.length + 9] = etxNext;
        }

        GLBaiFuTongDebug.logDebug(TAG, "current frame data:" + ByteUtils.bcd2Str(sendBuffer));
        int reTryCount = 0;
        // Makes up to retryLimit attempts, each one calling onReset and resending the whole frame.
        // A NAK leads to another attempt, and so does -1 from waitConfirmFrame, because it matches
        // no branch.
        while (reTryCount++ < retryLimit) {
            try {
                protoListener.onReset();
                if (reTryCount > 1) {
                    GLBaiFuTongDebug.logWarn(TAG, "re-sending data... countdown: " + (reTryCount + 1));
                } else {
                    GLBaiFuTongDebug.logDebug(TAG, "sending data...");
                }
                protoListener.onSend(sendBuffer);
                GLBaiFuTongDebug.logDebug(TAG, "waiting for resp ACK/NAK...");
                int ret = waitConfirmFrame(frameNo);
                if (ret == ack) {
                    GLBaiFuTongDebug.logDebug(TAG, "has recved ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                    return 0;
                } else if (ret == nak) {
                    GLBaiFuTongDebug.logWarn(TAG, "recved NAK, resend frame:" + frameNo + ", continue...");
                    continue;
                } else if (ret == 0) {
                    // After a successful sync, 1 tells sendPackage to restart the whole package. A
                    // failed sync throws ERR_PROTO_SYNC, which the catch below turns into
                    // ERR_PROTO_SEND.
                    doSync();
                    return 1;
                }
            } catch (GLBaiFuTongException e) {
                // Cancel and sync failures end sending at once with ERR_PROTO_SEND. Timeouts,
                // short data, format errors and LRC errors fall through, and the frame is sent
                // again.
                if (e.getExceptionCode() == GLBaiFuTongException.ERR_PROTO_CANCEL) {
                    throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SEND);
                } else if (e.getExceptionCode() == GLBaiFuTongException.ERR_PROTO_SYNC) {
                    throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SEND);
                }
                GLBaiFuTongDebug.logWarn(TAG, "BaiFuTongException: " + e.getLocalizedMessage());
                e.printStackTrace();
                GLBaiFuTongDebug.logWarn(TAG, "recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
            }
        }
        GLBaiFuTongDebug.logError(TAG, "send frame reach max retry counts," + "send package: " + frameNo + " frame: " + frameNo + " fail");
        throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SEND);
    }

    /**
     * 接收帧
     *
     * @param frameData
     * @throws GLBaiFuTongException
     */

    private void recvFrame(FramePayload frameData) throws GLBaiFuTongException {
        int peerPackNum;
        int peerFrameNum;

        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }

        GLBaiFuTongDebug.logDebug(TAG, "try to recv package: " + packNo + " frame: " + frameNo);
        ReceivedFrame msg = new ReceivedFrame();
        int reTryCount = 0;
        while (reTryCount++ < retryLimit) {
            try {
                readFrame(msg);
                peerPackNum = ByteUtils.byteArray2Short(msg.header, 2);
                peerFrameNum = ByteUtils.byteArray2Short(msg.header, 4);
                GLBaiFuTongDebug.logDebug(TAG, "peerPackNum = " + peerPackNum);
                GLBaiFuTongDebug.logDebug(TAG, "peerFrameNum = " + peerFrameNum);

                // Only the expected frame or the previous one is accepted. Any other frame number,
                // or another package number, triggers a sync and ends the receive with -102.
                if ((short) peerPackNum != packNo || (peerFrameNum != frameNo && peerFrameNum != frameNo - 1)) {
                    // doSync runs before the exception is thrown, so the sizes are renegotiated
                    // and packNo is back at 1000 for the next call.
                    GLBaiFuTongDebug.logWarn(TAG, "outof step, request do sync, then terminate recv");
                    doSync();
                    throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_RECV);
                }

                // A frame numbered frameNo - 1 is the previous frame sent again. It is
                // acknowledged again and its data dropped, and the loop reads again, using up one
                // retry.
                if (peerFrameNum == (frameNo - 1)) {
                    GLBaiFuTongDebug.logWarn(TAG, "previous frame, discard, send ACK and continue to recv...");
                    sendConfirmFrame(frameNo - 1, ack);
                } else {
                    GLBaiFuTongDebug.logDebug(TAG, "recv package: " + packNo + " frame: " + frameNo + " sucess");
                    sendConfirmFrame(frameNo, ack);
                    frameData.payload = msg.data;
                    if (msg.tail[1] == etxNext) {
                        GLBaiFuTongDebug.logDebug(TAG, "has next frame, continue to recv next frame");
                        frameData.hasNextFrame = true;
                    } else {
                        GLBaiFuTongDebug.logDebug(TAG, "this is the end frame");
                        frameData.hasNextFrame = false;
                    }
                    return;
                }
            } catch (GLBaiFuTongException e) {
                // Checksum and format errors are answered with a NAK for the expected frame and
                // count as a retry. Any other error, such as missing data or a lost connection, is
                // rethrown unchanged.
                if ((e.getExceptionCode() == GLBaiFuTongException.ERR_PROTO_CHECKSUM)
                        || (e.getExceptionCode() == GLBaiFuTongException.ERR_PROTO_DATA_FORMAT)) {
                    GLBaiFuTongDebug.logWarn(TAG, "LRC error, send NAK, continue recv...");
                    //帧错误则发送否定确认，重读接收数据
                    sendConfirmFrame(frameNo, nak);
                    continue;
                }
                e.printStackTrace();
                GLBaiFuTongDebug.logError(TAG, "BaiFuTongException: " + e.getMessage());
                throw e;
            }
        }
        GLBaiFuTongDebug.logError(TAG, "retry recv frame fail");
        throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_RECV);
    }

    /**
     * 发送同步请求
     *
     * @throws GLBaiFuTongException
     */

    private void doSync() throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }
        GLBaiFuTongDebug.logDebug(TAG, "try do sync...");
        // Makes up to retryLimit request/response rounds. Any exception in a round, including a
        // reply that is not a sync frame or has the wrong length, starts the next round.
        int count = 0;
        while (count++ < retryLimit) {
            try {
                sendSyncRequest();
                recvSyncResponse();
            } catch (GLBaiFuTongException e) {
                GLBaiFuTongDebug.logWarn(TAG, "BaiFuTongException: " + e.getMessage() + "continue do sync...");
                e.printStackTrace();
                GLBaiFuTongDebug.logWarn(TAG, "第 " + count + " 次同步");
                continue;
            }
            return;
        }
        GLBaiFuTongDebug.logError(TAG, "reach max retry conuts, do sync fail throw PROTO_SYNC_FAIL");
        // Setting both sizes back to -1 makes sendPackage sync again on its next call.
        packSize = -1;
        frameSize = -1;
        throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_SYNC);
    }

    /**
     * 发送包
     *
     * @param sendData
     * @throws GLBaiFuTongException
     */

    private void sendPackage(byte[] sendData) throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }
        // The first send after construction, or after a failed sync, negotiates the sizes before
        // anything else.
        if (packSize <= 0 || frameSize <= 0) {
            doSync();
        }
        // A message longer than packSize is rejected before any frame is sent.
        if (sendData.length > packSize) {
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_PACKAGE_TOO_LONG);
        }

        // Frame numbers restart for each package and are incremented before each frame, so the
        // first frame is 1.
        frameNo = 0;// 帧号

        GLBaiFuTongDebug.logDebug(TAG, "begin send data...");

        // Ceiling division, used only for the log line. For example, 1000 bytes with frameSize 256
        // gives (1000 + 255) / 256 = 4 frames of 256, 256, 256 and 232 bytes.
        int frameCount = (sendData.length + frameSize - 1) / frameSize;
        GLBaiFuTongDebug.logDebug(TAG, "this package include : " + frameCount + " frame");

        int index = 0;
        byte[] frame;
        boolean isLastFrame = true;
        // An empty sendData never enters the loop, so nothing is sent.
        while (index < sendData.length) {
            frameNo++;//发一帧，帧号加1
            // The strict < makes a remainder of exactly frameSize the last frame. For example, 512
            // bytes with frameSize 256 give a non-last frame from index 0 and a last frame from
            // index 256.
            if (index + frameSize < sendData.length) {
                frame = new byte[frameSize];
                System.arraycopy(sendData, index, frame, 0, frameSize);
                index += frameSize;
                isLastFrame = false;
            } else {
                GLBaiFuTongDebug.logDebug(TAG, "last remain bytes = " + (sendData.length - index));
                frame = new byte[sendData.length - index];
                System.arraycopy(sendData, index, frame, 0, (sendData.length - index));
                index += (sendData.length - index);
                isLastFrame = true;
            }
            int ret = sendFrame(frame, isLastFrame);
            if (ret == 0) {
                // 0: ok, sent and ack
                if (isLastFrame) {
                    GLBaiFuTongDebug.logDebug(TAG, "send package: " + packNo + " sucess");
                    return;
                }
            } else if (ret == 1) {
                // 1: need sync
                GLBaiFuTongDebug.logWarn(TAG, "try resend whole package");

                // After a sync the package is resent from its first byte as frame 1. The pass uses
                // frameSize as the sync left it.
                index = 0;
                frameNo = 0;
            }
        }

    }

    /**
     * 接收包
     *
     * @return 包数据
     * @throws GLBaiFuTongException
     */
    private byte[] receivePackage() throws GLBaiFuTongException {
        if (!isConnected()) {
            GLBaiFuTongDebug.logError(TAG, "protoListener==null");
            throw new GLBaiFuTongException(GLBaiFuTongException.ERR_PROTO_CONN);
        }

        GLBaiFuTongDebug.logDebug(TAG, "begin to recv data");

        // hasNextFrame starts true so at least one frame is read. Each recvFrame call overwrites
        // both payload and hasNextFrame.
        FramePayload data = new FramePayload();
        data.hasNextFrame = true;
        frameNo = 0;

        ByteArrayOutputStream recvedData = new ByteArrayOutputStream();

        while (data.hasNextFrame) {
            // Incremented before each read, so the first expected frame is 1, the same numbering
            // sendPackage uses when sending.
            frameNo++;
            recvFrame(data);
            try {
                recvedData.write(data.payload);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 包号+1
        packNo++;
        if (packNo == 0) {
            GLBaiFuTongDebug.logWarn(TAG, "reset currentPageNum");
            packNo = 1000;
        }

        byte[] ret = recvedData.toByteArray();
        GLBaiFuTongDebug.logDebug(TAG, "++++++++++++++++++Recved Package++++++++++++++++++++");
        GLBaiFuTongDebug.logDebug(TAG, "total len: " + ret.length);
        GLBaiFuTongDebug.logDebug(TAG, "recved data : " + ByteUtils.bcd2Str(ret));
        GLBaiFuTongDebug.logDebug(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++");

        return ret;
    }
}
