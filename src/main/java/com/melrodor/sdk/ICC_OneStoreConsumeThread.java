/*
 * Keeps a process-wide queue of ONE store purchases and retries consuming them from one background
 * thread. addPurchase or addPurchases puts a purchase in the queue under lockByte, starts the
 * thread if it is not already running and wakes it. On each pass run hands a copy of the queued
 * purchases to PurchaseManager.consumeAsync and then sleeps, pausing longer as passes add up.
 * removePurchase takes a purchase off the queue, and run keeps looping while getIsWorking is true,
 * waiting whenever the queue is empty.
 */
package com.melrodor.sdk;

import android.text.TextUtils;

import com.gaa.sdk.iap.PurchaseData;
import com.melrodor.sdk.onestore.PurchaseManager;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;

public class ICC_OneStoreConsumeThread extends BaseThread {

	private static ICC_OneStoreConsumeThread instance;
	public static ICC_OneStoreConsumeThread getInstance(){
		if (instance == null){
			// Thrown as an Error, not an exception, so only getInstance(PurchaseManager) can make
			// the first instance.
			throw new Error("First call must use ConsumeThread.getInstance(PurchaseManager purchaseManager)");
		}
		return instance;
	}
	
	/**
	 * The manager is used only when the instance is made. Later calls return the existing instance and
	 * ignore the argument.
	 */
	public static ICC_OneStoreConsumeThread getInstance(PurchaseManager mPurchaseManager){
		// A thread that destroy() stopped is replaced, since a thread cannot start again.
		if (instance == null || !instance.getIsWorking()){
			instance = new ICC_OneStoreConsumeThread(mPurchaseManager);
		}
		return getInstance();
	}
	
	/**
	 * Static, so one lock guards the queue of whichever instance is current; the zero-length array
	 * serves only as the monitor.
	 */
	protected static byte[] lockByte = new byte[0];
	
	protected ArrayList<PurchaseData> mPurchases = new ArrayList<PurchaseData>();
	protected String currentProductId;
	private PurchaseManager mPurchaseManager;
	/**
	 * Seconds between passes; run raises it as runCount grows and never lowers it.
	 */
	protected int timeInterval = 5;
	
	private ICC_OneStoreConsumeThread(PurchaseManager mPurchaseManager) {
		super(true);
		this.mPurchaseManager = mPurchaseManager;
	}
	
	public void addPurchase(final PurchaseData purchase){
		synchronized (lockByte){
			boolean isExists = false;
			for(PurchaseData p : mPurchases){
				// Duplicates are found by order id, so a second object for the same order is
				// logged and dropped, but the thread is still started and woken below.
				if(p.getOrderId().equals(purchase.getOrderId())){
					isExists = true;
					ICC_Logger.debug("ConsumeThread already have Purchase : " + purchase.getOriginalJson());
				}
			}
			if (!isExists) {
				ICC_Logger.debug(" ConsumeThread addPurchase : " + purchase.getOriginalJson());
				mPurchases.add(purchase);
			}
			start();
		}
		
		// Wakes run if it is waiting on this monitor for an empty queue; this is done after
		// lockByte is released.
		synchronized (this) {
			notify();
		}
	}
	
	public void addPurchases(final ArrayList<PurchaseData> purchases){
		// lockByte is re-entrant, so addPurchase takes it again inside, and no other holder of the
		// lock can interleave within the batch.
		synchronized (lockByte){
			for (PurchaseData purchase : purchases){
				addPurchase(purchase);
			}
		}
		
	}
	
	public boolean removePurchase(final PurchaseData purchase){
		synchronized (lockByte){
			// List.remove matches by equals, not by order id as addPurchase does, and returns
			// false if the purchase is not queued.
			return mPurchases.remove(purchase);
		}
	}
	
	 public ArrayList<PurchaseData> getPurchase(){
		 synchronized (lockByte) {
			 // Returns the live list, not a copy; the lock covers only the read of the field.
			 return mPurchases;
		}
	 }
	 
	 @Override
	 public synchronized void start() {
		// start is called on every addPurchase, so a thread that is already running ignores it.
		if (isAlive()) {
			return;
		}
		super.start();
	 }
	 
	 private int runCount;
	 
	 @Override
	 public void run() {
		super.run();
		while (getIsWorking()) {
			if (getPurchase().size() == 0) {
				try {
					// Checked again under this monitor, so an addPurchase since the check above
					// is not missed: its notify waits for this wait to begin.
					synchronized (this) {
						if (mPurchases.isEmpty()) {
							wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// 重试次数越多，间隔越长
			if (runCount > 2 && runCount <= 5) {
				timeInterval = 10;
			} else if (runCount > 5 && runCount <= 8) {
				timeInterval = 15;
			} else if (runCount > 8) {
				timeInterval = 20;
			}
			
			
			// A copy is walked, since consume answers and addPurchase change the queue meanwhile.
			ArrayList<PurchaseData> purchases;
			synchronized (lockByte) {
				purchases = new ArrayList<PurchaseData>(mPurchases);
			}
			for (PurchaseData purchase : purchases) {
				// While currentProductId is non-empty, every purchase is skipped for this pass.
				if (!TextUtils.isEmpty(currentProductId)) {
					continue;
				}
				mPurchaseManager.consumeAsync(purchase);
			}
			
			ICC_Logger.debug(runCount + " ---- ICC_OneStoreConsumeThread purchase sleep start ---- " + getPurchase().size());
			try {
				// Multiplied as a long, e.g. 20 * 1000L = 20000 ms.
				Thread.sleep(timeInterval * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ICC_Logger.debug(runCount + " ---- ICC_OneStoreConsumeThread purchase sleep end ---- " + getPurchase().size());
			runCount ++;
		}
		ICC_Logger.debug(" ---- ICC_OneStoreConsumeThread End ---- " + getPurchase().size());
	 }
}
