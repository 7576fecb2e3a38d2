/*
 * Bridges Google Play in-app billing, through IabHelper, to native Cocos2d-x game code. Native
 * code calls the static entry points (queryInventoryAsync, PayStart, PayEnd and the getters).
 * These reach the single live instance through sInstance and post their work to the activity's UI
 * thread. Helper results come back through the three listener fields and are passed to native code
 * by the runNative wrappers, which queue each JNI call on the GL thread. The constructor must run
 * before any static call and onCreate before any billing call. A successful inventory query must
 * come before PayEnd or the getters, because mInventory stays null until then.
 */
package com.quarenor.bashyourlord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quarenor.bashyourlord.util.IabHelper;
import com.quarenor.bashyourlord.util.IabResult;
import com.quarenor.bashyourlord.util.Inventory;
import com.quarenor.bashyourlord.util.Purchase;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GooglePlayIABPlugin {
	
	// Debug tag, for logging
    public static final  String TAG = "GooglePlayIABPlugin"; 
    /**
     * Activity used to show dialogs, to post work to the UI thread and to launch the purchase
     * flow.
     */
    private Activity mActivity;
    
 // The helper object
    IabHelper mHelper;
    
    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when a query started by queryInventoryAsync finishes; once onDestroy has cleared
        // the helper, the result is ignored.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            Log.d(TAG, "Query inventory finished.");

            if (mHelper == null) 
            {
            }
            else
            {
            	 if (result.isFailure()) 
                 {
                	 Log.d(TAG, "Query inventory was Error.");
                     complain("Failed to query inventory: " + result);
                     return;
                 }
            	 else
            	 {
            		 // Replaces the shared inventory with a fresh copy of both maps, so purchases
            		 // that the purchase listener added earlier give way to the queried state.
            		 mInventory = new Inventory();
            		 mInventory.mSkuMap.putAll(inventory.mSkuMap);
            		 mInventory.mPurchaseMap.putAll(inventory.mPurchaseMap);
            		 
            		 Log.d(TAG, "Query inventory was successful.");
                     
                     // Uses the SKU list stored by the queryInventoryAsync call that started this
                     // query.
                     reportOwnedPurchases(skuList);
                     updateUi();
                     setWaitScreen(false);
                     Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            	 }
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached after the purchase activity's result has been handed to the helper through
        // handleActivityResult.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) 
            {
            }
            else
            {
                // A failed purchase only shows an error and calls flagEndAsync on the helper;
                // native code gets no callback for it.
                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                    setWaitScreen(false);
                    Log.d(TAG, "flagEndAsync");
                    sInstance.mHelper.flagEndAsync();
                    return;
                }
                
                // Native code gets the purchase first; adding it to mInventory lets a later PayEnd
                // find it by SKU, which requires that an inventory query has already succeeded.
                sendToServerVerifyDeveloperPayload(purchase);
                mInventory.addPurchase(purchase);
            }
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Completes PayEnd: on success native code gets the consumed purchase's JSON and
        // signature; on failure only the error dialog appears.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Log.d(TAG, "Consumption finished: " + result);
            
            if (mHelper == null) 
            {
            }
            else
            {
            	if (result.isSuccess()) 
            	{
            		Log.d(TAG, "Consumption successful. Provisioning.");
            		nativeOnConsumeFinished(purchase.getOriginalJson(), purchase.getSignature());
            	}
            	else
            	{
            		complain("Error while consuming: " + result);
            	}
                // These hooks run whether consumption succeeded or not; both have empty bodies.
                updateUi();
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
            }
        }
    };
    
	static final int RC_REQUEST = 10001; // arbitrary system-wide unique request code
	
	/**
	 * Shared by all calls: replaced by each successful inventory query, extended by each purchase
	 * and read by PayEnd and both getters.
	 */
	static Inventory mInventory = null;
	/**
	 * Last developer payload, taken from PayStart or from an owned purchase; PayEnd reports it
	 * when no purchase is found.
	 */
	static String UID = "";
	/**
	 * Set by the constructor; every static entry point dereferences it, so none may run before an
	 * instance exists.
	 */
	private static GooglePlayIABPlugin sInstance;
	
	public GooglePlayIABPlugin(Activity activity)
	{
		mActivity = activity;
		sInstance = this;
	}
	
	
	/**
	 * Hook with an empty body, called after inventory and consume results.
	 */
	public void updateUi()
	{
		
	}
	
	/**
	 * Hook with an empty body; called with false when an inventory or consume flow ends or a
	 * purchase fails.
	 */
	void setWaitScreen(boolean set)
	{
		
	}
	
	/**
	 * Logs the message and shows it in a dialog on mActivity, so callers must be on a thread that
	 * can show dialogs, such as the UI thread.
	 */
	void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
	/**
	 * Creates the helper and starts its asynchronous setup; every static billing call uses
	 * mHelper, so this must run first.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		
		/* base64EncodedPublicKey is the application's public key
	     * from the Google Play developer console.
	     */
	    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	    
	    
	    Log.d(TAG, "Creating IAB helper.");
	    mHelper = new IabHelper(this.mActivity, base64EncodedPublicKey);

	    // enable debug logging (for a production application, you should set this to false).
	    mHelper.enableDebugLogging(true);
	    
	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Success only logs; no inventory query starts here, so native code must call
        // queryInventoryAsync itself.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
               
                if (mHelper == null) 
                {
                }
                else
                {
                	Log.d(TAG, "Setup successful. ");
                }
            }
        });
    }
	
	/**
	 * SKUs from the latest queryInventoryAsync call, read later by the inventory listener.
	 */
	private static List<String> skuList;
	public static void queryInventoryAsync(final String strItemTypeIdSet)
	{
		sInstance.mActivity.runOnUiThread(new Runnable() 
		{ 
			@Override 
			public void run() 
			{ 
				Log.d(TAG, "queryInventoryAsync........................Start!");
				
				// Splits on single spaces: "gem_a gem_b" gives [gem_a, gem_b], while a double
				// space adds an empty entry.
				skuList = Arrays.asList(strItemTypeIdSet.split(" "));
				// Let's do an inventory check.
		        Log.d(TAG, "Querying inventory.");
				// Exceptions from starting the query are only logged; native code gets no error
				// callback for them.
				try
				{
					sInstance.mHelper.queryInventoryAsync(true, skuList, sInstance.mGotInventoryListener);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Querying inventory Error.");
					e.printStackTrace();
				}
				
			} 
		});
	}
	
	/**
	 * Handles each queried SKU that has a purchase. State 0 goes to nativeOnReceiveItemInfo and
	 * sets UID to its payload; any other state goes to the exception callback and to error type 3.
	 * SKUs without a purchase are skipped.
	 */
	private void reportOwnedPurchases(List<String> skus)
	{
		for(String sku : skus)
		{
		    Purchase p = mInventory.getPurchase(sku);
		    if(p != null)
		    {
		    	int state = p.getPurchaseState();
		    	if(state == 0)
		    	{
			        final String pjson = p.getOriginalJson();
			        runNativeOnReceiveItemInfo(sku, p.getDeveloperPayload(), pjson, p.getSignature());
			        UID = p.getDeveloperPayload();
			        Log.d(TAG, "strJsonSkuDetail: " + sku);
			        Log.d(TAG, "pd: " + pjson);
		    	}
		    	else
		    	{
		    		runNativeOnExceptionPurchase(p.getOriginalJson(), p.getSignature());
		    		runNativeOnPurchasedERROR(sku, p.getDeveloperPayload(), 3, "Purchase state is " + state);
		    	}
		    }
		}
	}
	
	/**
	 * Starts a purchase for one SKU with the given payload; the result arrives later through
	 * handleActivityResult and mPurchaseFinishedListener.
	 */
	public static void PayStart(final String strItemTypeId, final String strExtraVerifyInfo)
	{
		sInstance.mActivity.runOnUiThread(new Runnable() 
		{ 
			@Override 
			public void run() 
			{ 
				Log.d(TAG, "PayStart " + strItemTypeId + " Extra " + strExtraVerifyInfo);
				// Stored before the launch so that PayEnd can report this payload if no purchase
				// is found.
				UID = strExtraVerifyInfo;
				try
				{
					sInstance.mHelper.launchPurchaseFlow(sInstance.mActivity, strItemTypeId, RC_REQUEST, sInstance.mPurchaseFinishedListener, strExtraVerifyInfo);
					Log.d(TAG, "PayStart Over " + strItemTypeId + " Extra " + strExtraVerifyInfo);
				}
				catch(Exception e)
				{
					// If the launch throws, flagEndAsync is called on the helper and native code
					// gets error type 1 with the exception message.
					Log.d(TAG, "flagEndAsync");
					sInstance.mHelper.flagEndAsync();
					runNativeOnPurchasedERROR(strItemTypeId, strExtraVerifyInfo, 1, e.getMessage());
					Log.d(TAG, "PayStart " + strItemTypeId + " Error");
				}
			} 
		});
	}
	
	/**
	 * Consumes the owned purchase for the SKU key; mConsumeFinishedListener reports the outcome.
	 */
	public static void PayEnd(final String strItemKey)
	{
		sInstance.mActivity.runOnUiThread(new Runnable() 
		{ 
			@Override 
			public void run() 
			{
				Log.d(TAG, "PayEnd strItemKey is:" + strItemKey);
				
				// Stops PayEnd when no inventory query has succeeded yet.
				if(mInventory == null)
				{
					sInstance.complain("PayEnd mInventory is null");
					return;
				}
				
				Purchase purchase = mInventory.getPurchase(strItemKey);
				if(purchase != null)
				{
					try
					{
						Log.d(TAG, "Purchase successful.");
						sInstance.mHelper.consumeAsync(purchase, sInstance.mConsumeFinishedListener);
					}
					catch(Exception e)
					{
						// Error type 2: consumption could not be started.
						runNativeOnPurchasedERROR(purchase.getSku(), purchase.getDeveloperPayload(), 2, e.getMessage());
		            	Log.d(TAG, "PayEnd " + strItemKey + "Error");
					}
					
				}
				else
				{
					// Error type 4 uses the literal SKU "UNKNOW" and the last stored UID, since
					// there is no purchase to supply them.
					sInstance.complain("PayEnd " + strItemKey + " purchase not found");
					runNativeOnPurchasedERROR("UNKNOW", UID, 4, "purchase not found in server");
				}
			} 
		});
	}
	
	/**
	 * Returns the purchase's original JSON, or the literal text "p is null" when the SKU has no
	 * purchase, never null; mInventory must already be set.
	 */
	public static String getPurchaseDataBySKU(String SKU) {
		String pjson;
		Purchase p = mInventory.getPurchase(SKU);
		if (p != null)
			pjson = p.getOriginalJson();
		else
		{
			pjson = "p is null";
			Log.d(TAG, "p is null");
		}
		return pjson;
	}
	
	/**
	 * Same lookup as getPurchaseDataBySKU, returning the signature or "p is null".
	 */
	public static String getSignatureBySKU(String SKU) {
		String signature;
		Purchase p = mInventory.getPurchase(SKU);
		if (p != null)
			signature = p.getSignature();
		else
		{
			signature = "p is null";
			Log.d(TAG, "p is null");
		}
		return signature;
	}
	
	/**
	 * Disposes and clears the helper; listeners that fire afterwards see a null mHelper and do
	 * nothing.
	 */
	public void onDestroy() 
	{
	   Log.d(TAG, "Destroying helper.");
	   if (mHelper != null) 
	   {
	      mHelper.dispose();
	      mHelper = null;
	   }
	}
	
	/**
	 * Hands activity results to the helper; it needs mHelper, so it must not run after onDestroy.
	 * Returns the helper's flag unchanged and only logs when it is false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Pass on the activity result to the helper for handling
	    boolean returnFlag = mHelper.handleActivityResult(requestCode, resultCode, data);
	    
	    if(!returnFlag)
	    {
	        Log.d(TAG, "handleActivityResult finished");
	    }
	    
	    return returnFlag;
	}
	
	void sendToServerVerifyDeveloperPayload(Purchase p)
	{
		// Hands the purchase to native code for verification.
		Log.d(TAG, "runNativeOnPurchased-------------");
		// Both events are queued on the GL thread in this order, so native code gets the purchase
		// before the type-0 error event.
		runNativeOnPurchased(p.getSku(), p.getDeveloperPayload(), p.getOriginalJson(), p.getSignature());
		runNativeOnPurchasedERROR(p.getSku(), p.getDeveloperPayload(), 0, "sendToServerVerifyDeveloperPayload");
	}
	
	//C++回调方法
	public static void runNativeOnReceiveItemInfo(final String sku, final String payload, final String strJsonPurchaseInfo, final String strSignature)
	{
		Log.d(TAG, "runNativeOnReceiveItemInfo-------- " + sku + " Extra " + payload);
		// Native calls are queued on the Cocos2d-x GL thread rather than run on the calling
		// thread; each runNative wrapper below does the same.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
          		Log.d(TAG, "runNativeOnReceiveItemInfo " + sku + " Extra " + payload );
          		nativeOnReceiveItemInfo(sku, payload, strJsonPurchaseInfo, strSignature);
             }
        });
	}
	
	public static void runNativeOnPurchased(final String sku, final String payload, final String strJsonPurchaseInfo, final String strSignature)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
             	Log.d(TAG, "nativeOnPurchased " + strJsonPurchaseInfo + " Extra " + strSignature );
            	nativeOnPurchased(sku, payload, strJsonPurchaseInfo, strSignature);
             }
        });
	}
	
	public static void runNativeOnFailed(final String strItemKey, final String  strInfo)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
            	 nativeOnFailed(strItemKey, strInfo);
             }
        });
	}
	
	public static void runNativeOnRestore(final String strJsonPurchaseInfo, final String strSignature)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
            	 nativeOnRestore(strJsonPurchaseInfo, strSignature);
             }
        });
	}
	
	public static void runNativeOnExceptionPurchase(final String strJsonPurchaseInfo, final String strSignature)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
            	 nativeOnExceptionPurchase(strJsonPurchaseInfo, strSignature);
             }
        });
	}
	
	/**
	 * Type codes used in this class: 0 after a purchase, 1 launch failure, 2 consume start
	 * failure, 3 owned purchase in a non-zero state, 4 purchase not found.
	 */
	public static void runNativeOnPurchasedERROR(final String sku, final String payload, final int type, final String errorInfo)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
             @Override
             public void run()
             {
            	 Log.d(TAG, "runNativeOnPurchasedERROR");
            	 nativeOnGooglePayFailedWithError(sku, payload, type, errorInfo);
             }
        });
	}
	
	//C++回调方法
	public static native void nativeOnFailed(String strItemKey, String strInfo);
	/**
	 * Implemented in native code through JNI; the library providing them must be loaded before any
	 * of them is called.
	 */
	public static native void nativeOnRestore(String strJsonPurchaseInfo, String strSignature);
	public static native void nativeOnReceiveItemInfo(String sku, String payload, String strJsonPurchaseInfo, String strSignature);
	public static native void nativeOnConsumeFinished(String strJsonPurchaseInfo, String strSignature);
	public static native void nativeOnExceptionPurchase(String strJsonPurchaseInfo, String strSignature);
	public static native void nativeOnPurchased(String sku, String payload, String strJsonPurchaseInfo, String strSignature);
	public static native void nativeOnGooglePayFailedWithError(String sku, String payload, int type,  String ErrorInfo);
}
