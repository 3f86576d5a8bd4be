/*
 * Keeps per-slot purchase progress in a saved record and raises it by sending text messages after
 * the player confirms. tryPay shows an offer dialog, and on OK payUntilPaid sends messages on a
 * worker thread, each success adding 2 until the target is met. runStep then repeats the
 * confirmation while the entry is still short and ends with a success dialog. While each message
 * is sent, runLoading shows a waiting dialog and joins the worker thread.
 */
package veldator.alexa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PaymentTask implements Runnable{
	public GameScreen owner;
	private String saveKey;
	public int slot;
	private final byte[] target ={6};
	private byte[] progress;
	private int index=0;
	private int waitTicks=0;

	private String smsText = null;
	private String smsPort = null;
	private static boolean smsFailed;


	PaymentTask(String key,GameScreen owner,int slot) {
		this.slot = slot;
		this.saveKey = key;
		this.owner=owner;
		if (this.target != null) {
			this.progress = new byte[this.target.length];
			try {
				if (!loadState())
					saveState();
			}
			catch(Exception e) {
				saveState();
			}
		}
	}

	/**
	 * Saves the target values as progress, then reloads them into a fresh array, so every entry
	 * counts as satisfied without progress aliasing target.
	 */
	public final void reset() {
		this.progress = null;
		this.progress = this.target;
		saveState();
		this.progress = null;
		this.progress = new byte[this.target.length];
		loadState();
	}

	public final boolean isSatisfied(int index) {
		if (index < this.target.length) {
			if (this.progress[index] >= this.target[index]){
				return true;
			}
		}
		return false;
	}

	private void waitForSend(Thread thread){
		// Shows the current send's 1-based count: progress 0, 2 and 4 give 1, 2 and 3.
		this.waitTicks = (progress[index] / 2 + 1);
		try {
			Dialog.runLoading(this.slot,(GameScreen.texts[84] + this.waitTicks + GameScreen.texts[85]).toCharArray(),GameScreen.texts[81].toCharArray(),GameScreen.font,thread,owner);
		} catch (InterruptedException e) {
			saveState();
		}
	}

	private boolean completeStep(){
		this.waitTicks = 1;
		if(this.index>=0){
			//阻塞
			payUntilPaid(this.index);
		}
		this.index=-1;
		return true;
	}

	private boolean runStep(int f){
		while(true){
			if(!isSatisfied(f)){
				int tr=Dialog.runDialog(Dialog.clazz1,this.slot,GameScreen.texts[83].toCharArray(),GameScreen.texts[81].toCharArray(),GameScreen.font,owner,3);
				if(tr!=Dialog.Result_Okay){ //取消支付返回错误Result
					return false;
				}else{
					index=f;
					completeStep();
				}
			}else{
				break;
			}
		}
		Dialog.runDialog(Dialog.clazz1,this.slot, GameScreen.texts[82].toCharArray(),GameScreen.texts[81].toCharArray(),GameScreen.font,owner,Dialog.BTN_OK);
		return true;
	}

	public final boolean tryPay(int f) {
		int tr=Dialog.runDialog(Dialog.clazz1,this.slot, GameScreen.texts[86+f].toCharArray(),GameScreen.texts[81].toCharArray(),GameScreen.font,owner,3);
		if(tr==Dialog.Result_Okay){
			index=f;
			completeStep();
		}else {
			return false;
		}
		return runStep(f);
	}

	private void payUntilPaid(int index) {
		if (index >= this.target.length) {
			System.out.println("paypoint not find");
			return;
		}
		// With target 6, progress goes 0, 2, 4, 6, so three sends. A failed send saves what was
		// reached and stops.
		while (this.target[index] > this.progress[index]) {
			if (!sendSmsAttempt()) {
				saveState();
				return;
			}
			this.progress[index] = ((byte)(this.progress[index] + 2));
		}
		saveState();
	}

	private boolean sendSmsAttempt() {
		smsText = null;
		// These fields carry the message to run, which executes on the new thread.
		smsText = " ";
		smsPort = null;
		smsPort = "10060";
		Thread thread = new Thread(this);
		thread.start();
		waitForSend(thread);
		// smsFailed is static and is cleared here once read.
		if (smsFailed) {
			smsFailed = false;
			return false;
		}
		this.waitTicks++;
		return true;
	}

	private static void sendSms(String smsText, String smsPort)  {
		String address = "sms://" + smsPort;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) conn.newMessage("text");
			message.setPayloadText(smsText);
			message.setAddress(address);
			conn.send(message);
			conn.close();
			GameScreen.clearKeyState();
		} catch (Exception e) {
			smsFailed = true;
		}
	}

	private void saveState() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < this.progress.length; i++){
				dataOut.writeByte(this.progress[i]);
			}

			// The bytes are handed to the record store before the streams are closed.
			GameMIDlet.saveRecord(this.saveKey, byteOut);

			dataOut.close();
			byteOut.close();
			GameScreen.clearKeyState();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean loadState() {
		DataInputStream input = GameMIDlet.loadRecord(this.saveKey);
		if (input == null){
			return false;
		}
		try{
			// A short record throws and returns false, leaving the array partly filled.
			for (int i = 0; i < this.progress.length; i++){
				this.progress[i] = input.readByte();
			}
			saveState();
		}catch (Exception e){
			return false;
		}
		return true;
	}

	public void run() {
		PaymentTask.sendSms(this.smsText, this.smsPort);
	}
}
