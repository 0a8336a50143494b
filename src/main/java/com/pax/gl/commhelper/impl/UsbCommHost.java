/*
 * Drives a USB device from an Android host in one of two modes: devices classed as
 * USB_PAX_TRADITIONAL_UNREG or USB_PAX_TRADITIONAL_REG use a framed request/response protocol with
 * 4-byte checksummed headers, and every other device uses raw bulk transfers staged through a ring
 * buffer. Callers list attached devices with getPeerDevice, pick one with setUsbDevice, then call
 * connect, which gets permission, claims an interface, finds endpoints and registers a detach
 * listener. send, recv, recvNonBlocking and reset choose a path by paxProtocol. The framed path
 * builds on paxProtocolOut, paxProtocolIn and queryPeerStatus, which share a 4-bit sequence
 * counter, and both paths end in bulkTransferOut and bulkTransferIn on the claimed connection.
 * disconnect, also called by the detach broadcast, releases the interface, closes the connection
 * and clears the connected and receiving flags that the other operations check.
 */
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Usb communication host implementation {@link ICommUsbHost}
 * 
 */
class UsbCommHost extends BaseComm implements ICommUsbHost {
	/**
	 * Application context, so receivers registered in connect and requestUsbPermission stay tied
	 * to the application rather than to the caller's component.
	 */
	private Context context;

	private UsbManager usbManager = null;
	private UsbDevice device = null;
	/**
	 * Interface actually claimed on the open connection; disconnect and claimUsbInterface release
	 * it, and findEndpoints reads its endpoints.
	 */
	private UsbInterface claimedInterface = null;// current claimed interface
	/**
	 * Interface chosen by setUsbDevice, or filled in by connect from the class/subclass/protocol
	 * preferences when it is still null.
	 */
	private UsbInterface deviceInterface = null;
	/**
	 * Endpoint type findEndpoints must match; connect forces bulk when it picks the interface
	 * itself.
	 */
	private int transferType;// inteface's endpoints transfer type

	/**
	 * PAX special device flag, default true.<br>
	 * false: the peer status is queried before each pax protocol read
	 */
	private boolean paxSpecialDevice = true;

	/**
	 * Replaced on every requestUsbPermission call; the permission receiver signals the current
	 * instance.
	 */
	private PermissionWaiter permissionWaiter;
	private UsbEndpoint endpointOut = null;
	private UsbEndpoint endpointIn = null;
	/**
	 * Both packet sizes stay -1 until findEndpoints sets them, and the transfer loops split data
	 * by these sizes, so transfers assume a successful connect.
	 */
	private int maxPacketIn = -1;
	private int maxPacketOut = -1;
	/**
	 * Created only by setUsbDevice for non-traditional devices (5 KB); readBuffered reads from it
	 * without a null check, so raw-mode recv relies on setUsbDevice having run.
	 */
	private RingBuffer ringBuffer = null;

	/**
	 * Set only by claimUsbInterface after a successful claim; every bulk and control transfer goes
	 * through it.
	 */
	private UsbDeviceConnection connection = null;
	/**
	 * whether or not is pax proprietary protocol, default true
	 * */
	private boolean paxProtocol = true;

	/**
	 * Loop flag for recv; cancelRecv, reset and disconnect clear it from another thread to end a
	 * blocking recv early.
	 */
	private boolean receiving = false;
	/**
	 * Set at the very end of connect and cleared by disconnect; send, recv, reset and
	 * recvNonBlocking refuse to work while it is false.
	 */
	private boolean connected = false;

	// traditional pax usb device interface preferred properties
	private final int traditionalInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;
	private final int traditionalInterfaceSubclass = 0x00;
	private final int traditionalInterfaceProtocol = 0x00;

	// paydroid usb device interface preferred properties
	private final int paydroidInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
	private final int paydroidInterfaceSubclass = 0x00;
	private final int paydroidInterfaceProtocol = 0x00;

	private final int bulkTransferType = UsbConstants.USB_ENDPOINT_XFER_BULK;

	// pax traditional unreg product id
	private final int traditionalUnregProductId = 0x0101;// monitor, prolin,
															// allwinner pos

	// pax vendor ids
	private final int paxVendorIdOld = 0x1234;// pax/prolin/alinwiner paydroid
												// pos devices vendor id
	private final int paydroidUnregVendorId = 0x0327;// qualcomm based paydroid
														// pos devices vendor id
	private final int paxVendorIdNew = 0x2FB8;// new prolin/new paydroid pos
												// devices vendor id

	/**
	 * UsbDeviceType
	 * **/
	private enum UsbDeviceType {
		/**
		 * Result of getPaxDeviceType; the two TRADITIONAL values select the framed protocol and a
		 * vendor-specific interface, the two PAYDROID values select a CDC data interface, and
		 * USB_OTHER_VENDOR selects neither.
		 */
		USB_OTHER_VENDOR,
		USB_PAX_TRADITIONAL_UNREG,
		USB_PAX_PAYDROID_UNREG,
		USB_PAX_TRADITIONAL_REG,
		USB_PAX_PAYDROID_REG
	}

	/**
	 * Non-null exactly while a detach listener is registered, so connect registers once and
	 * disconnect unregisters once.
	 */
	private BroadcastReceiver detachReceiver = null;

	/**
	 * Both sizes are written only by queryPeerStatus; readPax and readAllPending read
	 * peerSendBufferSize right after a successful query to decide how much to request.
	 */
	private int peerSendBufferSize;// peer device send buffer size
	private int peerRecvBufferSize;// peer device recv buffer size
	/**
	 * Only the low 4 bits are used: each framed request adds 1 and masks with 0x0f, so 15 wraps to
	 * 0, and the peer's reply must echo the value.
	 */
	private byte sequence;

	/**
	 * Value holder filled by getPeerDevice: the device, its interfaces in index order, and whether
	 * getPaxDeviceType recognised it.
	 */
	private class UsbDeviceInfo implements IUsbDeviceInfo {
		private UsbDevice device;
		private ArrayList<UsbInterface> deviceInterfaces;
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
			return deviceInterfaces;
		}

		public void setDeviceInterfaces(ArrayList<UsbInterface> deviceInterfaces) {
			this.deviceInterfaces = deviceInterfaces;
		}

		public void setIsPaxDevice(boolean isPaxDevice) {
			this.paxDevice = isPaxDevice;
		}

		@Override
		public boolean isPaxDevice() {
			return paxDevice;
		}
	}

	/**
	 * Caches the system UsbManager and starts in framed mode; setUsbDevice later picks the real
	 * mode from the device's ids.
	 */
	public UsbCommHost(Context context) {
		this.context = context.getApplicationContext();
		usbManager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);
		paxProtocol = true;// by default is true-pax protocol
	}

	/**
	 * Returns an empty list when the system lacks the USB host feature; otherwise one entry per
	 * device reported by UsbManager, in the map's iteration order.
	 */
	@Override
	public ArrayList<IUsbDeviceInfo> getPeerDevice() {
		GLCommDebug.debug("CommUsbHost", ">>>GetPeerDevice");

		ArrayList<IUsbDeviceInfo> usbDevArry = new ArrayList<IUsbDeviceInfo>();

		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_USB_HOST)) {
			GLCommDebug.debug("CommUsbHost", "SUPPORT USB HOST!");
		} else {
			GLCommDebug.error("CommUsbHost", "NOT SUPPORT USB HOST!");
			return usbDevArry;
		}
		HashMap<String, UsbDevice> map = usbManager.getDeviceList();

		GLCommDebug.debug("CommUsbHost", "device count: " + map.size());

		for (UsbDevice device : map.values()) {
			GLCommDebug.debug("CommUsbHost", "name: " + device.getDeviceName());
			GLCommDebug.debug("CommUsbHost", "vid: " + device.getVendorId());
			GLCommDebug.debug("CommUsbHost", "pid: " + device.getProductId());

			UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
			usbDeviceInfo.setDevice(device);

			// Any recognised type, traditional or paydroid, registered or not, counts as a pax
			// device here.
			if (getPaxDeviceType(device) == UsbDeviceType.USB_OTHER_VENDOR) {
				usbDeviceInfo.setIsPaxDevice(false);
			} else {
				usbDeviceInfo.setIsPaxDevice(true);
			}

			ArrayList<UsbInterface> deviceInterfaces = listDeviceInterfaces(device);

			usbDeviceInfo.setDeviceInterfaces(deviceInterfaces);

			usbDevArry.add(usbDeviceInfo);
		}

		return usbDevArry;
	}

	/**
	 * Chooses the device, optional interface and endpoint type used by the next connect, and picks
	 * the protocol mode from the device's vendor and product ids; it does not open anything.
	 */
	@Override
	public void setUsbDevice(UsbDevice dev, UsbInterface deviceInterface,
			int endPointXferType) {
		// A null device leaves the previous selection and mode unchanged.
		if (dev == null) {
			return;
		}

		UsbDeviceType type = getPaxDeviceType(dev);
		// traditional pax devices use pax proprietary protocol
		if (type != UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
				&& type != UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
			// Raw mode needs the ring buffer; an existing one is kept, so repeated calls do not
			// replace buffered data.
			paxProtocol = false;
			if (ringBuffer == null)
				ringBuffer = new RingBuffer(5 * 1024);
		} else {
			paxProtocol = true;
		}
		this.device = dev;
		this.deviceInterface = deviceInterface;
		this.transferType = endPointXferType;
	}

	/**
	 * When false, every framed read first asks the peer how many bytes it holds (see readPax).
	 */
	@Override
	public void setPaxSpecialDevice(boolean isPaxSpecial) {
		paxSpecialDevice = isPaxSpecial;
	}

	/**
	 * Classifies by vendor id first, then by the top nibble of the product id for paxVendorIdNew;
	 * e.g. product id 0x2001 masks to 0x2000 and gives USB_PAX_PAYDROID_REG, 0x0102 masks to
	 * 0x0000 and gives USB_PAX_TRADITIONAL_REG, while 0x3001 falls through to USB_OTHER_VENDOR.
	 * paxVendorIdOld matches only together with traditionalUnregProductId, and
	 * paydroidUnregVendorId matches any product id.
	 */
	private UsbDeviceType getPaxDeviceType(UsbDevice foundUsbDevice) {
		if (foundUsbDevice.getVendorId() == paxVendorIdOld
				&& foundUsbDevice.getProductId() == traditionalUnregProductId) {
			GLCommDebug
					.debug("CommUsbHost",
							"getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner Paydroid device)");
			return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
		} else if (foundUsbDevice.getVendorId() == paydroidUnregVendorId) {
			GLCommDebug
					.debug("CommUsbHost",
							"getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm Paydroid device)");
			return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
		} else if (foundUsbDevice.getVendorId() == paxVendorIdNew) {
			// mask 0x0000F000 & productId, judge categories
			if ((foundUsbDevice.getProductId() & 0xF000) == 0x0000
					|| (foundUsbDevice.getProductId() & 0xF000) == 0x1000) {
				GLCommDebug
						.debug("CommUsbHost",
								"getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
				return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
			} else if ((foundUsbDevice.getProductId() & 0xF000) == 0x2000) {
				GLCommDebug
						.debug("CommUsbHost",
								"getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Paydroid device)");
				return UsbDeviceType.USB_PAX_PAYDROID_REG;
			}
		}
		GLCommDebug
				.debug("CommUsbHost",
						"getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
		return UsbDeviceType.USB_OTHER_VENDOR;
	}

	/**
	 * Steps run in a fixed order because each needs the previous: permission before openDevice,
	 * interface before claim, claim before the control transfer and endpoint search. Every failure
	 * throws CommException(1); only the endpoint failure calls disconnect to release the claimed
	 * interface.
	 */
	@Override
	public synchronized void connect() throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>connect");

		if (device == null) {
			GLCommDebug.error("CommUsbHost", "not set device to be connected");
			throw new CommException(1);
		}

		// connectTimeout comes from BaseComm; a negative result covers both a denial and a wait
		// that timed out.
		int ret = requestUsbPermission(device, connectTimeout);
		if (ret < 0) {
			GLCommDebug.error("CommUsbHost", "requestPermission error");
			throw new CommException(1);
		}

		// if no usb device interface was selected, find the preferred one
		UsbDeviceType type = getPaxDeviceType(device);
		// An interface given to setUsbDevice is kept as is; only a null one is replaced, and then
		// the endpoint type is forced to bulk.
		if (type == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
				|| type == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
			if (deviceInterface == null) {
				deviceInterface = findSpecialInterface(device,
						traditionalInterfaceClass,
						traditionalInterfaceSubclass,
						traditionalInterfaceProtocol);
				transferType = bulkTransferType;
			}
		} else if (type == UsbDeviceType.USB_PAX_PAYDROID_UNREG
				|| type == UsbDeviceType.USB_PAX_PAYDROID_REG) {
			if (deviceInterface == null) {
				deviceInterface = findSpecialInterface(device,
						paydroidInterfaceClass, paydroidInterfaceSubclass,
						paydroidInterfaceProtocol);
				transferType = bulkTransferType;
			}
		}

		// Reached for USB_OTHER_VENDOR devices without an explicit interface, or when no interface
		// matched the preferred class.
		if (deviceInterface == null) {
			GLCommDebug.error("CommUsbHost", "invalid device interface");
			throw new CommException(1);
		}

		if (!claimUsbInterface()) {
			GLCommDebug.error("CommUsbHost", "claimInterface error");
			throw new CommException(1);
		}

		// prefer pax traditional pos devices-initiate a basic control transfer
		// to synchronize data transfer protocol
		if (type == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
				|| type == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
			GLCommDebug.debug("CommUsbHost", "set pax transfer protocol to v2.00");
			// Only traditional devices get this control transfer; a negative result is just logged
			// and connect goes on.
			ret = connection.controlTransfer(0x40, 0x01, 0x0200, 0, null, 0,
					200);
			if (ret < 0) {
				GLCommDebug.warn("CommUsbHost", "controlTransfer err:" + ret);// never
																			// mind
																			// here
			}
		}

		// Needs claimedInterface, which claimUsbInterface has just set.
		if (!findEndpoints()) {
			GLCommDebug.error("CommUsbHost", "findEndpoints error");
			disconnect();
			throw new CommException(1);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		// The receiver outlives a single connect; a second connect without disconnect reuses the
		// one already registered.
		if (detachReceiver == null) {
			detachReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();
					UsbDevice usbDeviceReceiver = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (null != usbDeviceReceiver) {
						GLCommDebug.debug("CommUsbHost",
								"vid=" + usbDeviceReceiver.getVendorId());
						GLCommDebug.debug("CommUsbHost",
								"pid=" + usbDeviceReceiver.getProductId());

						if (UsbManager.ACTION_USB_DEVICE_ATTACHED
								.equals(action)) {
							GLCommDebug.debug("CommUsbHost",
									"ACTION_USB_DEVICE_ATTACHED");
						} else if (UsbManager.ACTION_USB_DEVICE_DETACHED
								.equals(action)) {
							GLCommDebug.warn("CommUsbHost",
									">>>ACTION_USB_DEVICE_DETACHED");
							if (device != null) {
								// The device counts as ours only if id, name, vendor and product
								// all match, so detaching a different device leaves this
								// connection alone.
								if (usbDeviceReceiver.getDeviceId() == device
										.getDeviceId()
										&& usbDeviceReceiver.getDeviceName()
												.equals(device.getDeviceName())
										&& usbDeviceReceiver.getVendorId() == device
												.getVendorId()
										&& usbDeviceReceiver.getProductId() == device
												.getProductId()) {
									GLCommDebug.warn("CommUsbHost",
											">>>call disconnect");
									disconnect();
								}
							}
						}
					}
				}
			};

			// Registered only after the device is fully set up, so earlier failures leave no
			// listener to unregister.
			context.registerReceiver(detachReceiver, filter);
		}
		// Set last, so send and recv see a connected state only after endpoints are known.
		connected = true;
		GLCommDebug.debug("CommUsbHost", ">>>connect success");
	}

	/**
	 * Not synchronized, so the detach receiver or another thread can call it while recv holds the
	 * lock; clearing receiving first ends that recv loop. Safe to call repeatedly: each release
	 * and unregister is guarded by a null check.
	 */
	@Override
	public void disconnect() {
		GLCommDebug.debug("CommUsbHost", ">>>disconnect");
		// Both flags are cleared before the device is touched, so a concurrent send or recv sees
		// the disconnected state right away.
		receiving = false;
		connected = false;

		if (ringBuffer != null)
			ringBuffer.reset();

		// The interface is released before the connection is closed; claimedInterface is cleared
		// so a later connect or disconnect does not release it twice.
		if (connection != null) {
			if (claimedInterface != null) {
				connection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug("CommUsbHost", "release inteface");
			}
			connection.close();
			GLCommDebug.debug("CommUsbHost", "device connection close");
		}

		// Unregistering and nulling the field lets the next connect register a fresh listener.
		if (detachReceiver != null) {
			context.unregisterReceiver(detachReceiver);
			detachReceiver = null;
		}
	}

	/**
	 * Throws CommException(2) when not connected, when no OUT endpoint was found, or when the
	 * transfer returns a negative count.
	 */
	@Override
	public synchronized void send(byte[] sendData) throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>send, data len=" + sendData.length);

		if (connection == null || !connected) {
			GLCommDebug.error("CommUsbHost", "send error - not connected");
			throw new CommException(2);
		}

		if (endpointOut == null) {
			GLCommDebug.error("CommUsbHost", "send error -mEndpointOut==null");
			throw new CommException(2);
		}

		int ret = 0;

		// Framed mode splits data into checksummed chunks of at most 508 bytes, each one
		// acknowledged by the peer; raw mode writes the bytes as they are, split only by
		// maxPacketOut.
		if (paxProtocol) {
			// pax usb protocol
			GLCommDebug.debug("CommUsbHost", ">>>pax protocol send");
			ret = sendPaxChunks(sendData);
		} else {// standard usb bulk transfer
			ret = bulkTransferOut(sendData, sendData.length,
					getSendTimeout());
		}

		// sendPaxChunks returns a positive partial count when a later chunk fails, so a partly
		// sent buffer does not throw here.
		if (ret < 0) {
			GLCommDebug.error("CommUsbHost", "send error " + ret);
			throw new CommException(2);
		}

		GLCommDebug.debug("CommUsbHost", "send success, send bytes=" + ret);
	}

	/**
	 * Blocks until expLen bytes arrive, the recv timeout passes, or receiving is cleared; returns
	 * whatever was read, possibly fewer bytes or an empty array. Only a -1 from a read step throws
	 * CommException(3); other negative codes just start another round.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>recv, expLen=" + expLen);

		if (connection == null || !connected) {
			GLCommDebug.error("CommUsbHost", "recv error - not connected");
			throw new CommException(3);
		}

		if (endpointIn == null) {
			GLCommDebug.error("CommUsbHost", "recv error -mEndpointIn==null");
			throw new CommException(3);
		}

		// Zero or negative lengths return an empty array without touching the device.
		if (expLen <= 0) {
			GLCommDebug.warn("CommUsbHost", "expect len <=0, nothing to do");
			return new byte[0];
		}

		// One output array is filled in place across rounds; readCount is the offset for the next
		// read.
		byte[] buffer = new byte[expLen];
		receiving = true;

		// Uses the wall clock, so a round that starts just before endTime can still run its full
		// 200 or 100 ms timeout.
		long endTime = System.currentTimeMillis() + getRecvTimeout();

		int readCount = 0;
		// e.g. expLen 10 with 6 bytes received before the deadline exits here on time and returns
		// a copied 6-byte array.
		while (receiving && readCount < expLen
				&& System.currentTimeMillis() < endTime) {
			int ret = 0;
			if (paxProtocol) {
				// pax recv
				GLCommDebug.debug("CommUsbHost", ">>>pax protocol recv,"
						+ "remaining data len =" + (expLen - readCount));

				// Each framed round asks for all remaining bytes with a 200 ms transfer timeout;
				// readPax may cap this to the peer's pending count and readPaxChunk caps it to
				// 508.
				ret = readPax(buffer, readCount, expLen - readCount,
						200);

			} else {// normal recv
				GLCommDebug.debug("CommUsbHost", ">>>normal recv,"
						+ "remaining data len =" + (expLen - readCount));

				// A round that finds the ring buffer empty only fills it and returns 0; the next
				// round then copies the bytes out.
				ret = readBuffered(buffer, readCount, expLen - readCount, 100);
			}
			if (ret > 0) {
				readCount += ret;
			}
			// A 0 or other negative result is not an error; the loop simply polls again until the
			// deadline.
			if (ret == -1) {
				GLCommDebug.error("CommUsbHost", "recv -1 error");
				throw new CommException(3);
			}
		}

		receiving = false;

		// A short read is copied into an exact-length array so callers can use length as the byte
		// count.
		if (readCount > 0) {
			// get exact expected or some length of data
			GLCommDebug.debug("CommUsbHost", "recved len=" + readCount);

			// some number of data, not enough
			if (readCount < expLen) {
				GLCommDebug.warn("CommUsbHost", "recv not enough data");
				// not enough data, modify the buffer's length
				byte[] temp = new byte[readCount];
				System.arraycopy(buffer, 0, temp, 0, readCount);
				return temp;
			} else {
				return buffer;
			}
		}
		// recv nothing
		GLCommDebug.debug("CommUsbHost", "recv nothing ");
		return new byte[0];
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		if (connected) {
			return IComm.EConnectStatus.CONNECTED;
		}
		return IComm.EConnectStatus.DISCONNECTED;
	}

	/**
	 * Only clears the flag; a recv in progress notices it at the next loop check, after its
	 * current transfer finishes.
	 */
	@Override
	public void cancelRecv() {
		receiving = false;
	}

	/**
	 * Discards pending input. Raw mode empties the ring buffer and then polls the endpoint until a
	 * 100 ms read returns nothing; framed mode reads only one chunk of at most 508 bytes from the
	 * peer.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void reset() {
		GLCommDebug.debug("CommUsbHost", ">>>reset");
		receiving = false;

		if (connection == null || !connected) {
			GLCommDebug.debug("CommUsbHost", "reset - not connected");
			return;
		}

		if (endpointIn == null) {
			GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
			return;
		}

		if (!paxProtocol) {
			if (ringBuffer != null)
				ringBuffer.reset();
			// Ends only when a read returns no bytes, so a device that keeps sending keeps this
			// loop running.
			while (true) {
				byte[] retBytes = readAvailable();
				if (retBytes.length <= 0) {
					GLCommDebug.debug("CommUsbHost", "clear cache buffer success");
					break;
				}
			}
		} else {
			// clear PAX's protocol internal buffer data
			readAllPending();
		}
	}

	/**
	 * Returns at most one read's worth of data: up to 1024 bytes in raw mode, or up to 508 framed
	 * bytes; an empty array means not connected, no data, or a non-fatal framed error.
	 */
	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.debug("CommUsbHost", ">>>recvNonBlocking");

		if (connection == null || !connected) {
			GLCommDebug.debug("CommUsbHost", "recvNonBlocking - not connected");
			return new byte[0];
		}

		if (endpointIn == null) {
			GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
			return new byte[0];
		}

		if (paxProtocol) {
			// pax recv

			byte[] retBytes = readAllPending();

			// null is readAllPending's signal that the status request could not be written (-1).
			if (retBytes == null) {
				GLCommDebug.error("CommUsbHost", "recv -1 error");
				throw new CommException(3);
			}

			return retBytes;
		} else {// normal recv
			return readAvailable();
		}
	}

	/**
	 * Returns the bytes copied into buffer, or 0 after refilling the ring buffer with one transfer
	 * of up to maxPacketIn bytes; transfer errors are swallowed and also give 0.
	 */
	private int readBuffered(byte[] buffer, int offset, int expLen,
			int timeout) {
		int ringBufferAvailable = ringBuffer.available();

		// e.g. with 300 bytes buffered and expLen 100, copies 100 and leaves 200 for the next
		// call; with 50 buffered, copies all 50.
		if (ringBufferAvailable > 0) {// data in buffer
			if (ringBufferAvailable >= expLen) {
				ringBuffer.read(buffer, offset, expLen);
				return expLen;
			} else {
				ringBuffer.read(buffer, offset, ringBufferAvailable);
				return ringBufferAvailable;
			}
		} else {
			// zero data in buffer, read
			byte[] temp = new byte[maxPacketIn];
			// A single request of maxPacketIn bytes; bulkTransferIn stops at the first short
			// packet, so this fetches at most one packet.
			int ret = bulkTransferIn(temp, maxPacketIn, timeout);

			if (ret > 0) {
				ringBuffer.write(temp, ret);
			}
			temp = null;
			// Returning 0 instead of the fetched count makes recv go round again and copy from the
			// ring buffer, keeping one copying path.
			return 0;
		}
	}

	/**
	 * read available data
	 * **/
	private byte[] readAvailable() {
		// Buffered bytes are served first so they stay in order ahead of anything still on the
		// wire.
		if (ringBuffer != null && ringBuffer.available() > 0) {
			return ringBuffer.read();
		} else {
			final int MAX_SIZE = 1024;
			byte[] buffer = new byte[MAX_SIZE];
			// One raw read of up to 1024 bytes with a 100 ms timeout; errors and no data both give
			// an empty array.
			int ret = bulkTransferIn(buffer, MAX_SIZE, 100);
			if (ret > 0) {
				if (ret == MAX_SIZE) {
					return buffer;
				} else {
					byte[] tmp = new byte[ret];
					System.arraycopy(buffer, 0, tmp, 0, ret);
					return tmp;
				}
			}
		}
		return new byte[0];
	}

	// return the length of the data sent, <=0 error
	private int sendPaxChunks(byte[] buffer) {
		// Splits buffer into chunks of at most 508 bytes, each sent after a 4-byte header in a
		// reused 512-byte frame; e.g. 1200 bytes go as 508, 508 and 184. Returns the total sent,
		// the count sent before the first failed chunk, or that chunk's result when nothing was
		// sent.
		int tlen = 0;
		byte[] tbuf = new byte[512];
		int toBeSendLen = 0;
		int len = buffer.length;
		while (tlen < len) {
			if (len - tlen > 512 - 4) {
				toBeSendLen = 512 - 4;
			} else {
				toBeSendLen = len - tlen;
			}
			// Payload starts at offset 4 because paxProtocolOut writes the header into bytes 0 to
			// 3 of the same array.
			System.arraycopy(buffer, tlen, tbuf, 4, toBeSendLen);
			int ret = paxProtocolOut(tbuf, toBeSendLen, 200);

			if (ret <= 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut ret:" + ret + "\n");
				tbuf = null;
				// A partial count is positive, so send reports success for the bytes that did go
				// out.
				return tlen != 0 ? tlen : ret;
			}
			tlen += ret;
		}
		tbuf = null;
		return tlen;
	}

	// read with pax protocol-in, querying the peer status first when not a pax
	// special device
	private int readPax(byte[] buffer, int offset, int expLen,
			int timeout) {
		// For a non-special device, the peer's send buffer size limits the request; e.g. expLen
		// 100 with peerSendBufferSize 30 asks for 30, and a size of 0 sleeps 50 ms and returns 0
		// so recv polls again. Any negative status code is passed back to recv.
		if (!paxSpecialDevice) {
			int ret = queryPeerStatus(timeout);
			if (ret < 0) {
				return ret;
			}
			if (peerSendBufferSize <= 0) {// no data
				SystemClock.sleep(50);
				return 0;
			}
			if (expLen > peerSendBufferSize) {
				expLen = peerSendBufferSize;
			}
		}

		// A scratch array is used so readPaxChunk can write from offset 0; only the ret bytes
		// received are copied to the caller's offset.
		byte[] tempBuffer = new byte[expLen];

		int ret = readPaxChunk(tempBuffer, expLen, timeout);
		if (ret > 0) {
			// copy
			System.arraycopy(tempBuffer, 0, buffer, offset, ret);
		}

		tempBuffer = null;

		return ret;
	}

	/**
	 * Always queries the peer first, whatever paxSpecialDevice says. Status code -1 maps to null
	 * and other status failures map to an empty array; a failed data read also gives an empty
	 * array.
	 */
	private byte[] readAllPending() {// return null-receive error(-1),
										// new byte[0]-no data
		int ret = queryPeerStatus(200);
		if (ret < 0) {
			GLCommDebug.error("CommUsbHost", "cmdStatus=" + ret);
			if (ret == -1) {
				return null;
			} else {
				return new byte[0];
			}
		}
		if (peerSendBufferSize <= 0) {
			GLCommDebug.debug("CommUsbHost", "_pax_recv_all-no data");
			SystemClock.sleep(50);
			return new byte[0];
		}
		// readPaxChunk reads at most one chunk
		int pendingLen = Math.min(peerSendBufferSize, 512 - 4);
		// e.g. a peer holding 1000 bytes yields a 508-byte request; the rest waits for the next
		// call.
		byte[] buffer = new byte[pendingLen];

		ret = readPaxChunk(buffer, pendingLen, 200);
		if (ret > 0) {
			if (ret >= pendingLen) {
				return buffer;
			} else {
				byte[] temp = new byte[ret];
				System.arraycopy(buffer, 0, temp, 0, ret);
				return temp;
			}
		}

		return new byte[0];
	}

	// reads at most one chunk; return lenth of recved data, 0-no data, <0 error
	private int readPaxChunk(byte[] buffer, int len, int timeout) {
		// The 512-byte frame gives paxProtocolIn room for the 4-byte header plus a 508-byte
		// payload, and for its 20-byte minimum read.
		byte[] tbuf = new byte[512];
		int tlen = 0;

		int toBeReadLen = 0;
		if (tlen < len) {
			if (len - tlen > 512 - 4) {
				toBeReadLen = 512 - 4;
			} else {
				toBeReadLen = len - tlen;
			}

			int ret = paxProtocolIn(tbuf, toBeReadLen, timeout);
			if (ret <= 0) {
				tbuf = null;
				return tlen != 0 ? tlen : ret;
			}
			// a reply padded to 20 bytes may report more than asked: keep to the chunk
			if (ret > toBeReadLen)
				ret = toBeReadLen;
			// The payload follows the 4-byte header in tbuf.
			System.arraycopy(tbuf, 4, buffer, tlen, ret);
			tlen += ret;
		}
		tbuf = null;
		return tlen;
	}

	// return -1 if it failed, otherwise return the length of the data sent
	private int paxProtocolOut(byte[] buffer, int len, int timeout) {
		// len counts payload bytes only; buffer must already hold the payload at offset 4 and have
		// room for len + 4 bytes.
		int err = 0;
		byte[] response = new byte[20];

		// if param "len" is 0-noting to do
		if (len == 0) {
			return 0;
		}
		// 1.protocol cmd
		sequence = (byte) ((sequence + 1) & 0x0f);
		// Up to three attempts, all with the same sequence number; the header is rewritten each
		// time because fillHeaderChecksum and the previous attempt changed bytes 0 and 1.
		for (int i = 0; i < 3; i++) {
			buffer[0] = sequence;
			buffer[1] = 0x00;
			buffer[2] = (byte) (len & 0xff);
			buffer[3] = (byte) ((len >> 8) & 0xff);
			// The header is id 0 with the payload length little-endian in bytes 2 and 3; e.g. len
			// 508 writes 0xFC then 0x01.
			fillHeaderChecksum(buffer);

			GLCommDebug.debug("CommUsbHost", "pax proto-out, send proto cmd (4 bytes head + "
					+ len + " bytes data)");
			// Header and payload go out in one call, split only by maxPacketOut.
			int ret = bulkTransferOut(buffer, len + 4, timeout);
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut0 err:" + ret + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -1;
				}
				this.clearTransferError();
				continue;
			}else{
				GLCommDebug.debug("CommUsbHost", "pax proto-out, recv 20 bytes cmd resp");
			}
			// 2.get response
			ret = bulkTransferIn(response, response.length, timeout);
			// The peer acknowledges every frame with exactly 20 bytes; a short or failed read
			// retries the whole frame.
			if (ret != response.length) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut1 err:" + ret + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -2;
				}
				clearTransferError();
				continue;
			}
			// 3.verify response
			ret = verifyHeaderChecksum(response);
			// A reply fails if its checksum is wrong, its id is not 2, or its sequence differs
			// from the one just sent; each case retries.
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut verify err! seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -3;
				}
				continue;
			} else if (response[1] != 2) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:"
						+ response[1] + " seq:" + sequence + "\n");
				if (err == 0) {
					err = -4;
				}
				continue;
			}

			if (response[0] != sequence) {
				GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:"
						+ response[1] + "\n");
				if (err == 0) {
					err = -5;
				}
				clearTransferError();
				continue;
			}

			response = null;
			// Success reports the payload length, not the header bytes.
			return len;
		}
		response = null;
		// Three failed attempts always end in -1, whichever step failed.
		return -1;
	}

	// write to ep out
	// return -1 if it failed, otherwise return the length of the data sent
	@SuppressLint("NewApi")
	private int bulkTransferOut(byte[] buffer, int totalLen, int timeout) {
		// Sends totalLen bytes from the start of buffer in pieces of at most maxPacketOut; e.g.
		// 516 bytes with a 64-byte packet size take eight 64-byte transfers and one of 4. Returns
		// totalLen on success and -1 on the first negative transfer result.
		GLCommDebug.debug("CommUsbHost", "bulkTransferOut, to be send data len=" + totalLen);
		int ret;
		int hasSendLen = 0;

		while (hasSendLen < totalLen) {
			int toBeSendLen = 0;
			if (totalLen - hasSendLen > maxPacketOut) {
				toBeSendLen = maxPacketOut;
			} else {
				toBeSendLen = totalLen - hasSendLen;
			}

			// The offset overload of bulkTransfer needs a newer API level, hence the NewApi
			// suppression on this method.
			ret = connection.bulkTransfer(endpointOut, buffer, hasSendLen,
					toBeSendLen, timeout);

			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "bulkTransfer-out err:" + ret);
				clearTransferError();
				return -1;
			}

			hasSendLen += ret;
		}
		GLCommDebug.debug("CommUsbHost", "bulkTransferOut, has send data len=" + hasSendLen);
		return hasSendLen;
	}

	// Query peer device status
	private int queryPeerStatus(int timeout) {
		// Status request is id 2 with no payload, 4 bytes on the wire. The 20-byte reply must echo
		// the sequence and id 2. It carries the peer's send and receive buffer sizes as
		// little-endian values at offsets 12 and 16. The 65-byte buffer lets the checksum check
		// accept a declared length up to 61. Both fields change only on success (negative sizes give -6 and 0), so callers must
		// check the return value first. Returns 0 or the first error of three attempts; -1 means
		// the request could not be written.
		byte[] status = new byte[65];
		int err = 0;

		// One sequence number covers all three attempts, as in paxProtocolOut.
		sequence = (byte) ((sequence + 1) & 0x0f);
		for (int i = 0; i < 3; i++) {
			status[0] = sequence;
			status[1] = 0x02;
			status[2] = 0;
			status[3] = 0;
			// 1.Query status
			fillHeaderChecksum(status);

			// The request is only the 4 header bytes; length 0 makes the checksum cover bytes 2
			// and 3 alone.
			int ret = bulkTransferOut(status, 4, timeout);
			if (ret != 4) {
				GLCommDebug.error("CommUsbHost", "get status0 err:" + ret + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -1;
				}
				clearTransferError();
				continue;
			}

			// 2.Get status response
			ret = bulkTransferIn(status, 20, timeout);
			// The reply is read into the same array, overwriting the request header.
			if (ret != 20) {
				GLCommDebug.error("CommUsbHost", "get status1 err:" + ret + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -2;
				}
				clearTransferError();
				continue;
			}

			// 3.Verify status response
			ret = verifyHeaderChecksum(status);
			if (ret != 0) {
				GLCommDebug.error("CommUsbHost", "status verfiy err seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -3;
				}
				continue;
			}

			if (status[0] != sequence) {
				GLCommDebug.error("CommUsbHost", "status seq err:" + sequence + " "
						+ status[0] + "\n");
				if (err == 0) {
					err = -4;
				}
				continue;
			}

			if (status[1] != 0x02) {
				GLCommDebug
						.error("CommUsbHost", "status id err:" + status[1] + "\n");
				if (err == 0) {
					err = -5;
				}
				continue;
			}

			// Both sizes are zeroed first so a parse that does not finish leaves no stale value
			// behind.
			peerSendBufferSize = 0;
			peerRecvBufferSize = 0;
			peerSendBufferSize = Convert.getInstance().intFromByteArray(status,
					12, Convert.EEndian.LITTLE_ENDIAN);
			peerRecvBufferSize = Convert.getInstance().intFromByteArray(status,
					16, Convert.EEndian.LITTLE_ENDIAN);

			if (peerSendBufferSize < 0 || peerRecvBufferSize < 0) {
				GLCommDebug.error("CommUsbHost", "status buffer size err:" + peerSendBufferSize + " " + peerRecvBufferSize + "\n");
				peerSendBufferSize = 0;
				peerRecvBufferSize = 0;
				if (err == 0) {
					err = -6;
				}
				continue;
			}

			GLCommDebug.debug("CommUsbHost", "peer device send buffer size:"
					+ peerSendBufferSize);
			GLCommDebug.debug("CommUsbHost", "peer device recv buffer size:"
					+ peerRecvBufferSize);
			status = null;
			return 0;
		}
		return err;
	}

	// The first 4 bytes of the cmd and data
	private void fillHeaderChecksum(byte[] buffer) {
		// Reads the payload length from bytes 2 and 3, adds 4 for the header, and XORs bytes 2 up
		// to that end with the low nibbles of bytes 0 and 1. The checksum's high nibble goes into
		// the high nibble of byte 0 and its low nibble into the high nibble of byte 1, so byte 1's
		// high nibble must be clear on entry and buffer must hold length + 4 bytes.
		int dn = 0;

		dn |= (buffer[3] << 8) & 0xff00;
		dn |= buffer[2] & 0x00ff;
		dn += 4;

		// Example: sequence 3, id 0, length 2, payload 0x11 0x22 gives 0x02 ^ 0x00 ^ 0x11 ^ 0x22 ^
		// 0x03 ^ 0x00 = 0x32, so byte 0 becomes 0x33 and byte 1 becomes 0x20.
		byte checksum = 0;
		// calculate the check sum
		for (int i = 2; i < dn; i++) {
			checksum ^= buffer[i];
		}

		checksum ^= buffer[0] & 0x0f;
		checksum ^= buffer[1] & 0x0f;

		buffer[0] = (byte) ((buffer[0] & 0x0f) | (checksum & 0xf0));
		buffer[1] |= ((checksum << 4) & 0xf0);
	}

	private int clearTransferError() {
		return 0;
	}

	// return 0 if passed
	private int verifyHeaderChecksum(byte[] buffer) {
		// Reverses fillHeaderChecksum: recomputes the checksum over the declared frame and
		// compares it with the nibbles stored in the high halves of bytes 0 and 1. Returns 0 on a
		// match, -1 on a mismatch, and -2 when the declared frame does not fit in buffer.
		int checksum = 0;
		int dn = 0;

		dn |= (buffer[3] << 8) & 0xff00;
		dn |= buffer[2] & 0xff;
		dn += 4;
		// Stops a corrupt length field from indexing past the array; e.g. declared length 70 in
		// queryPeerStatus's 65-byte buffer gives 74 > 65.
		if (dn > buffer.length) {
			GLCommDebug.error("CommUsbHost", "verify_checksum:dn=" + dn + ",buffer len="
					+ buffer.length + ",dn > buffer len");
			return -2;
		}

		// calculate check sum
		for (int i = 2; i < dn; i++) {
			checksum ^= buffer[i];
		}

		checksum ^= buffer[0] & 0x0f;
		checksum ^= buffer[1] & 0x0f;

		// For the example in fillHeaderChecksum, bytes 0x33 and 0x20 give (0x20 >> 4) | 0x30 =
		// 0x32, which matches the recomputed value.
		byte expectedChecksum = (byte) (buffer[1] >> 4 & 0x0f);
		expectedChecksum |= buffer[0] & 0xf0;
		if ((byte) checksum != expectedChecksum) {
			return -1;// checksum verify failed
		}

		// On success the checksum nibbles are stripped, leaving the plain sequence and id that
		// callers compare next.
		buffer[0] = (byte) (buffer[0] & 0x0f);
		buffer[1] = (byte) (buffer[1] & 0x0f);
		return 0;
	}

	// return length of recved pax data, (0 -no data), < 0 err
	private int paxProtocolIn(byte[] buffer, int len, int timeout) {
		// Sends a 6-byte request: id 1, declared length 2, and the wanted length as little-endian
		// payload. The answer is read into the same buffer, so it must hold at least len+4 and at
		// least 20 bytes; readPaxChunk passes 512 with len at most 508. Returns the payload
		// length found at offset 4, 0 when the peer has no data, or the first error seen (-1 to
		// -5) after three failed attempts.
		int err = 0;

		// Bumped once per call; all three attempts and the reply check use this value.
		sequence = (byte) ((sequence + 1) & 0x0f);
		for (int i = 0; i < 3; i++) {
			// The request has declared length 2, so the checksum covers bytes 2 to 5 including the
			// wanted length.
			buffer[0] = sequence;
			buffer[1] = 0x01;
			buffer[2] = 0x02;
			buffer[3] = 0x00;
			buffer[4] = (byte) (len & 0xff);
			buffer[5] = (byte) ((len >> 8) & 0xff);

			// 1.send proto-in cmd
			fillHeaderChecksum(buffer);

			GLCommDebug.debug("CommUsbHost", "pax proto-in, send 6 bytes proto cmd");
			// A short write counts as a failure just like an error, since the peer needs all 6
			// bytes.
			int ret = bulkTransferOut(buffer, 6, timeout);
			if (ret != 6) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -1;
				}
				clearTransferError();
				continue;
			}
			GLCommDebug.debug("CommUsbHost", "pax proto-in, recv cmd resp(4 bytes head + "
					+ len + " bytes data)");

			// 2.read the response
			// the device may respond with 20 bytes when there is no data
			int tempLen = len + 4;
			if (tempLen < 20) {
				GLCommDebug.debug("CommUsbHost", "pax proto-in, change exp len=20, dev may resp 20 bytes data when no data");
				tempLen = 20;
			}
			// bulkTransferIn stops at a short packet, so retLen is the real reply size, which may
			// be smaller than tempLen.
			int retLen = bulkTransferIn(buffer, tempLen, timeout);
			if (retLen < 0) {
				GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 err:" + retLen + " seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -2;
				}
				clearTransferError();
				continue;
			} else if (retLen == 0) {
				GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 return 0  seq:"
						+ sequence + "\n");
				// means there is no data and should not retry sending proto in
				// cmd, return 0
				return 0;
			}

			// 3.Verify recved protocol data
			ret = verifyHeaderChecksum(buffer);
			// A bad checksum retries the request without calling clearTransferError, unlike the
			// other failure branches.
			if (ret < 0) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn verify err! seq:"
						+ sequence + "\n");
				if (err == 0) {
					err = -3;
				}
				continue;
			}

			if (buffer[0] != sequence) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn id err:" + buffer[0]
						+ " seq:" + sequence + "\n");
				if (err == 0) {
					err = -4;
				}
				clearTransferError();
				continue;
			}

			// Id 2 in a data reply means the peer has nothing to send; the method returns 0 right
			// away instead of retrying.
			if (buffer[1] == 2) {
				// means there is no data and should not retry sending proto in
				// cmd return 0
				GLCommDebug.debug("CommUsbHost",
						"cmdBulkIn:protocol indicate data len = 0,No data");
				return 0;
			}

			// Only id 1 carries data; any other id counts as a failed attempt.
			if (buffer[1] != 1) {
				GLCommDebug.error("CommUsbHost", "cmdBulkIn seq err:" + buffer[1]
						+ "\n");
				if (err == 0) {
					err = -5;
				}
				clearTransferError();
				continue;
			}

			// 4.get the data length indicated by the protocol header
			int declaredLen = 0;
			// Declared payload length, little-endian in bytes 2 and 3 after verifyHeaderChecksum
			// has cleared the checksum nibbles.
			declaredLen |= buffer[2] & 0xff;
			declaredLen |= (buffer[3] << 8) & 0xff00;

			// the received length may differ from the indicated length
			GLCommDebug.debug("CommUsbHost",
					"cmdBulkIn:protocol indicate data len:" + declaredLen
							+ " real len:" + (retLen - 4));
			// Returns the declared length when it matches what arrived, or when a reply padded past
			// the len+4 asked for declares at most len; otherwise the byte count actually received
			// after the header; e.g. 24 bytes received with 8 declared returns 20.
			if (retLen == declaredLen + 4 || (retLen > len + 4 && declaredLen <= len)) {
				return declaredLen;
			} else {
				return retLen - 4;
			}
		}

		return err;
	}

	// usb In
	// input: return 0-no data available
	// return -100-receive error
	// return >0-length of data has recved
	@SuppressLint("NewApi")
	private int bulkTransferIn(byte[] buffer, int expLen, int timeout) {
		// Reads up to expLen bytes in pieces of at most maxPacketIn and stops at the first short
		// or empty piece, which ends a USB transfer. If the first piece fails, returns 0 for no
		// data and -100 for an error; after some data has arrived, a failure just ends the loop
		// and the count so far is returned.
		GLCommDebug.debug("CommUsbHost", "bulkTransferIn expLen = " + expLen);
		int ret = 0;
		int hasRecvedLen = 0;

		while (hasRecvedLen < expLen) {
			int toBeRecvLen = 0;
			// e.g. expLen 20 with 64-byte packets asks for 20 at once; expLen 512 asks for eight
			// 64-byte pieces unless one comes back short.
			if (expLen - hasRecvedLen >= maxPacketIn) {
				toBeRecvLen = maxPacketIn;
			} else {
				toBeRecvLen = expLen - hasRecvedLen;
			}

			GLCommDebug.debug("CommUsbHost", "bulkTransferIn toBeRecvLen = " + toBeRecvLen);
			ret = connection.bulkTransfer(endpointIn, buffer, hasRecvedLen,
					toBeRecvLen, timeout);
			GLCommDebug.debug("CommUsbHost", "bulkTransfer-in ret = " + ret);
			if (ret <= 0) {
				if (hasRecvedLen > 0) {// recved some data
					GLCommDebug.debug("CommUsbHost",
							"#bulkTransferIn hasRecvedLen=" + hasRecvedLen);
					break;
				} else {
					return (ret == 0 ? 0 : -100);
				}

			}
			hasRecvedLen += ret;
			// A piece shorter than asked marks the end of the device's transfer, so no more reads
			// are made even if expLen is not reached.
			if (ret < toBeRecvLen) {// maybe none or some data have recved-break
									// here
				GLCommDebug.debug("CommUsbHost",
						"bulkTransferIn recved data < toBeRecvLen,break");
				break;
			}
		}

		GLCommDebug.debug("CommUsbHost", "bulkTransferIn hasRecvedLen=" + hasRecvedLen);

		// when the received length is an exact multiple of the endpoint packet
		// size, a trailing zero-length packet is read as well
		if (hasRecvedLen > 0 && hasRecvedLen % maxPacketIn == 0) {
			GLCommDebug.warn("CommUsbHost", "@@@cmdBulkIn :hasRecvedLen data len ="
					+ hasRecvedLen);
			receiveZeroLengthPacket();
		}
		return hasRecvedLen;
	}

	/**
	 * Only framed mode reads the trailing zero-length packet; raw mode leaves it for the next
	 * read. The result is only logged.
	 */
	private void receiveZeroLengthPacket() {
		// receive a zero-length packet(ZLP) if recv pax packet
		if (paxProtocol) {
			GLCommDebug.warn("CommUsbHost", "###processZeroLenPack-need recv the zero-length packet");
			byte[] temBuffer = new byte[0];
			// A 0-length read with a 100 ms timeout consumes the empty packet so it is not taken
			// as the next reply.
			int ret = connection.bulkTransfer(endpointIn, temBuffer, 0,
					100);
			GLCommDebug.warn("CommUsbHost", "###processZeroLenPack-ret=" + ret);
		}
	}

	/**
	 * Lets requestUsbPermission block until the permission receiver calls setResultKnown or the
	 * timeout passes.
	 */
	class PermissionWaiter {
		private boolean resultKnown = false;

		public PermissionWaiter() {
		}

		/**
		 * Cleared before waiting so that a result from an earlier request cannot end this wait.
		 */
		public synchronized void setResultUnKnown() {
			resultKnown = false;
		}

		/**
		 * notifyAll wakes a waitForResult blocked in wait(1000) without waiting out the full
		 * second.
		 */
		public synchronized void setResultKnown() {
			resultKnown = true;
			this.notifyAll();
		}

		// waits until the result is known or the timeout has elapsed
		public synchronized void waitForResult(int timeout)
				throws InterruptedException {
			long startTime, endTime;
			startTime = System.currentTimeMillis();
			endTime = startTime + timeout;
			// Waits in slices of up to one second and checks the deadline only after each slice,
			// so a timeout of 500 ms can take about a second; on timeout the flag is set to known
			// and the caller reads whatever permissionResult holds.
			while (!resultKnown) {
				wait(1000);
				if (endTime <= System.currentTimeMillis()) {
					resultKnown = true;
					break;
				}
			}

		}
	}

	/**
	 * Written by the permission receiver on the main thread and read by requestUsbPermission after
	 * the wait; -1 until a grant arrives.
	 */
	int permissionResult = -1;

	/**
	 * Returns 0 when permission is already held or is granted within timeout, else -1; a denial, a
	 * timeout and a grant without a device extra all give -1. The receiver is registered only for
	 * the duration of the request.
	 */
	private int requestUsbPermission(UsbDevice device, int timeout) {
		GLCommDebug.debug("CommUsbHost", ">>>try request permission");
		// must waiting until got permission
		permissionResult = -1;

		// A fresh waiter per request, so the receiver below signals only this request.
		permissionWaiter = new PermissionWaiter();

		if (!usbManager.hasPermission(device)) {
			GLCommDebug.warn("CommUsbHost", "No permission, request permission");
			final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
			IntentFilter usbPerFilter = new IntentFilter(ACTION_USB_PERMISSION);
			// Handles only the custom permission action that the PendingIntent below broadcasts.
			BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
				@SuppressLint("InlinedApi")
				@Override
				public void onReceive(Context context, Intent intent) {
					GLCommDebug.debug("CommUsbHost", "mUsbPermissionActionReceiver\n");
					String action = intent.getAction();
					if ("com.android.usbcontroller.USB_PERMISSION"
							.equals(action)) {
						synchronized (this) {
							UsbDevice device = intent
									.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// A grant counts only when the intent also carries the device;
							// otherwise permissionResult stays -1.
							if (intent.getBooleanExtra(
									UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								if (device != null) {
									GLCommDebug.debug("CommUsbHost",
											"USB EXTRA_PERMISSION_GRANTED");
									permissionResult = 0;
								}
							} else {
								GLCommDebug
										.debug("CommUsbHost",
												"USB EXTRA_PERMISSION_GRANTED NULL");
								permissionResult = -1;
							}
						}
						// Called for any result, granted or not, so the waiting thread resumes as
						// soon as the user answers.
						permissionWaiter.setResultKnown();
					}
				}
			};
			context.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter);

			// The PendingIntent carries the custom action, which the dialog result is broadcast
			// back under to the receiver registered above.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					new Intent(ACTION_USB_PERMISSION), 0);
			usbManager.requestPermission(device, pi);

			GLCommDebug.debug("CommUsbHost", "wait permation start....");
			permissionWaiter.setResultUnKnown();
			try {
				permissionWaiter.waitForResult(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			// Unregistered whether or not a result arrived, so a late answer after a timeout is
			// not handled.
			context.unregisterReceiver(mUsbPermissionActionReceiver);
			GLCommDebug.debug("CommUsbHost", "request permission end");
		} else {
			permissionResult = 0;
			GLCommDebug.debug("CommUsbHost", "Has permission");
		}
		return permissionResult;
	}

	/**
	 * Returns every interface of the device in index order and logs each interface's class,
	 * subclass, protocol and endpoint count.
	 */
	private ArrayList<UsbInterface> listDeviceInterfaces(UsbDevice foundUsbDevice) {
		ArrayList<UsbInterface> deviceInferfaces = new ArrayList<UsbInterface>();

		deviceInferfaces.clear();

		int intfCount = foundUsbDevice.getInterfaceCount();
		GLCommDebug.debug("CommUsbHost", "findInterface-count : " + intfCount);

		for (int i = 0; i < intfCount; i++) {
			UsbInterface usbInterface = foundUsbDevice.getInterface(i);
			deviceInferfaces.add(usbInterface);
			GLCommDebug.debug("CommUsbHost", "------------" + i + "------------");
			GLCommDebug.debug("CommUsbHost",
					"usbInterface-getId : " + usbInterface.getId());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceClass : "
					+ usbInterface.getInterfaceClass());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceSubclass : "
					+ usbInterface.getInterfaceSubclass());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceProtocol : "
					+ usbInterface.getInterfaceProtocol());
			GLCommDebug.debug("CommUsbHost", "usbInterface-getEndpointCount : "
					+ usbInterface.getEndpointCount());
			GLCommDebug.debug("CommUsbHost", "---------------------------------");
		}

		return deviceInferfaces;
	}

	/**
	 * Returns the first interface, by index, whose class, subclass and protocol all match, or null
	 * when none does.
	 */
	private UsbInterface findSpecialInterface(UsbDevice usbDevice,
			int interfaceClass, int interfaceSubclass, int interfaceProtocol) {
		GLCommDebug.debug("CommUsbHost", "try find specilInterface");
		int intfCount = usbDevice.getInterfaceCount();
		GLCommDebug.debug("CommUsbHost", "findInterface-count : " + intfCount);

		UsbInterface specialInterface = null;

		specialInterface = null;
		for (int i = 0; i < intfCount; i++) {
			UsbInterface usbInterface = usbDevice.getInterface(i);
			if (usbInterface.getInterfaceClass() == interfaceClass
					&& usbInterface.getInterfaceSubclass() == interfaceSubclass
					&& usbInterface.getInterfaceProtocol() == interfaceProtocol) {
				specialInterface = usbInterface;
				GLCommDebug.debug("CommUsbHost",
						"found sepcial interface <interfaceClass="
								+ interfaceClass + " interfaceSubclass="
								+ interfaceSubclass + " interfaceProtocol="
								+ interfaceProtocol);
				return specialInterface;
			}
		}
		GLCommDebug.error(
				"CommUsbHost",
				"Not found sepcial interface <interfaceClass=" + interfaceClass
						+ " interfaceSubclass=" + interfaceSubclass
						+ " interfaceProtocol=" + interfaceProtocol);
		return null;
	}

	/**
	 * Replaces any existing connection with a fresh one to device and claims deviceInterface,
	 * first without force and then with force, which disconnects a kernel driver bound to it. The
	 * new connection is stored only when a claim succeeds; on failure it is closed and false
	 * returned.
	 */
	private boolean claimUsbInterface() {

		// An earlier connection is released and closed first so two connections do not hold the
		// same device.
		if (connection != null) {
			if (claimedInterface != null) {
				connection.releaseInterface(claimedInterface);
				claimedInterface = null;
				GLCommDebug.debug("CommUsbHost", "release intf\n");
			}
			connection.close();
			connection = null;
			GLCommDebug.debug("CommUsbHost", "close device");
		}

		// This local connection shadows the field until a claim succeeds; openDevice returns null
		// if the device cannot be opened.
		UsbDeviceConnection connection = usbManager.openDevice(device);

		if (connection != null) {
			if (connection.claimInterface(deviceInterface, false)) {
				GLCommDebug.debug("CommUsbHost",
						"claim interface-false succeeded");
				this.connection = connection;
				claimedInterface = deviceInterface;
				return true;
			} else {
				GLCommDebug.error("CommUsbHost",
								"claim interface-false failed, try claim interface-true");

				if (connection.claimInterface(deviceInterface, true)) {
					GLCommDebug.debug("CommUsbHost",
							"claim interface-true succeeded");
					this.connection = connection;
					claimedInterface = deviceInterface;
					return true;
				} else {
					GLCommDebug.error("CommUsbHost",
									"claim interface-true failed");
					// The unclaimed connection is closed here because it was never stored in the
					// field.
					connection.close();
					return false;
				}
			}
		} else {
			GLCommDebug.error("CommUsbHost", "open usb device failed");
			return false;
		}
	}

	/**
	 * Scans claimedInterface for the first OUT endpoint and the first endpoint of any other
	 * direction whose type equals transferType, saving each one's max packet size. Succeeds if at
	 * least one is found, so either endpoint field may stay null; send and recv check for that.
	 */
	private boolean findEndpoints() {
		GLCommDebug.debug("CommUsbHost", "findEndpoints");
		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;

		GLCommDebug.debug("CommUsbHost", "endpoint count = "
				+ claimedInterface.getEndpointCount());
		for (int i = 0; i < claimedInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = claimedInterface.getEndpoint(i);

			// Once both are found and at least two endpoints have been seen, the rest are skipped.
			if (epOut != null && epIn != null && i >= 2) {
				break;
			}

			GLCommDebug.debug("CommUsbHost", "############" + i + "###########");
			GLCommDebug.debug("CommUsbHost", "ep type = " + ep.getType());
			GLCommDebug.debug("CommUsbHost", "ep direction = " + ep.getDirection());
			GLCommDebug.debug("CommUsbHost",
					"ep endpoint number = " + ep.getEndpointNumber());
			GLCommDebug.debug("CommUsbHost", "ep endpoint addr = " + ep.getAddress());

			// Endpoints of any other transfer type are ignored, even if they point the right way.
			if (ep.getType() == transferType) {
				if (epOut == null && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					GLCommDebug.debug("CommUsbHost",
									"find epOut endpoints success : "
											+ ep.getAddress());
					epOut = ep;
					maxPacketOut = epOut.getMaxPacketSize();
					GLCommDebug.debug("CommUsbHost",
							"epOut endpoint getMaxPacketSize = " + maxPacketOut);
				} else if (epIn == null) {
					GLCommDebug.debug("CommUsbHost",
									"find epIn endpoints success : "
											+ ep.getAddress());
					// Any endpoint of the right type that is not OUT becomes the IN endpoint, and
					// only the first one is kept.
					epIn = ep;
					maxPacketIn = epIn.getMaxPacketSize();
					GLCommDebug.debug("CommUsbHost",
							"epIn endpoint getMaxPacketSize = " + maxPacketIn);
				}
			}
		}

		// fail
		if (epOut == null && epIn == null) {
			// Neither direction of the required type exists on the interface.
			GLCommDebug.error("CommUsbHost", "epOut & epIn Not found");
			return false;
		}

		// fail
		if ((epOut != null && maxPacketOut == -1)
				|| (epIn != null && maxPacketIn == -1)) {
			GLCommDebug.error("CommUsbHost", "epOut or epIn max size Not found");
			return false;
		}

		// Fields are assigned only on success; on failure connect calls disconnect and the old
		// values remain.
		endpointOut = epOut;
		endpointIn = epIn;

		// success
		return true;
	}
}
