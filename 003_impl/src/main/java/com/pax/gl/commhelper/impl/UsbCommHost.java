package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Host side of a USB link. Devices recognised by getPaxDeviceType get a fixed interface. Only the
 * TRADITIONAL types use the framed protocol (4-byte header, sequence number, checksum, ACK); all
 * others exchange raw bulk data.
 */
class UsbCommHost extends BaseComm implements ICommUsbHost {

	private enum UsbDeviceType {
		USB_OTHER_VENDOR,
		USB_PAX_TRADITIONAL_UNREG,
		USB_PAX_PAYDROID_UNREG,
		USB_PAX_TRADITIONAL_REG,
		USB_PAX_PAYDROID_REG
	}

	private Context ctx = null;
	private UsbManager usbManager = null;
	private UsbDevice usbDevice = null;
	private UsbInterface claimedInterface = null;
	private UsbInterface selectedInterface = null;
	private int usbEpType;
	private boolean mIs_pax_specilDevice = true;

	private PermissionWaiter mPermissionWaiter;
	private UsbEndpoint mEndpointOut = null;
	private UsbEndpoint mEndpointIn = null;

	private int inMaxPacketSize = -1;
	private int outMaxPacketSize = -1;

	private UsbDeviceConnection mDeviceConnection = null;
	private boolean isPaxProtocol = true;
	private boolean recvRunning = false;
	private boolean connected = false;

	private final int PAX_TRAD_INTF_CLASS = 255;
	private final int PAX_TRAD_INTF_SUBCLASS = 0;
	private final int PAX_TRAD_INTF_PROTOCOL = 0;

	private final int PAYDROID_INTF_CLASS = 10;
	private final int PAYDROID_INTF_SUBCLASS = 0;
	private final int PAYDROID_INTF_PROTOCOL = 0;

	private final int USB_XFER_BULK = 2;
	private final int PAX_OLD_PID = 0x0101;
	private final int PAX_OLD_VID = 0x1234;
	private final int PAX_PAYDROID_OLD_VID = 0x0327;
	private final int PAX_NEW_VID = 0x2fd8;

	private class DeviceInfo implements IUsbDeviceInfo {
		private UsbDevice device;
		private ArrayList<UsbInterface> interfaces;
		private boolean paxDevice;

		@Override
		public UsbDevice getDevice() {
			return device;
		}

		public void setDevice(UsbDevice device) {
			this.device = device;
		}

		@Override
		public ArrayList<UsbInterface> getDeviceInterfaces() {
			return interfaces;
		}

		public void setDeviceInterfaces(ArrayList<UsbInterface> interfaces) {
			this.interfaces = interfaces;
		}

		public void setIsPaxDevice(boolean isPaxDevice) {
			this.paxDevice = isPaxDevice;
		}

		@Override
		public boolean isPaxDevice() {
			return paxDevice;
		}
	}

	public UsbCommHost(Context context) {
		ctx = context.getApplicationContext();
		usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		isPaxProtocol = true;
	}

	/**
	 * Returns an empty list when the platform lacks the USB host feature. Any type other than
	 * USB_OTHER_VENDOR is flagged as a pax device.
	 */
	@Override
	public ArrayList<IUsbDeviceInfo> getPeerDevice() {
		GLCommDebug.debug("CommUsbHost", ">>>GetPeerDevice");

		ArrayList<IUsbDeviceInfo> usbDevArry = new ArrayList<IUsbDeviceInfo>();

		if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			GLCommDebug.debug("CommUsbHost", "SUPPORT USB HOST!");

			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			GLCommDebug.debug("CommUsbHost", "device count: " + deviceList.size());
			Iterator<UsbDevice> it = deviceList.values().iterator();

			while (it.hasNext()) {
				UsbDevice device = it.next();

				GLCommDebug.debug("CommUsbHost", "name: " + device.getDeviceName());
				GLCommDebug.debug("CommUsbHost", "vid: " + device.getVendorId());
				GLCommDebug.debug("CommUsbHost", "pid: " + device.getProductId());

				DeviceInfo usbDeviceInfo = new DeviceInfo();
				usbDeviceInfo.setDevice(device);

				if (getPaxDeviceType(device) != UsbDeviceType.USB_OTHER_VENDOR)
					usbDeviceInfo.setIsPaxDevice(true);
				else
					usbDeviceInfo.setIsPaxDevice(false);

				usbDeviceInfo.setDeviceInterfaces(listInterfaces(device));
				usbDevArry.add(usbDeviceInfo);
			}
		} else {
			GLCommDebug.error("CommUsbHost", "NOT SUPPORT USB HOST!");
		}

		return usbDevArry;
	}

	/**
	 * A null device is ignored and the previous selection stays. For recognised device types,
	 * connect later replaces intf and usbEndpointType with its own lookup.
	 */
	@Override
	public void setUsbDevice(UsbDevice device, UsbInterface intf, int usbEndpointType) {
		if (device == null)
			return;

		UsbDeviceType pudt = getPaxDeviceType(device);

		// Framing is used only for the TRADITIONAL types; PAYDROID devices get raw bulk transfers.
		isPaxProtocol = (pudt == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG || pudt == UsbDeviceType.USB_PAX_TRADITIONAL_REG);

		this.usbDevice = device;
		this.selectedInterface = intf;
		this.usbEpType = usbEndpointType;
	}

	@Override
	public void setPaxSpecialDevice(boolean isPaxSpecial) {
		mIs_pax_specilDevice = isPaxSpecial;
	}

	/**
	 * PAX_OLD_VID matches only together with PAX_OLD_PID; that VID with another PID counts as
	 * USB_OTHER_VENDOR. Under PAX_NEW_VID, the top nibble of the PID decides the type. PID 0x2123
	 * gives 0x2000, so USB_PAX_PAYDROID_REG; PID 0x1001 gives 0x1000, so USB_PAX_TRADITIONAL_REG.
	 */
	private UsbDeviceType getPaxDeviceType(UsbDevice device) {

		if (device.getVendorId() == PAX_OLD_VID && device.getProductId() == PAX_OLD_PID) {
			GLCommDebug.debug("CommUsbHost",
					"getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner android device)");
			return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
		} else if (device.getVendorId() == PAX_PAYDROID_OLD_VID) {
			GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm android device)");
			return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
		} else if (device.getVendorId() == PAX_NEW_VID) {
			if ((device.getProductId() & 0xf000) != 0x2000) {
				GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
				return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
			} else {
				GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Qualcomm android device)");
				return UsbDeviceType.USB_PAX_PAYDROID_REG;
			}
		} else {
			GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
			return UsbDeviceType.USB_OTHER_VENDOR;
		}
	}

	/**
	 * Order matters here. Permission must be granted before openDevice, and the interface must be
	 * claimed before endpoints are searched. connected is set only after every step passes, and
	 * each failure throws CommException(1).
	 */
	@Override
	public synchronized void connect() throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>connect");
		if (usbDevice == null) {
			GLCommDebug.error("CommUsbHost", "not set device to be connected");
			throw new CommException(1);
		}

		// Blocks for up to connectTimeout, rounded up to whole seconds by PermissionWaiter.
		int request_ret = requestPermission(usbDevice, connectTimeout);
		if (request_ret < 0) {
			GLCommDebug.error("CommUsbHost", "requestPermission error");
			throw new CommException(1);
		}

		UsbDeviceType pudt = getPaxDeviceType(usbDevice);
		if (pudt == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG || pudt == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
			selectedInterface = findSpecialInterface(usbDevice, PAX_TRAD_INTF_CLASS, PAX_TRAD_INTF_SUBCLASS,
					PAX_TRAD_INTF_PROTOCOL);
			this.usbEpType = UsbConstants.USB_ENDPOINT_XFER_BULK;
		} else if (pudt == UsbDeviceType.USB_PAX_PAYDROID_UNREG || pudt == UsbDeviceType.USB_PAX_PAYDROID_REG) {
			selectedInterface = findSpecialInterface(usbDevice, PAYDROID_INTF_CLASS, PAYDROID_INTF_SUBCLASS,
					PAYDROID_INTF_PROTOCOL);
			this.usbEpType = UsbConstants.USB_ENDPOINT_XFER_BULK;
		}

		if (selectedInterface == null) {
			GLCommDebug.error("CommUsbHost", "not set device to be connected");
			throw new CommException(1);
		} else if (!openAndClaimInterface()) {
			GLCommDebug.error("CommUsbHost", "claimInterface error");
			throw new CommException(1);
		} else if (!findEndpoints()) {
			GLCommDebug.error("CommUsbHost", "findEndpoints error");
			throw new CommException(1);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		// Registered at most once; disconnect unregisters it and clears the field.
		if (usbAttachReceiver == null) {

			// disconnects when the connected device is unplugged
			usbAttachReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						GLCommDebug.debug("CommUsbHost", "vid=" + device.getVendorId());
						GLCommDebug.debug("CommUsbHost", "pid=" + device.getProductId());

						if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
							GLCommDebug.debug("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
						} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
							GLCommDebug.info("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");

							if (usbDevice != null) {
								// All four identifiers are compared, so detaching some other
								// device leaves this connection open.
								if ((device.getDeviceId() == usbDevice.getDeviceId()) &&
										(device.getDeviceName().equals(usbDevice.getDeviceName())) &&
										(device.getVendorId() == usbDevice.getVendorId()) &&
										(device.getProductId() == usbDevice.getProductId())) {
									GLCommDebug.info("CommUsbHost", ">>>call disconnect");
									disconnect();
								}
							}
						}
					}
				}
			};
			ctx.registerReceiver(usbAttachReceiver, filter);
		}

		connected = true;
		GLCommDebug.debug("CommUsbHost", ">>>connect success");
	}

	/**
	 * Not synchronized; the detach receiver calls it on the main thread, possibly while send or
	 * recv holds the lock. Clearing recvRunning stops a running recv loop at its next check.
	 */
	@Override
	public void disconnect() {
		GLCommDebug.debug("CommUsbHost", ">>>disconnect");
		recvRunning = false;

		if (mDeviceConnection != null) {
			if (claimedInterface != null) {
				mDeviceConnection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug("CommUsbHost", "release inteface");
			}
			mDeviceConnection.close();
			GLCommDebug.debug("CommUsbHost", "device connection close\n");
		}

		if (usbAttachReceiver != null) {
			ctx.unregisterReceiver(usbAttachReceiver);
			usbAttachReceiver = null;
		}
		connected = false;
	}

	/**
	 * Raw mode sends the whole buffer in one call with the send timeout. Framed mode sends
	 * 508-byte frames with a fixed 200 ms per step. Any negative result throws CommException(2).
	 */
	@Override
	public synchronized void send(byte[] sendData) throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>send");
		if (mDeviceConnection == null) {
			GLCommDebug.error("CommUsbHost", "send error - mDeviceConnection==null");
			throw new CommException(2);
		} else if (mEndpointOut == null) {
			GLCommDebug.error("CommUsbHost", "send error -mEndpointOut==null");
			throw new CommException(2);
		}

		int writtenBytes = 0;
		if (isPaxProtocol) {
			GLCommDebug.debug("CommUsbHost", ">>>pax usb send");
			writtenBytes = sendPaxFrames(sendData);
		} else
			writtenBytes = bulkOutPaxData(sendData, sendData.length, getSendTimeout());

		if (writtenBytes < 0) {
			GLCommDebug.error("CommUsbHost", "send error " + writtenBytes);
			throw new CommException(2);
		}
		GLCommDebug.debug("CommUsbHost", "send success, send bytes=" + writtenBytes);
	}

	/**
	 * Reads until expLen bytes arrive, the receive timeout passes or cancelRecv is called. A
	 * timeout is not an error: it returns the bytes received so far, possibly an empty array. Only
	 * a chunk result of -1 throws; other negative codes are retried until the deadline. A chunk
	 * already in progress can run past the deadline by its own transfer timeouts.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>recv, expLen=" + expLen);
		if (mDeviceConnection == null) {
			GLCommDebug.error("CommUsbHost", "recv error - mDeviceConnection==null");
			throw new CommException(3);
		} else if (mEndpointIn == null) {
			GLCommDebug.error("CommUsbHost", "recv error -mEndpointIn==null");
			throw new CommException(3);
		}
		if (expLen <= 0) {
			GLCommDebug.info("CommUsbHost", "expect len <=0, nothing to do");
			return new byte[0];
		}

		byte[] recvBuffer = new byte[expLen];
		recvRunning = true;
		long startTime = System.currentTimeMillis();
		long timeout = getRecvTimeout();
		long endTime = startTime + timeout;
		int recvLen = 0;
		while (recvRunning && recvLen < expLen && System.currentTimeMillis() < endTime) {
			int recvRet = 0;
			if (isPaxProtocol) {
				GLCommDebug.debug("CommUsbHost", ">>>pax recv,try to recvLen=" + (expLen - recvLen));
				recvRet = recvPaxChunk(recvBuffer, recvLen, expLen - recvLen, 200);
			} else
				recvRet = recvRawChunk(recvBuffer, recvLen, expLen - recvLen, 100);

			if (recvRet > 0)
				recvLen += recvRet;

			if (recvRet == -1) {
				GLCommDebug.error("CommUsbHost", "recv -1 error");
				throw new CommException(3);
			}
		}

		recvRunning = false;
		if (recvLen > 0) {
			if (recvLen < expLen) {
				GLCommDebug.info("CommUsbHost", "recv not enough data");
				byte[] recvedData = new byte[recvLen];
				System.arraycopy(recvBuffer, 0, recvedData, 0, recvLen);
				return recvedData;
			} else {
				GLCommDebug.debug("CommUsbHost", "recv success,recved len=" + recvLen);
				return recvBuffer;
			}
		} else {
			GLCommDebug.debug("CommUsbHost", "recv nothing ");
			return new byte[0];
		}
	}

	@Override
	public EConnectStatus getConnectStatus() {
		if (connected)
			return EConnectStatus.CONNECTED;
		else
			return EConnectStatus.DISCONNECTED;
	}

	/**
	 * Not synchronized, so it can run while recv or reset holds the lock; they check the flag
	 * between chunks.
	 */
	@Override
	public void cancelRecv() {
		recvRunning = false;
	}

	/**
	 * Discards pending input. In framed mode it asks the peer for everything it holds and drops
	 * the data.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void reset() {
		GLCommDebug.debug("CommUsbHost", ">>>reset");
		recvRunning = false;

		if (mDeviceConnection == null) {
			GLCommDebug.error("CommUsbHost", "reset - mDeviceConnection==null");
			return;
		}

		if (mEndpointIn == null) {
			GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
			return;
		}

		if (isPaxProtocol) {
			recvPaxAll();
			return;
		}

		// drain whatever is still pending on the IN endpoint
		byte[] recvTempData = new byte[1];
		int recvTempLen = 0;
		recvRunning = true;
		// Reads one byte per transfer until a read returns nothing within 100 ms or cancelRecv
		// clears the flag.
		while (recvRunning)
		{
			recvTempLen = mDeviceConnection.bulkTransfer(mEndpointIn, recvTempData, 0, 1, 100);
			if (recvTempLen <= 0) {
				recvRunning = false;
				GLCommDebug.debug("CommUsbHost", "clear cache buffer success");
			}
		}
	}

	/**
	 * Unlike recv, a missing connection or endpoint gives an empty array instead of an exception.
	 * In framed mode only a status failure of -1 throws.
	 */
	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>recvNonBlocking");
		if (mDeviceConnection == null) {
			GLCommDebug.error("CommUsbHost", "reset - mDeviceConnection==null");
			return new byte[0];
		}

		if (mEndpointIn == null) {
			GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
			return new byte[0];
		}

		if (isPaxProtocol) {
			byte[] recvBuffer = recvPaxAll();
			if (recvBuffer != null)
				return recvBuffer;

			GLCommDebug.error("CommUsbHost", "recv -1 error");
			throw new CommException(3);
		} else {
			byte[] recvBuffer = recvPeerAvailable();
			return recvBuffer;
		}

	}

	/**
	 * Copies one bulk read into recvBuffer at offset, with up to 100 ms per transfer. Returns the
	 * count, 0 or -100 from bulkInData.
	 */
	private int recvRawChunk(byte[] recvBuffer, int offset, int expLen, int timeout) {
		byte[] tempBuffer = new byte[expLen];
		int bytes_recved = bulkInData(tempBuffer, expLen, 100);
		if (bytes_recved > 0)
			System.arraycopy(tempBuffer, 0, recvBuffer, offset, bytes_recved);

		tempBuffer = null;
		return bytes_recved;
	}

	/**
	 * Does one read of at most 1024 bytes and trims it to the length received. Returns an empty
	 * array when there is no data or an error.
	 */
	private byte[] recvPeerAvailable() {
		final int MAX_SIZE = 1024;
		byte[] buffer = new byte[MAX_SIZE];

		int retLen = bulkInData(buffer, 1024, 100);
		if (retLen > 0) {
			if (retLen == MAX_SIZE)
				return buffer;
			else {
				byte[] tmp = new byte[retLen];
				System.arraycopy(buffer, 0, tmp, 0, retLen);
				return tmp;
			}
		} else
			return new byte[0];
	}

	/**
	 * The status poll runs only when mIs_pax_specilDevice is false (the default is true). An empty
	 * peer buffer then sleeps 50 ms and returns 0, so the recv loop polls again. The request is
	 * also capped at the peer's reported send buffer size.
	 */
	private int recvPaxChunk(byte[] recvBuffer, int offset, int expLen, int timeout) {
		if (!mIs_pax_specilDevice) {
			int err = getPaxStatus(timeout);
			if (err < 0)
				return err;

			if (peerSendBufSize == 0) {
				SystemClock.sleep(50);
				return 0;
			}
			if (expLen > peerSendBufSize)
				expLen = peerSendBufSize;
		}

		byte[] tempBuffer = new byte[expLen];
		int bytes_recved = recvPaxFrames(tempBuffer, expLen, timeout);

		if (bytes_recved > 0)
			System.arraycopy(tempBuffer, 0, recvBuffer, offset, bytes_recved);

		tempBuffer = null;
		return bytes_recved;
	}

	/**
	 * Returns null only when the status query failed with -1. Other status failures and an empty
	 * peer both give an empty array.
	 */
	private byte[] recvPaxAll() {
		int retLen = getPaxStatus(200);
		if (retLen < 0) {
			GLCommDebug.error("CommUsbHost", "cmdStatus=" + retLen);
			if (retLen == -1)
				return null;
			else
				return new byte[0];
		}

		if (peerSendBufSize == 0) {
			GLCommDebug.debug("CommUsbHost", "_pax_recv_all-no data");
			SystemClock.sleep(50);
			return new byte[0];
		}

		// collect the data as it actually arrives instead of sizing a buffer from the reported length
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[PAX_USB_DATA_BUF_LEN - 4];
		int remaining = peerSendBufSize;
		while (remaining > 0) {
			// For a reported size of 1300, the passes read 508, 508 and 284 bytes. A pass that
			// returns nothing ends the loop early with what was collected.
			int toBeReadLen = Math.min(remaining, chunk.length);
			retLen = recvPaxFrames(chunk, toBeReadLen, 200);
			if (retLen <= 0)
				break;
			received.write(chunk, 0, retLen);
			remaining -= retLen;
		}
		return received.toByteArray();
	}

	/**
	 * Splits expLen into read commands of at most 508 bytes. If a later command fails, the bytes
	 * already read are returned; only a failure on the first command returns its code.
	 */
	private int recvPaxFrames(byte[] recvBuffer, int expLen, int timeout) {
		byte[] pbuf = new byte[PAX_USB_DATA_BUF_LEN];
		int offset = 0;

		while (offset < expLen) {
			int toBeReadLen = 0;
			if ((expLen - offset) > (PAX_USB_DATA_BUF_LEN - 4))
				toBeReadLen = PAX_USB_DATA_BUF_LEN - 4;
			else
				toBeReadLen = expLen - offset;

			int cmdRet = recvPaxCommand(pbuf, toBeReadLen, timeout);
			if (cmdRet <= 0) {
				pbuf = null;
				if (offset != 0)
					return offset;
				else
					return cmdRet;
			}
			// The reply payload starts after the 4-byte header in pbuf.
			System.arraycopy(pbuf, 4, recvBuffer, offset, cmdRet);
			offset += cmdRet;
		}

		pbuf = null;
		return offset;
	}

	/**
	 * 1200 bytes go out as frames of 508, 508 and 184 payload bytes, which is 512, 512 and 188
	 * bytes on the wire. Returns the bytes acknowledged before the first failed frame, or the
	 * failure code if the first frame fails.
	 */
	private int sendPaxFrames(byte[] buffer) {
		int expLen = buffer.length;
		byte[] pbuf = new byte[PAX_USB_DATA_BUF_LEN];

		int offset = 0;
		while (offset < expLen) {
			int toBeSendLen = 0;
			if ((expLen - offset) > (PAX_USB_DATA_BUF_LEN - 4))
				toBeSendLen = PAX_USB_DATA_BUF_LEN - 4;
			else
				toBeSendLen = expLen - offset;

			// payload follows the 4-byte frame header
			System.arraycopy(buffer, offset, pbuf, 4, toBeSendLen);

			int cmdRet = sendPaxCommand(pbuf, toBeSendLen, 200);
			if (cmdRet <= 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut ret:" + cmdRet + "\n");
				pbuf = null;

				if (offset != 0)
					return offset;
				else
					return cmdRet;
			}

			offset += cmdRet;
		}

		pbuf = null;
		return offset;
	}

	/**
	 * buffer must hold len + 4 bytes with the payload already at offset 4. Returns len once an ACK
	 * arrives, or -1 after RESEND_TIMES failed attempts. A zero length returns 0 without using a
	 * sequence number.
	 */
	private int sendPaxCommand(byte[] buffer, int len, int timeout) {
		int err = 0;
		byte[] pAck = new byte[USB_RESPONSE_LEN];

		if (len == 0)
			return 0;

		// Sequence numbers are 4 bits and wrap from 15 to 0. All retries of one command reuse the
		// same number, and the reply must echo it.
		seq = (byte) ((seq + 1) & 0x0F);

		int i = 0;
		for (i = 0; i < RESEND_TIMES; ++i) {
			// header: seq, command, little-endian payload length
			buffer[0] = seq;
			// The command byte is rewritten on every attempt because addPaxChecksum ORs into its
			// high nibble. Reusing the previous attempt's value would corrupt the checksum.
			buffer[1] = 0;
			buffer[2] = (byte) (len & 0xFF);
			buffer[3] = (byte) ((len >> 8) & 0xFF);
			addPaxChecksum(buffer);

			int ret = bulkOutPaxData(buffer, USB_PROTOCOL_LEN + len, timeout);
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut0 err:" + ret + " seq:" + seq + "\n");

				if (err == 0) {
					err = -1;
				}

				handleBulkError();

				continue;
			}

			ret = bulkInData(pAck, USB_RESPONSE_LEN, timeout);
			if (ret != USB_RESPONSE_LEN) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut1 err:" + ret + " seq:" + seq + "\n");

				if (err == 0) {
					err = -2;
				}

				handleBulkError();

				continue;
			}

			// The checksum must be checked first. verifyPaxChecksum clears the high nibbles, and
			// only after that can bytes 0 and 1 be compared with the command and seq.
			ret = verifyPaxChecksum(pAck);
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut verify err! seq:" + seq + "\n");

				if (err == 0) {
					err = -3;
				}
				continue;
			}

			if (pAck[1] != USB_CMD_PRINT_ACK) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + pAck[1] + " seq:" + seq + "\n");

				if (err == 0) {
					err = -4;
				}

				continue;
			}

			if (pAck[0] != seq) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + pAck[1] + "\n");

				if (err == 0) {
					err = -5;
				}

				handleBulkError();

				continue;
			}

			pAck = null;
			return len;
		}
		pAck = null;
		return -1;
	}

	/**
	 * Sends a 6-byte read request: a header with length 2, then the wanted length little-endian.
	 * The reply is read into the same buffer, so buffer must hold len + 4 bytes. Returns the
	 * payload length, or 0 when the peer has nothing. After all retries fail it returns the code
	 * of the first failure (-1 to -5).
	 */
	private int recvPaxCommand(byte[] buffer, int len, int timeout) {
		int err = 0;
		seq = (byte) ((seq + 1) & 0x0F);

		int i;
		for (i = 0; i < RESEND_TIMES; ++i) {
			buffer[0] = seq;
			buffer[1] = USB_CMD_READ_DATA;
			// For len 508, bytes 4 and 5 become 0xFC and 0x01.
			buffer[2] = 2;
			buffer[3] = 0;

			buffer[4] = (byte) (len & 0xFF);
			buffer[5] = (byte) ((len >> 8) & 0xFF);
			addPaxChecksum(buffer);

			int ret = bulkOutPaxData(buffer, 6, timeout);
			if (ret != 6) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:" + seq + "\n");

				if (err == 0) {
					err = -1;
				}

				handleBulkError();

				continue;
			}
			// The reply overwrites the request, and its payload follows a 4-byte header.
			int retLen = bulkInData(buffer, len + SUB_CONTENT_DATA_LEN, timeout);
			if (retLen < 0) {
				GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 err:" + retLen + " seq:" + seq + "\n");

				if (err == 0) {
					err = -2;
				}

				handleBulkError();

				continue;
			}

			if (retLen == 0) {
				GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 return 0 " + " seq:" + seq + "\n");
				return 0;
			}

			ret = verifyPaxChecksum(buffer);
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn verify err! seq:" + seq + "\n");

				if (err == 0) {
					err = -3;
				}
				continue;
			}

			if (buffer[0] != seq) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn id err:" + buffer[0] + " seq:" + seq + "\n");

				if (err == 0) {
					err = -4;
				}

				handleBulkError();

				continue;
			}

			// The peer answers with an ACK instead of data when it has nothing to send.
			if (buffer[1] == USB_CMD_PRINT_ACK) {
				GLCommDebug.debug("CommUsbHost", "cmdBulkIn:protocol indicate data len = 0");
				return 0;
			}

			// USB_CMD_READ_PASS has the same value as USB_CMD_READ_DATA, so the request and the
			// data reply carry the same command byte.
			if (buffer[1] == USB_CMD_READ_PASS) {
				int dataLen = 0;

				dataLen |= (buffer[2]) & 0xFF;
				dataLen |= ((buffer[3] << 8) & 0xFF00);
				GLCommDebug.debug("CommUsbHost",
						"cmdBulkIn:protocol indicate data len:" + dataLen + " real len:" + (retLen - SUB_CONTENT_DATA_LEN));

				// If the header length disagrees with what arrived, the count actually received is
				// returned.
				if (retLen == (dataLen + SUB_CONTENT_DATA_LEN))
					return dataLen;
				else
					return retLen - SUB_CONTENT_DATA_LEN;
			}

			GLCommDebug.error("CommUsbHost", "cmdBulkIn seq err:" + buffer[1] + "\n");
			if (err == 0) {
				err = -5;
			}

			handleBulkError();

			continue;
		}

		return err;
	}

	/**
	 * Reads in pieces of at most inMaxPacketSize, so findEndpoints must have run first. A failed
	 * or empty transfer ends the loop and keeps what was read. If nothing was read yet, it returns
	 * 0 for an empty transfer and -100 for an error.
	 */
	@SuppressLint("NewApi")
	private int bulkInData(byte[] recvBuffer, int expLen, int timeout) {
		int hasRecvedLen = 0;

		while (hasRecvedLen < expLen) {
			int toBeRecvLen = 0;
			if (expLen - hasRecvedLen > inMaxPacketSize)
				toBeRecvLen = inMaxPacketSize;
			else
				toBeRecvLen = expLen - hasRecvedLen;

			int ret = mDeviceConnection.bulkTransfer(mEndpointIn, recvBuffer, hasRecvedLen, toBeRecvLen, timeout);
			GLCommDebug.debug("CommUsbHost", "mDeviceConnectionBulkTransferIn ret = " + ret);
			if (ret > 0) {
				hasRecvedLen += ret;
				GLCommDebug.debug("CommUsbHost", "mDeviceConnectionBulkTransferIn hasRecvedLen=" + hasRecvedLen);
			} else {
				if (hasRecvedLen > 0)
					GLCommDebug.debug("CommUsbHost", "###mDeviceConnectionBulkTransferIn hasRecvedLen=" + hasRecvedLen);
				else if (ret == 0)
					return 0;
				else
					return -100;
				break;
			}
		}

		// a transfer that is an exact multiple of the packet size is followed by a zero-length packet
		if (hasRecvedLen > 0 && (hasRecvedLen % inMaxPacketSize) == 0) {
			GLCommDebug.info("CommUsbHost", "@@@cmdBulkIn :hasRecvedLen data len =" + hasRecvedLen);
			processZeroLengthPacket();
		}

		return hasRecvedLen;
	}

	/**
	 * Writes in pieces of at most outMaxPacketSize. A failed transfer returns -1 and drops the
	 * count already written. Raw sends use this method as well.
	 */
	@SuppressLint("NewApi")
	private int bulkOutPaxData(byte[] buffer, int totalLen, int timeout) {
		int hasSendLen = 0;

		while (hasSendLen < totalLen) {
			int toBeSendLen = 0;
			if (totalLen - hasSendLen > outMaxPacketSize)
				toBeSendLen = outMaxPacketSize;
			else
				toBeSendLen = totalLen - hasSendLen;

			int ret = mDeviceConnection.bulkTransfer(mEndpointOut, buffer, hasSendLen, toBeSendLen, timeout);
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "bulkTransfer-Out err:" + ret);
				handleBulkError();
				return -1;
			}
			hasSendLen += ret;
		}
		return hasSendLen;
	}

	/**
	 * Queries the peer with an empty ACK-type frame and expects a 20-byte reply carrying its
	 * buffer sizes. Returns 0 on success. Otherwise, after RESEND_TIMES attempts, it returns the
	 * code of the first failure (-1 to -6).
	 */
	private int getPaxStatus(int timeout) {
		byte[] status = new byte[65];
		int err = 0;
		seq = (byte) ((seq + 1) & 0x0F);

		for (int i = 0; i < RESEND_TIMES; ++i) {
			status[0] = seq;
			status[1] = USB_CMD_PRINT_ACK;
			status[2] = 0;
			status[3] = 0;
			addPaxChecksum(status);
			int ret = bulkOutPaxData(status, USB_PROTOCOL_LEN, timeout);
			if (ret != USB_PROTOCOL_LEN) {
				GLCommDebug.error("CommUsbHost", "get status0 err:" + ret + " seq:" + seq + "\n");
				if (err == 0) {
					err = -1;
				}
				handleBulkError();
				continue;
			}
			ret = bulkInData(status, USB_RESPONSE_LEN, timeout);
			if (ret != USB_RESPONSE_LEN) {
				GLCommDebug.error("CommUsbHost", "get status1 err:" + ret + " seq:" + seq + "\n");
				if (err == 0) {
					err = -2;
				}
				handleBulkError();
				continue;
			}
			ret = verifyPaxChecksum(status);
			if (ret != 0) {
				GLCommDebug.error("CommUsbHost", "status verfiy err seq:" + seq + "\n");
				if (err == 0) {
					err = -3;
				}
				continue;
			}
			if (status[0] != seq) {
				GLCommDebug.error("CommUsbHost", "status seq err:" + seq + " " + status[0] + "\n");
				if (err == 0) {
					err = -4;
				}
				continue;
			}
			if (status[1] != USB_CMD_PRINT_ACK) {
				GLCommDebug.error("CommUsbHost", "status id err:" + status[1] + "\n");
				if (err == 0) {
					err = -5;
				}
				continue;
			}
			// peer buffer sizes are little-endian ints at offsets 12 and 16
			peerSendBufSize = 0;
			peerRecvBufSize = 0;
			peerSendBufSize = Convert.getInstance().intFromByteArray(status, 12, Convert.EEndian.LITTLE_ENDIAN);
			peerRecvBufSize = Convert.getInstance().intFromByteArray(status, 16, Convert.EEndian.LITTLE_ENDIAN);

			// Negative sizes are reset to 0 so later reads are never sized from them.
			if (peerSendBufSize < 0 || peerRecvBufSize < 0) {
				GLCommDebug.error("CommUsbHost", "status buffer size err:" + peerSendBufSize + " " + peerRecvBufSize + "\n");
				peerSendBufSize = 0;
				peerRecvBufSize = 0;
				if (err == 0) {
					err = -6;
				}
				continue;
			}

			GLCommDebug.debug("CommUsbHost", "peer device send buffer size:" + peerSendBufSize);
			GLCommDebug.debug("CommUsbHost", "peer device recv buffer size:" + peerRecvBufSize);

			status = null;
			return 0;
		}
		return err;
	}

	// XOR checksum over the frame, stored in the high nibbles of the first two bytes
	private void addPaxChecksum(byte[] rbuf) {
		// Bytes from offset 2 up to the header length plus 4 are XORed, then the low nibbles of
		// bytes 0 and 1. Byte 1's high nibble is ORed in, so it must be clear on entry. Example:
		// seq 3, command 0, length 1, payload 0x41 gives sum 0x43, so byte 0 becomes 0x43 and byte
		// 1 becomes 0x30.
		int dataLen = 0, i;
		byte sum = 0;

		dataLen |= ((rbuf[3] << 8) & 0xFF00);
		dataLen |= ((rbuf[2]) & 0xFF);
		dataLen += 4;
		for (i = 2; i < dataLen; ++i)
			sum = (byte) (sum ^ rbuf[i]);
		sum = (byte) (sum ^ (rbuf[0] & 0x0f));
		sum = (byte) (sum ^ (rbuf[1] & 0x0f));
		rbuf[0] = (byte) ((rbuf[0] & 0x0f) | (sum & 0xf0));
		rbuf[1] |= ((sum << 4) & 0xf0);
	}

	private int handleBulkError() {
		return 0;
	}

	// checks the checksum written by addPaxChecksum and clears it from the header
	private int verifyPaxChecksum(byte[] rbuf) {
		int dataLen = 0, i;
		byte sum = 0, sum1 = 0;
		dataLen |= ((rbuf[3] << 8) & 0xFF00);
		dataLen |= ((rbuf[2]) & 0xFF);
		dataLen += 4;
		// A header length larger than the buffer returns -2 and leaves the buffer unchanged. A
		// checksum mismatch returns -1.
		if (dataLen > rbuf.length) {
			GLCommDebug.error("CommUsbHost", "verify_checksum:dn=" + dataLen + ",buffer len=" + rbuf.length + ",dn > buffer len");
			return -2;
		}
		for (i = 2; i < dataLen; ++i)
			sum = (byte) (sum ^ rbuf[i]);
		sum = (byte) (sum ^ (rbuf[0] & 0x0F));
		sum = (byte) (sum ^ (rbuf[1] & 0x0F));
		sum1 = (byte) ((rbuf[1] >> 4) & 0x0F);
		sum1 |= (byte) (rbuf[0] & 0xF0);
		if (sum != sum1)
			return -1;
		// Clearing the high nibbles leaves the plain sequence number and command byte for the
		// caller to compare.
		rbuf[0] &= 0x0F;
		rbuf[1] &= 0x0F;
		return 0;
	}

	/**
	 * Blocks until setResultKnown is called or the timeout passes. The timeout is checked after
	 * each one-second wait, so a 2500 ms timeout ends after about 3 s.
	 */
	class PermissionWaiter {

		private boolean resultKnown = false;

		public synchronized void setResultUnKnown() {
			resultKnown = false;
		}

		public synchronized void setResultKnown() {
			resultKnown = true;
			notifyAll();
		}

		public synchronized void waitForResult(int timeout) throws InterruptedException {
			long startTime = System.currentTimeMillis();
			long endTime = startTime + timeout;
			while (!resultKnown) {
				wait(1000);
				if (endTime <= System.currentTimeMillis()) {
					// Timing out also marks the result known, so a further wait returns at once
					// until setResultUnKnown is called.
					resultKnown = true;
					break;
				}
			}
		}
	}

	int permissionResult = -1;

	/**
	 * Returns 0 when permission is already held or is granted. Returns -1 when it is denied or no
	 * answer comes within the timeout. A grant counts only when the broadcast carries the device.
	 */
	private int requestPermission(UsbDevice device, int timeout) {
		GLCommDebug.debug("CommUsbHost", ">>>try request permission");
		permissionResult = -1;
		mPermissionWaiter = new PermissionWaiter();
		if (!usbManager.hasPermission(device)) {
			GLCommDebug.info("CommUsbHost", "No permission, request permission");
			IntentFilter usbPerFilter = new IntentFilter("com.android.usbcontroller.USB_PERMISSION");
			BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
				@SuppressLint("InlinedApi")
				public void onReceive(Context context, Intent intent) {
					GLCommDebug.debug("CommUsbHost", "mUsbPermissionActionReceiver\n");
					String action = intent.getAction();
					if ("com.android.usbcontroller.USB_PERMISSION".equals(action)) {
						synchronized (this) {
							UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								if (device != null) {
									GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
									permissionResult = 0;
								}
							} else {
								GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
								permissionResult = -1;
							}
						}
						mPermissionWaiter.setResultKnown();
					}
				}
			};
			ctx.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter);
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0,
					new Intent("com.android.usbcontroller.USB_PERMISSION"), 0);
			usbManager.requestPermission(device, mPermissionIntent);
			GLCommDebug.debug("CommUsbHost", "wait permation start....");
			mPermissionWaiter.setResultUnKnown();
			try {
				mPermissionWaiter.waitForResult(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GLCommDebug.debug("CommUsbHost", "request permission end");
		} else {
			permissionResult = 0;
			GLCommDebug.debug("CommUsbHost", "Has permission");
		}

		return permissionResult;
	}

	private ArrayList<UsbInterface> listInterfaces(UsbDevice usbDevice) {
		ArrayList<UsbInterface> deviceInferfaces = new ArrayList<UsbInterface>();
		deviceInferfaces.clear();
		int intfCount = usbDevice.getInterfaceCount();
		GLCommDebug.debug("CommUsbHost", "findInterface-count : " + intfCount);
		for (int i = 0; i < intfCount; i++) {
			UsbInterface intf = usbDevice.getInterface(i);
			deviceInferfaces.add(intf);

			GLCommDebug.debug("CommUsbHost", "------------" + i + "------------");
			GLCommDebug.debug("CommUsbHost", "usbInterface-getId : " + intf.getId());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceClass : " + intf.getInterfaceClass());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceSubclass : " + intf.getInterfaceSubclass());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceProtocol : " + intf.getInterfaceProtocol());
			GLCommDebug.debug("CommUsbHost", "---------------------------------");
		}
		return deviceInferfaces;
	}

	private UsbInterface findSpecialInterface(UsbDevice usbDevice, int interfaceClass, int interfaceSubclass,
			int interfaceProtocol) {
		GLCommDebug.debug("CommUsbHost", "try find specilInterface");
		int intfCount = usbDevice.getInterfaceCount();
		GLCommDebug.debug("CommUsbHost", "findInterface-count : " + intfCount);

		for (int i = 0; i < intfCount; i++) {
			UsbInterface intf = usbDevice.getInterface(i);

			if (intf.getInterfaceClass() == interfaceClass && intf.getInterfaceSubclass() == interfaceSubclass
					&& intf.getInterfaceProtocol() == interfaceProtocol) {
				GLCommDebug.debug("CommUsbHost",
						"found sepcial interface <interfaceClass=" + interfaceClass + " interfaceSubclass=" + interfaceSubclass
								+ " interfaceProtocol=" + interfaceProtocol);
				return intf;
			}
		}

		GLCommDebug.error("CommUsbHost", "Not found sepcial interface <interfaceClass=" + interfaceClass + " interfaceSubclass="
				+ interfaceSubclass + " interfaceProtocol=" + interfaceProtocol);
		return null;
	}

	/**
	 * Closes any earlier connection first, so only one stays open. Tries a normal claim, then a
	 * forced one; per the Android API, forcing detaches a kernel driver bound to the interface. If
	 * both fail, the new connection is closed.
	 */
	private boolean openAndClaimInterface() {
		if (mDeviceConnection != null) {
			if (claimedInterface != null) {
				mDeviceConnection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug("CommUsbHost", "release intf\n");
			}
			mDeviceConnection.close();
			mDeviceConnection = null;
			GLCommDebug.debug("CommUsbHost", "close device");
		}

		UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
		if (usbDeviceConnection != null) {
			if (usbDeviceConnection.claimInterface(selectedInterface, false)) {
				GLCommDebug.debug("CommUsbHost", "claim interface-false succeeded");
				mDeviceConnection = usbDeviceConnection;
				claimedInterface = selectedInterface;
				return true;
			} else {
				GLCommDebug.error("CommUsbHost", "claim interface-false failed, try claim interface-true");
				if (usbDeviceConnection.claimInterface(selectedInterface, true)) {
					GLCommDebug.debug("CommUsbHost", "claim interface-true succeeded");
					mDeviceConnection = usbDeviceConnection;
					claimedInterface = selectedInterface;
					return true;
				} else {
					GLCommDebug.error("CommUsbHost", "claim interface-true failed");
					usbDeviceConnection.close();
					return false;
				}
			}
		} else {
			GLCommDebug.error("CommUsbHost", "open usb device failed");
			return false;
		}
	}

	/**
	 * Takes the first OUT endpoint and the first endpoint of another direction whose type matches
	 * usbEpType, and records their max packet sizes for chunking. Success needs only one of them;
	 * a missing one stays null, and send or recv then throws.
	 */
	private boolean findEndpoints() {
		GLCommDebug.debug("CommUsbHost", "findEndpoints");
		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;
		UsbEndpoint endpoint = null;
		GLCommDebug.debug("CommUsbHost", "endpoint count = " + claimedInterface.getEndpointCount());
		for (int i = 0; i < claimedInterface.getEndpointCount(); ++i) {
			endpoint = claimedInterface.getEndpoint(i);
			// Stops once both endpoints are found, but never before index 2.
			if (epOut != null && epIn != null && i >= 2)
				break;
			GLCommDebug.debug("CommUsbHost", "############" + i + "###########");
			GLCommDebug.debug("CommUsbHost", "ep type = " + endpoint.getType());
			GLCommDebug.debug("CommUsbHost", "ep direction = " + endpoint.getDirection());
			GLCommDebug.debug("CommUsbHost", "ep endpoint number = " + endpoint.getEndpointNumber());
			GLCommDebug.debug("CommUsbHost", "ep endpoint addr = " + endpoint.getAddress());
			if (endpoint.getType() == usbEpType) {
				if (epOut == null && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				{
					epOut = endpoint;
					GLCommDebug.debug("CommUsbHost", "find epOut endpoints success : " + endpoint.getAddress());
					outMaxPacketSize = epOut.getMaxPacketSize();
					GLCommDebug.debug("CommUsbHost", "epOut endpoint getMaxPacketSize = " + outMaxPacketSize);
				} else if (epIn == null) {
					epIn = endpoint;
					GLCommDebug.debug("CommUsbHost", "find epIn endpoints success : " + endpoint.getAddress());
					inMaxPacketSize = epIn.getMaxPacketSize();
					GLCommDebug.debug("CommUsbHost", "epIn endpoint getMaxPacketSize = " + inMaxPacketSize);
				}
			}
		}
		if (epOut == null && epIn == null) {
			GLCommDebug.error("CommUsbHost", "epOut & epIn Not found");
			return false;
		} else if ((epOut != null && outMaxPacketSize == -1) || (epIn != null && inMaxPacketSize == -1)) {
			GLCommDebug.error("CommUsbHost", "epOut or epIn max size Not found");
			return false;
		} else {
			mEndpointOut = epOut;
			mEndpointIn = epIn;
			return true;
		}
	}

	private void processZeroLengthPacket() {
		// Only framed mode drains the zero-length packet, using a 10 ms timeout.
		if (isPaxProtocol) {
			GLCommDebug.info("CommUsbHost", "@@@processZeroLenPack-need recv the zero-length packet");
			byte[] temBuffer = new byte[0];
			int ret = mDeviceConnection.bulkTransfer(mEndpointIn, temBuffer, 0, 10);
			GLCommDebug.info("CommUsbHost", "@@@processZeroLenPack-ret=" + ret);
		}
	}

	BroadcastReceiver usbAttachReceiver = null;
	private int peerSendBufSize;
	private int peerRecvBufSize;
	private byte seq;

	private final static byte USB_CMD_READ_PASS = 0x01;
	private final static byte USB_CMD_READ_DATA = 0x01;
	private final static byte USB_CMD_PRINT_ACK = 0x02;
	private final static byte RESEND_TIMES = 3;
	private final static byte USB_PROTOCOL_LEN = 4;
	/**
	 * One frame on the wire; after the 4-byte header it carries at most 508 payload bytes.
	 */
	private static final int PAX_USB_DATA_BUF_LEN = 512;
	private static final int SUB_CONTENT_DATA_LEN = 4;
	/**
	 * Exact length of ACK and status replies.
	 */
	private static final int USB_RESPONSE_LEN = 20;

}
