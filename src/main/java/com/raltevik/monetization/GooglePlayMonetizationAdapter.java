/*
 * Adapts an IabHelper billing helper to native callbacks. The constructor creates the helper on
 * the UI thread, registers a handler for activity results and starts asynchronous setup. Requests
 * passed to _submitRequestToHelper before setup finishes are queued and run once setup succeeds.
 * Three flows share the helper: a product-info batch (startProductInfoGetting,
 * prepareProductInfoGetting per id, finishProductInfoGetting), restoring owned purchases, and a
 * single purchase at a time tracked by _purchaseProductId. Purchases of ids marked consumable are
 * consumed first, and their outcome is reported through onPurchaseFinished by the consume listener
 * instead of by the flow that found them.
 */
package com.raltevik.monetization;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.monetization.util.IabHelper;
import com.raltevik.monetization.util.IabResult;
import com.raltevik.monetization.util.Inventory;
import com.raltevik.monetization.util.Purchase;
import com.raltevik.monetization.util.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GooglePlayMonetizationAdapter {

    private static final String TAG = "monetization.googleplay.java";
    
    private IabHelper _iabHelper;
    /**
     * Set to true only inside the queue's lock after successful setup; volatile so the unlocked
     * fast-path reads see it.
     */
    private volatile boolean _iabHelperInited;
    /**
     * Requests waiting for setup; guarded by its own monitor together with the flag.
     */
    private List<Runnable> _iabHelperRequests = new LinkedList<Runnable>();
    
    private Activity _activity;
    
    public GooglePlayMonetizationAdapter(
    		Activity activity,
    		final String base64EncodedPublicKey,
    		final boolean enableDebugLogging) {
    	super();
    	Log.d(TAG, "(): enableDebugLogging: " + enableDebugLogging);
    	
    	_activity = activity;
    	
    	// With a null key no helper is created and the flag stays false, so purchaseProduct
    	// reports failure and getPurchasedProducts only logs an error.
    	if (base64EncodedPublicKey != null) {
    		_activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Create the helper, passing it our context and the public key to verify signatures with
    		        _iabHelper = new IabHelper(_activity, base64EncodedPublicKey);
    		     
    		        // enable debug logging 
    		        _iabHelper.enableDebugLogging(enableDebugLogging, TAG + ".i");
    		     
    		        // The activity must implement AppGlue, otherwise this cast throws
    		        // ClassCastException.
    		        AppGlue appGlue = (AppGlue) _activity;
    		        appGlue.addActivityResultHandler(_activityResultHandler);
    		        
    		        // Start setup. This is asynchronous and the specified listener
    		        // will be called once setup completes.
    		        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    		            public void onIabSetupFinished(IabResult result) {
    		                if (!result.isSuccess()) {
    		                    // There was a problem.
    		                	Log.e(TAG, "billing setup failed: " + result);
    		                	_iabHelperInited = false;
    		                } else {
    		                	Log.d(TAG, "billing setup completed: " + result);
    		                	
    		                	// Setting the flag inside the same lock used by
    		                	// _submitRequestToHelper means no request can be queued after the
    		                	// drain; queued requests run directly on this callback's thread.
    		                	synchronized (_iabHelperRequests) {
    		                		_iabHelperInited = true;
									for (Runnable r : _iabHelperRequests) {
										Log.d(TAG, "Calling delayed request");
										r.run();
									}
									_iabHelperRequests.clear();
								}
    		                }
    		            }
    		        });
    			}
    		});
    	}
    	else {
    		Log.e(TAG, "(): key not found");
    	}
    }
    
    @Override
    protected void finalize() throws Throwable {
    	Log.d(TAG, "~()");
    	
        try {
        	// Cleared first so the activity result handler stops forwarding to the helper being
        	// disposed.
        	_iabHelperInited = false;
            if (_iabHelper != null) {
        		AppGlue appGlue = (AppGlue) _activity;
            	appGlue.delActivityResultHandler(_activityResultHandler);
            	
                _iabHelper.dispose();
                _iabHelper = null;
            }
        }
        finally {
            super.finalize();
        }
    }
    
    // runs the request now if billing is set up, otherwise queues it until setup completes
    private void _submitRequestToHelper(Runnable r) {
    	// Double-checked: the unlocked read skips the lock after setup, and the recheck under the
    	// lock catches setup finishing in between, in which case the request is posted instead of
    	// queued.
    	if (!_iabHelperInited) {
    		synchronized (_iabHelperRequests) {
    			if (!_iabHelperInited) {
    				_iabHelperRequests.add(r);
    				return;
    			}
			}
    	}
    	
    	// runOnUiThread runs the request immediately when already on the UI thread, otherwise
    	// posts it.
    	_activity.runOnUiThread(r);
    }
    
    ////////////////////////////////////////////////
    
    // common result check for inventory queries
    private static boolean _onQueryInventoryFinishedCommon(String prolog, IabResult result) {
        Log.d(TAG, prolog + "query inventory finished: " + result);

        boolean success = true;
        
        // Is it a failure?
        if (result.isFailure()) {
            Log.e(TAG, prolog + "query inventory failed");
            success = false;
        }
        else {
            Log.d(TAG, prolog + "query inventory completed successfully");
        }
        
        return success;
    }
    
    private static String _buildReceipt(Purchase purchase) {
    	// originalJson is inserted unquoted as a JSON value and the signature as a quoted string,
    	// e.g. { "originalJson" : {...}, "signature" : "S" }.
    	return String.format("{ \"originalJson\" : %s, \"signature\" : \"%s\" }", purchase.getOriginalJson(), purchase.getSignature());
    }
    
    /////////////////////////////////////////////////////// activity results
    
    // forwards activity results to the billing helper
    AppGlue.ActivityResultHandler _activityResultHandler = new AppGlue.ActivityResultHandler() {
		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// Before setup the result is reported as not handled.
			if (_iabHelperInited) {
				boolean handled = _iabHelper.handleActivityResult(requestCode, resultCode, data);
				Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data + ") result: " + handled);
				return handled;
			} else {
				return false;
			}
		}
	};
    
    ////////////////////////////////////////////////
    
    private List<String> _consumableIds = new ArrayList<String>();
	
	public void markProductConsumable(String id) {
		// Duplicates are allowed; only membership is checked later.
		_consumableIds.add(id);
	}
	
	// starts consuming the purchase if it is consumable; returns true in that case
	private boolean _processConsumablePurchase(String prolog, Purchase purchase) {
		String productId = purchase.getSku();
		// Returning true tells the caller not to report the purchase itself, since
		// _consumeFinishedListener will report it after consumption.
		if (_consumableIds.contains(productId)) {
			Log.d(TAG, prolog + "consumeAsync: " + productId + " (consumable item found, but it is not still consumed, start consuming it)");
			_iabHelper.consumeAsync(purchase, _consumeFinishedListener);
			return true;
		}
		else {
			return false;
		}
	}
	
	IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "consumption finished, purchase: " + purchase + ", result: " + result);
            if (!result.isSuccess()) {
            	Log.e(TAG, "consumption failed");
            	// Failed consumption is reported as a failed purchase with an empty receipt.
            	onPurchaseFinished(purchase.getSku(), false, "");
            }
            else {
                String productId = purchase.getSku();
            	Log.d(TAG, "consumption successful: " + productId);
            	
                String receipt = _buildReceipt(purchase);
                onPurchaseFinished(productId, true, receipt);
            }
		}
	};
	
	////////////////////////////////////////////////
	
	private List<String> _productInfoIds = new ArrayList<String>();
	
	public void startProductInfoGetting() {
		// Begins a new batch; ids from the previous batch are dropped.
		_productInfoIds.clear();
	}
	
	public void prepareProductInfoGetting(String productId) {
		_productInfoIds.add(productId);
	}
	
	// listener that's called when we finish querying product info
    IabHelper.QueryInventoryFinishedListener _getInfoQueryInventoryFinishedListener =
        new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if (!_onQueryInventoryFinishedCommon("get info: ", result)) {
        		// On failure native code still gets a start and finish pair with no per-product
        		// calls between them.
        		onProductInfoStart();
        		onProductInfoFinish();
        		return;
        	}
        	
        	// consume consumable purchases that are still pending
        	List<Purchase> purchases = inventory.getAllPurchases();
        	for (Purchase purchase: purchases) {
        		// Leftover consumable purchases are consumed here, and each one later triggers
        		// onPurchaseFinished from the consume listener.
        		_processConsumablePurchase("get info: ", purchase);
        	}
        	
        	onProductInfoStart();
        	
        	// Checking if received product has valid information
        	for (String productId: _productInfoIds) {
        		// Every requested id produces exactly one valid or invalid callback between start
        		// and finish.
        		if (inventory.hasDetails(productId)) {
        			SkuDetails skuDetails  = inventory.getSkuDetails(productId);
        			String price           = skuDetails.getPrice();
            		String title           = skuDetails.getTitle();
            		String descr           = skuDetails.getDescription();
            		String priceAmountStr  = skuDetails.getPriceAmountMicros();
            		float priceNumber = 0.0f;
            		try {
						// Prices come in micros, e.g. "1990000" / 1000000 = 1.99; an unparsable
						// string yields 0.
						priceNumber = Float.parseFloat(priceAmountStr) / 1000000.0f;
					} catch (NumberFormatException e) {
						priceNumber = 0.0f; // to be sure
					}
            		String currencyCode = skuDetails.getCurrencyCode();
            		onProductInfoValid(productId, price, title, descr, priceNumber, currencyCode);
        		}
        		else {
        			onProductInfoInvalid(productId);
        		}
        	}
    		
        	onProductInfoFinish();
        }
    };
    
    public void finishProductInfoGetting() {
    	_submitRequestToHelper(new Runnable() {
			public void run() {
				// SKUs to find info from Google play. SKU defines the product to be purchased.
				Log.d(TAG, "get info: queryInventoryAsync: " + String.valueOf(_productInfoIds.size()));
				// Queries details for the collected ids; the listener above handles the result.
				_iabHelper.queryInventoryAsync(true, _productInfoIds, _getInfoQueryInventoryFinishedListener);
			}
    	} );
    }
    
	////////////////////////////////////////////////
    
    // listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener _restoreQueryInventoryFinishedListener =
        new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if (!_onQueryInventoryFinishedCommon("restore: ", result)) {
        		onRestoreFinished(false);
        		return;
        	}

        	List<Purchase> purchases = inventory.getAllPurchases();
        	for (Purchase purchase: purchases) {
        		// Non-consumable owned items are reported as successful purchases right away;
        		// consumables are reported later, after consumption.
        		if (_processConsumablePurchase("restore: ", purchase) == false) {
	        		String productId = purchase.getSku();
					Log.d(TAG, "restore: purchase successful: " + productId);
					
					String receipt = _buildReceipt(purchase);
	                onPurchaseFinished(productId, true, receipt);
        		}
        	}
        	
        	// Sent after the loop, so consumption results for consumables may arrive after this.
        	onRestoreFinished(true);
        }
    };
    
    public void getPurchasedProducts() {
    	// Unlike finishProductInfoGetting this is not queued; before setup it only logs and no
    	// callback is sent.
    	if (_iabHelperInited) {
    		_activity.runOnUiThread(new Runnable() {
    			public void run() {
    				Log.d(TAG, "restore: queryInventoryAsync: " + String.valueOf(_productInfoIds.size()));
    				_iabHelper.queryInventoryAsync(true, _restoreQueryInventoryFinishedListener);
    			}
    		});
    	}
    	else {
    		Log.e(TAG, "getPurchasedProducts failed: billing is not initialized");
    	}
    }

    ////////////////////////////////////////////////
    
    // listener that's called when a purchase flow finishes
    private volatile String _purchaseProductId;
    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener =
    		new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "purchase finished: " + result + ", purchase: " + purchase);
			
			// Cleared before any callback so that native code can start another purchase from
			// inside onPurchaseFinished.
			final String productId = _purchaseProductId;
			_purchaseProductId = null;
			if (result.isFailure()) {
				Log.e(TAG, "purchase failed: " + productId);
				
				onPurchaseFinished(productId, false, "");
			}
			else {
				String id = purchase.getSku();
				// A result for a different id than requested is reported as a failure under the
				// requested id.
				if (!id.equals(productId)) {
					Log.e(TAG, "purchase successful: " + id + ", but SKU differ with requested: " + productId + ", so fail it");
					onPurchaseFinished(productId, false, "");
				}
				else {
					// trying to consume, if it's consumable
					if (_processConsumablePurchase("purchase: ", purchase) == false) {
						Log.d(TAG, "purchase successful: " + productId);
	    			
						String receipt = _buildReceipt(purchase);
	    				onPurchaseFinished(productId, true, receipt);
					}
				}
			}
		}
	};
	
	/**
	 * synchronized makes the check and set of _purchaseProductId atomic across callers; the
	 * listener clears it without this lock.
	 */
	public synchronized void purchaseProduct(final String productId, final String receipt) {
		Log.d(TAG, "purchaseProduct: " + productId);
		if (_iabHelperInited) {
			if (_purchaseProductId == null) {
				_purchaseProductId = productId;
				
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "launchPurchaseFlow: " + productId);
						_iabHelper.launchPurchaseFlow(_activity, _purchaseProductId, RC_REQUEST, _purchaseFinishedListener, receipt);
					}
				});
				return;
			}
			else {
				Log.e(TAG, "purchaseProduct failed: purchase is already in progress for sku: " + _purchaseProductId);
			}
		}
		else {
			Log.e(TAG, "purchaseProduct failed: billing is not initialized");
		}
		
		// Both failure paths fall through to here; the failure is posted to the UI thread so it
		// arrives asynchronously.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				onPurchaseFinished(productId, false, "");
			}
		});
	}
	
	////////////////////////////////////////////////////////
    
    // request code for the purchase flow
    static final int RC_REQUEST = 10001; 
    
    /**
     * Product info arrives as onProductInfoStart, then one valid or invalid call per requested id,
     * then onProductInfoFinish.
     */
    public static native void onProductInfoStart();
    public static native void onProductInfoValid(String sku, String price, String title, String description, float priceNumber, String currencyCode);
    public static native void onProductInfoInvalid(String sku);
    public static native void onProductInfoFinish();
    
    public static native void onPurchaseFinished(String sku, boolean success, String receipt);
    
    public static native void onRestoreFinished(boolean success);
    
}
