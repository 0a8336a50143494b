/*
 * Runs one request and reply exchange with a payment terminal over Bluetooth or USB and turns each
 * reply into listener callbacks. A subclass's sendCommand sets Utils.mTransactionInProgress and
 * arms a timeout timer. sendDataToPos frames the request with a length prefix and writes it, with
 * up to three attempts, reconnecting over USB between them. Replies handed to processMPOSResponse
 * stop the timer and are reported with their parsed extras. Completed transactions are reported
 * too; the command then ends the transaction, starts an update command or rearms the timer before
 * calling the subclass's processResponse.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

abstract class BaseCommand 
{
	/**
	 * Split on ';' in sendDataToHost, giving the fingerprint list passed to the host connection.
	 */
	protected byte[] mChain;
	/**
	 * The port is parsed with Integer.parseInt in sendDataToHost, so a non-numeric value throws
	 * there.
	 */
	protected String mHostIP, mHostPort;
	/**
	 * Latest terminal reply, stored by processMPOSResponse; sendDataToHost reads DATA and SID from
	 * it, so it must run after a reply has arrived.
	 */
	protected MPOSResponse mMPOSResponse = null;
	/**
	 * Counts timeout-driven resends for this command object; once it reaches 2 the timer stops
	 * resending and reports the timeout instead.
	 */
	private int mResentCount = 0;
	/**
	 * Milliseconds; replaced by the terminal's TIMEOUT tag times 1000 whenever that tag holds a
	 * non-zero number.
	 */
	private int mTimeout = 15 * 1000; // 15 seconds		
	private Timer mTimer;
	protected CompleteListener mCompleteListener;
	protected PosResponseListener mPosResponseListener;
	protected int mCommand;	
	/**
	 * Send attempts for the current request; reset by sendDataToPos and raised by tryToSend before
	 * each attempt.
	 */
	private int triesToResend = 0;

	private int triesToReconnect = 0;

	
	/**
	 * Sets the Complete Listener
	 * @param listener
	 */
	public void setCompleteListener(CompleteListener listener)
	{
		mCompleteListener = listener;
	}
	
	
	/**
	 * Sets the Response Listener
	 * @param listener
	 */
	public void setPosResponseListener(PosResponseListener listener)
	{
		mPosResponseListener = listener;
	}	
	
	
	/**
	 * Sends data to POS. If sending doesn't succeed within 3 attempts - fail
	 * @param mposRequest
	 */
	protected void sendDataToPos(final MPOSRequest mposRequest)
	{
		triesToResend = 0;

		tryToSend(mposRequest);
	}
	
	
	/**
	 * Sends data to POS
	 * @param mposRequest
	 */
	private void tryToSend(final MPOSRequest mposRequest)
	{
		// Attempts 1, 2 and 3 raise the counter to 3, so a fourth call reports stage 1, status 15
		// and ends the transaction. IOExceptions are caught inside sendData, so only other
		// exceptions reach the catch below.
		if(triesToResend >= 3)
		{
			Logger.log("FAIL SEND", "3 TIMES FAIL TO SEND");
			Utils.mTransactionInProgress = false;
			stopTimer();

			if(mPosResponseListener != null)
			mPosResponseListener.onResponse(mCommand, 1, 15, new Bundle());
			return;
		}

		triesToResend ++;

		try
		{
			sendData(mposRequest);
		}
		catch (Exception e)
		{
			// Over Bluetooth a failed send is not retried. Failure is reported at once, the
			// transaction ends and only a reconnect is started on the main thread.
			if(POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH))
			{
				Utils.mTransactionInProgress = false;
				stopTimer();

				if(mPosResponseListener != null)
				mPosResponseListener.onResponse(mCommand, 1, 15, new Bundle());

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						POSHandler.getInstance().connectDevice(POSHandler.getContext());
					}
				});
			}
			else {

				// Over USB the retry waits one second on the main thread, then starts a fresh
				// reconnect cycle with its own count of three.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						triesToReconnect = 0;

						reconectLoop(mposRequest);
					}
				}, 1000);
			}
		}
	}

	/**
	 * When USB is connected again it goes back to tryToSend, which still counts toward the three
	 * send attempts. Otherwise it issues a connect and rechecks 100 ms after that connect's
	 * callback. With counts 0, 1 and 2 a connect is issued; at 3 it gives up with status 15.
	 */
	private void reconectLoop(final MPOSRequest mposRequest)
	{
		if(UsbHandlers.getHandler().isConnected())
		{
			Logger.log("FAIL SEND", "TRYING TO SEND AGAIN, TRIES = "+triesToReconnect);
			tryToSend(mposRequest);
			return;
		}

		if(triesToReconnect >= 3)
		{
			Logger.log("FAIL SEND", "3 TIMES FAIL TO CONNECT");
			Utils.mTransactionInProgress = false;
			stopTimer();

			if(mPosResponseListener != null)
			mPosResponseListener.onResponse(mCommand, 1, 15, new Bundle());
			return;
		}

		UsbHandlers.getHandler().connect(new Runnable() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						reconectLoop(mposRequest);
					}
				}, 100);
			}
		});

		// Raised after connect is issued, so the count covers connects started, not connects
		// finished.
		triesToReconnect ++;
	}


	/**
	 * Sends data to POS
	 * @param mposRequest
	 */
	private void sendData(MPOSRequest mposRequest) 
		throws Exception
	{
		try
		{
			if(POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH))
			{
				ListenMPOSConnection.getInstance().mIPPSlaveCommunication.setCommand(this);	
			}
			else
			{
				UsbHandlers.getHandler().getIPPSlaveCommunication().setCommand(this);
			}


			// prefix the request with its total length as two big-endian bytes
			byte[] data = mposRequest.toBytes();
			// Example: a 10-byte request gives a 12-byte array with prefix 0x00, 0x0C, so the
			// length includes the two prefix bytes. Lengths above 65535 keep only their low 16
			// bits.
			byte[] request_final = new byte[data.length + 2];			
			request_final[0] = (byte) (request_final.length >> 8);
			request_final[1] = (byte) request_final.length;
			System.arraycopy(data, 0, request_final, 2, data.length);
			Logger.printRequest(request_final, request_final.length);
			if(POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH))
			{
				ListenMPOSConnection.getInstance().mOutStream.write(request_final);
			}
			else
			{
				UsbHandlers.getHandler().send(request_final);
			}
		}
		catch(IOException e)
		{
			// A broken pipe over Bluetooth resets the connection data. The IOException is not
			// rethrown, so tryToSend treats the attempt as sent.
			if(e.getMessage().equalsIgnoreCase("Broken pipe") && POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH))
			{
				ListenMPOSConnection.getInstance().resetData();
			}
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.log("FAIL SEND", "HANDLED");
			// Rethrown with the message only, which sends tryToSend into its retry or reconnect
			// path.
			throw new Exception(e.getMessage());
		}		
	}


	/**
	 * Send Data to Host
	 * @param method
	 */
	protected void sendDataToHost(String method)
	{
		// Uses the DATA of the last reply and waits on get() for the host result, so the calling
		// thread is held until then. A null result, or any exception, sends nothing back to the
		// terminal.
		byte[] data = mMPOSResponse.getResponse("DATA");
		ArrayList<byte[]> fingerprints = ByteArray.split(";".getBytes(), mChain);
		IPAYHostCommunication ipayHostCommunication = new IPAYHostCommunication( mHostIP, Integer.parseInt(mHostPort), data, fingerprints);		
		ipayHostCommunication.execute();
		try
		{
			byte[] result = ipayHostCommunication.get();
			if(result != null)
			{
				sendServerResponseToPos(result, method.getBytes(), mMPOSResponse.getResponse("SID"));
			}					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * Sends Server Response back to POS
	 * @param result
	 * @param method
	 * @param sid
	 */
	protected void sendServerResponseToPos(byte[] result, byte[] method, byte[] sid)
	{
		// Builds a host-stage request that echoes the method and SID, with the host's answer in
		// DATA, then sends it through the normal retry path.
		MPOSRequest response = new MPOSRequest();
		response.addTag("PROTOCOL", "IPP".getBytes());
		response.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
		response.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
		response.addTag("METHOD", method);															
		response.addTag("STAGE", String.valueOf(IPProtocol.METHOD_STAGE_HOST).getBytes());
		response.addTag("SID", sid);
		response.addTag("DATA", result);
		sendDataToPos(response);
	}
	
	
	/**
	 * STATUS and STAGE must be present and numeric, or parsing throws before any callback.
	 * Optional tags go into the Bundle under "b_" keys; a number that fails to parse is skipped
	 * and that key is left out.
	 */
	public void processMPOSResponse(MPOSResponse mposResponse)
	{
		mMPOSResponse = mposResponse;
		stopTimer();
		int status = Integer.parseInt(new String(mposResponse.getResponse("STATUS")));
		int stage = Integer.parseInt(new String(mposResponse.getResponse("STAGE")));
		Bundle extra = new Bundle();


		if(mposResponse.hasResponse("AMOUNT"))
		{
			try
			{
				extra.putDouble("b_amount", Double.parseDouble(new String(mposResponse.getResponse("AMOUNT"))));
			}
			catch(NumberFormatException e)
			{

			}
		}

		if(mposResponse.hasResponse("CURRENCY"))
		{
			extra.putString("b_currency", new String(mposResponse.getResponse("CURRENCY")));
		}

		if(mposResponse.hasResponse("DCC_AMOUNT"))
		{
			try
			{
				extra.putDouble("b_dcc_amount", Double.parseDouble(new String(mposResponse.getResponse("DCC_AMOUNT"))));
			}
			catch(NumberFormatException e)
			{

			}
		}

		if(mposResponse.hasResponse("DCC_CURRENCY"))
		{
			extra.putString("b_dcc_currency", new String(mposResponse.getResponse("DCC_CURRENCY")));
		}

		if(mposResponse.hasResponse("DCC_EXCHANGE_RATE"))
		{
			try
			{
				extra.putDouble("b_dcc_exchange_rate", Double.parseDouble(new String(mposResponse.getResponse("DCC_EXCHANGE_RATE"))));
			}
			catch(NumberFormatException e)
			{

			}
		}

		if(mposResponse.hasResponse("DCC_USED"))
		{
			try
			{
				// "1" gives true and any other integer gives false.
				extra.putBoolean("b_dcc_used", (Integer.parseInt(new String(mposResponse.getResponse("DCC_USED"))) == 1));
			}
			catch(NumberFormatException e)
			{

			}
		}

		if(mposResponse.hasResponse("TRIES_LEFT"))
		{
			try
			{
				extra.putInt("b_pin_tries_left", Integer.parseInt(new String(mposResponse.getResponse("TRIES_LEFT"))));
			}
			catch(NumberFormatException e)
			{

			}
		}

		if(mPosResponseListener != null)
			mPosResponseListener.onResponse(mCommand, stage, status, extra);
		
		//If Timeout tag exists, set received timeout as timeout
		if(		mposResponse.getResponse("TIMEOUT") != null && 
				mposResponse.getResponse("TIMEOUT").length != 0 &&
				Integer.parseInt(new String(mposResponse.getResponse("TIMEOUT"))) != 0)					
			mTimeout = Integer.parseInt(new String(mposResponse.getResponse("TIMEOUT"))) * 1000;		

		//notify the listener with the transaction data when the transaction ends
		if(this instanceof CommandGetStatus && stage == 5 && (status == 0 || status == 34) && mPosResponseListener != null)
		{
			TransactionData transactionData = Utils.getTransactionData(mMPOSResponse);

			mPosResponseListener.onTransactionComplete(transactionData);
		}

		// For the listed transaction commands at stage 5, status 0 reports the transaction and
		// then calls notifyTransactionSuccess.
		if(		(this instanceof CommandPurchase 			|| this instanceof CommandRefund 				||
				this instanceof CommandPreAuthCompletion 	|| this instanceof CommandPreAuthCancellation 	||
				this instanceof CommandGiftcardDeactivation || this instanceof CommandGiftcardActivation	||
				this instanceof CommandGiftcardBalanceCheck || this instanceof CommandPaymentRequest ||
				this instanceof CommandPaymentRequestReminder || this instanceof CommandReversal) &&
				stage == 5 && status == 0 && mPosResponseListener != null)
		{
			TransactionData transactionData = Utils.getTransactionData(mMPOSResponse);

			mPosResponseListener.onTransactionComplete(transactionData);

			notifyTransactionSuccess();
		}

		// Status 22 is handled the same way as status 0.
		if(		(this instanceof CommandPurchase 			|| this instanceof CommandRefund 				||
				this instanceof CommandPreAuthCompletion 	|| this instanceof CommandPreAuthCancellation	||
				this instanceof CommandGiftcardDeactivation || this instanceof CommandGiftcardActivation	||
				this instanceof CommandGiftcardBalanceCheck || this instanceof CommandPaymentRequest ||
				this instanceof CommandPaymentRequestReminder || this instanceof CommandReversal) &&
				stage == 5 && status == 22 && mPosResponseListener != null)
		{
			TransactionData transactionData = Utils.getTransactionData(mMPOSResponse);

			mPosResponseListener.onTransactionComplete(transactionData);

			notifyTransactionSuccess();
		}

		// Status 14 reports the transaction only when APPROVAL is non-empty, and never calls
		// notifyTransactionSuccess. If the tag is absent, new String(null) throws and the
		// exception is only printed.
		if(		(this instanceof CommandPurchase 			|| this instanceof CommandRefund 				||
				this instanceof CommandPreAuthCompletion 	|| this instanceof CommandPreAuthCancellation	||
				this instanceof CommandGiftcardDeactivation || this instanceof CommandGiftcardActivation	||
				this instanceof CommandGiftcardBalanceCheck || this instanceof CommandPaymentRequest ||
				this instanceof CommandPaymentRequestReminder || this instanceof CommandReversal) &&
				stage == 5 && status == 14 && mPosResponseListener != null)
		{
			try
			{
				String approval = new String(mMPOSResponse.getResponse("APPROVAL"));

				if(!approval.isEmpty())
				{
					TransactionData transactionData = Utils.getTransactionData(mMPOSResponse);

					mPosResponseListener.onTransactionComplete(transactionData);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// Stage 5 always ends the transaction. Stage 1 with a non-zero status also ends it, as
		// does command 4 at stage 4 with a non-zero status. Status 26 ends it, sends an update
		// command and returns without calling processResponse. Command 7 at stage 1 ends it.
		// Anything else, such as stage 3 with status 0, rearms the timer without resending, so a
		// silent terminal leads to a status -1 report.
		if(stage == 5)
		{
			Utils.mTransactionInProgress = false;
		}
		else if(stage == 1 && status != 0)
		{
			Utils.mTransactionInProgress = false;
		}
		else if(mCommand == 4 && stage == 4 && status != 0)
		{
			Utils.mTransactionInProgress = false;
		}
		else
		{
			if(status == 26)
			{
				Utils.mTransactionInProgress = false;

				sendUpdateCommand();

				return;
			}
			else if(mCommand == 7 && stage == 1)
			{
				Utils.mTransactionInProgress = false;
			}
			else
			{
				startTimeoutTimer(false, "Terminal command: " + mCommand + "; Terminal stage: " + stage + "; Terminal status:" + status);
			}
		}

		processResponse();
	}

	public abstract void processResponse();


	/**
	 * Hook called only after stage 5 with status 0 or 22 for the listed transaction commands; it
	 * does nothing here.
	 */
	public void notifyTransactionSuccess()
	{

	}

	/**
	 * Starts Timeout
	 */
	private void startTimeoutTimer(final boolean resendCommandOnTimeout, final String message)
	{
		// Cancels any earlier timer first, so at most one timeout is pending per command.
		stopTimer();
		// Records the Bluetooth connection counter at arming time, which the check below compares
		// against.
		final int connection = ListenMPOSConnection.getInstance().mConnections;
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				if(POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH))
				{
					// A newer link has its own commands: this one neither resends nor ends them.
					if(connection != ListenMPOSConnection.getInstance().mConnections)
						return;
					// A dropped Bluetooth link only clears the flag; no timeout is reported to the
					// listener.
					if(ListenMPOSConnection.getInstance().isConnected() == false)
					{
						Utils.mTransactionInProgress = false;
						return;
					}
				}
				
				Logger.log("TIMEOUT", "TIMEOUT OF " + mTimeout / 1000 + " EXCEEDED");
				// Resends happen only when the timer was armed by sendCommand. sendCommand rearms
				// a fresh timer, so with mResentCount at 0 and 1 the request goes out twice more.
				if(resendCommandOnTimeout && mResentCount < 2)
				{
					//resend the request, at most twice
					sendCommand();
					mResentCount++;										
				}
				else
				{
					// Reports status -1 only while the transaction is still marked in progress, so
					// a transaction that already ended is not reported again.
					if(Utils.mTransactionInProgress)
					{
						Utils.mTransactionInProgress = false;
						//no more resending - stop transaction
						if(mPosResponseListener != null)
						mPosResponseListener.onResponse(mCommand, 1, -1, new Bundle());
					}
				}
			}					
			
		}, 
		mTimeout
		);				
	}
	
	
	/**
	 * Stops the Timeout timer
	 */
	void stopTimer()
	{
		// Nulling the field lets repeated calls do nothing.
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	
	/**
	 * Sends the command which is set in the inheriting classes
	 */
	public void sendCommand()
	{				
		// Sets the shared flag and arms a timer that resends on timeout; CommandReprintReceipt
		// runs without any timer.
		Utils.mTransactionInProgress = true;

		if(!(this instanceof CommandReprintReceipt))
			startTimeoutTimer(true, "");				
	}
	
	/**
	 * Sleeps DELAY_BETWEEN_MESSAGES on the calling thread, then sends a CommandUpdate that shares
	 * this command's response listener but gets no complete listener.
	 */
	private void sendUpdateCommand()
	{
		try 
		{
			Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		CommandUpdate commandUpdate = new CommandUpdate();
		commandUpdate.setPosResponseListener(mPosResponseListener);
		commandUpdate.sendCommand();
	}
	/**
	 * Notifies Error
	 * @param stage
	 * @param status
	 */
	protected void onError(int stage, int status)
	{
		if(mCompleteListener != null)
			mCompleteListener.onError(mCommand, stage, status);
	}

	/**
	 * onResponse also reports failures as stage 1: status 15 when sending fails, -1 when the
	 * timeout runs out.
	 */
	public interface PosResponseListener
	{
		void askForCredentials(CredentialsListener listener);
		void onResponse(int command, int stage, int status, Bundle extra);
		void onTransactionComplete(TransactionData transactionData);
	}
	
	
	public interface CompleteListener
	{
		/**
		 * On Complete Event
		 */
		void onComplete(int command);
		
		
		/**
		 * On Error Event
		 * @param command
		 * @param stage
		 * @param status
		 */
		void onError(int command, int stage, int status);		
	}	
}
