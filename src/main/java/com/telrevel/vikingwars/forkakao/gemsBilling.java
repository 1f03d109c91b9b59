/*
 * Sells gem packs through Google Play in-app billing, either for the player or as a gift for a
 * friend, using IabHelper. init creates the helper and, once setup succeeds, queries the
 * inventory; buy and gift start the purchase flow, and the host activity must pass its results to
 * onActivityResult. Each finished purchase is checked against the public key and then handed to
 * native code on the GL thread; the outcome comes back through verifyPurchaseResult or
 * verifyPurchaseResultGift, which consume the purchase. Each consumption sends the price to Kakao
 * and queries the inventory again, so the next leftover purchase is found. Leftover purchases are
 * only processed after checkInventory has marked the player as logged in.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.telrevel.kakao.KakaoManager;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONObject;

import util.billing.IabHelper;
import util.billing.IabResult;
import util.billing.Inventory;
import util.billing.Purchase;
import util.billing.Security;

public class gemsBilling
{
	// checkInventory() 함수로 로그인 성공 처리 + 이전 구매 확인을 함께 처리한다.

	private boolean m_Initialized = false;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10010;

	// Debug tag, for logging
	static final String TAG = "Billing";

	// SKUs for our products
	static final String SKU_gem500 = "gid_1";
	/**
	 * The number in each SKU id does not follow gem count (gid_6 is the 10000 pack); getPrice
	 * pairs each gid_N with gid_gift_N, so new packs need both ids added to every SKU list below.
	 */
	static final String SKU_gem1200 = "gid_2";
	static final String SKU_gem2500 = "gid_3";
	static final String SKU_gem6500 = "gid_4";
	static final String SKU_gem14000 = "gid_5";
	static final String SKU_gem10000 = "gid_6";
	
	static final String SKU_gift_gem500 = "gid_gift_1";
	static final String SKU_gift_gem1200 = "gid_gift_2";
	static final String SKU_gift_gem2500 = "gid_gift_3";
	static final String SKU_gift_gem6500 = "gid_gift_4";
	static final String SKU_gift_gem14000 = "gid_gift_5";
	static final String SKU_gift_gem10000 = "gid_gift_6";

	// 인벤토리 조회 결과
	private Inventory m_Inventory = null;

	// 소비되지 않은 SKU 소모품이 남아있는지
	private boolean m_HasUnconsumedItem = false;
	
	// 로그인 한 상태인가?
	private boolean m_IsLogin = false;
	
	// for gift
	private Integer m_friend_uid = 0;
	
	/**
	 * Held from init until uninit; used as the purchase-flow host, for dialogs and for Kakao's
	 * application context.
	 */
	private Activity m_Activity = null;
	
	
	
	/**
	 * Null until billing is available and init runs, and null again after uninit; every use past
	 * the m_Initialized checks relies on it being set.
	 */
	private IabHelper m_Helper = null; 
	
	// when user buy a item.
	private Purchase m_Purchase = null;
	
	// service has our item and finish the purchase. for check duplicate.
	private Purchase m_LastPurchase = null;
	
	// veryfy try count.
	private int m_varifyTryDuplicateCnt = 0;
	
	// for gift
	// when user buy a item.
	private Purchase m_Purchase_Gift = null;
	
	// service has our item and finish the purchase. for check duplicate.
	private Purchase m_LastPurchase_Gift = null;
	

	/**
	 * Returns true when at least one installed service answers the Play billing bind intent, and
	 * false when none does.
	 */
	public static boolean isBillingAvailable(Context context) {
		  PackageManager packageManager = context.getPackageManager();
		  Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		  List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);

		  if (list.size() > 0) {
		    return true;
		  }
		  return false;
		}
	
	
	/**
	 * m_Activity is replaced on every call, even when already initialized or when billing is
	 * unavailable, so a repeat call only rebinds the activity.
	 */
	public void init(Activity _ctx) {
		m_Activity = _ctx;
		
		// compute your public key
        String encodeKey = getEncodedPublicKey();
        
		// The key is computed before this check, so repeat calls still decode it.
		if( m_Initialized )
			return;

		if( isBillingAvailable(m_Activity) == false )
		{
			Log.i(TAG, "Billing is not available.");
			return;
		}
		
		Log.d(TAG, "Creating IAB helper.");
		m_Helper = new IabHelper(m_Activity, encodeKey);
		
		// enable debug logging (for a production application, you should set this to false).
		m_Helper.enableDebugLogging(false, "Billing_lib");
		
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
        m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }

                Log.d(TAG, "Setup successful.");
                // Set only inside the async callback, so buy, gift and the result methods return
                // early until setup has finished.
                m_Initialized = true;

				// The first inventory query finds purchases left unconsumed by earlier sessions.
				m_Helper.queryInventoryAsync(m_GotInventoryListener);
            }
        });
	}
	
    /**
     * Rebuilds the key string from five hex pieces: each piece is parsed as a BigInteger, turned
     * into bytes and read as a String in the platform charset, then the pieces are joined in the
     * order 1, 2, 3, 4, 5. A piece that starts with "00" loses those bytes, and one whose first
     * byte is 0x80 or more gains a leading zero byte, so any replacement piece must avoid both.
     */
    private String getEncodedPublicKey()
    {
    	// 키를 hex로 인코딩된 여러 조각으로 나누어 순서를 섞어 두고, 실행 시 디코딩하여 이어 붙인다.
        String keyHex3x = "56544f6b4f3342745553496b627a4569365a664657574d356e39795767394f473345584868644b6555434849336d6a676b5737523570734850556a6244324761393756316147514a656b35375273534e476b30";
        String keyHex4x = "596b6134794c766c62526d584e683235547a4274487538545158716f324f695659315630494d396245725831584d4d727670716e65364b7130495755493262573767354935614757754b52686f37524f484e50";
        String keyHex2x = "7831475849474251686149692b4875516746707852717956746c2f6f624a6174536734764b715a415568584b5a2b506175595845532f45574a56725a4748587479626e7932714a6731757265644f6952496d4c";
        String keyHex1x = "4d494942496a414e42676b71686b6947397730424151454641414f43415138414d49494243674b43415145416d334a58597a307a6e536e72624133714f634d492f62754e49566f313763485a637a436e625068";
        String keyHex5x = "51754e524d4a786e2b616832306d73417856446147493568305355796c4a6149306d68306d424b674d6d6b635236664232764d755351494441514142";

        BigInteger bi3x = new BigInteger(keyHex3x, 16);
        byte[] bytes3x = bi3x.toByteArray();
        String key3x = new String(bytes3x);
        
        BigInteger bi4x = new BigInteger(keyHex4x, 16);
        byte[] bytes4x = bi4x.toByteArray();
        String key4x = new String(bytes4x);
        
        BigInteger bi2x = new BigInteger(keyHex2x, 16);
        byte[] bytes2x = bi2x.toByteArray();
        String key2x = new String(bytes2x);
        
        BigInteger bi1x = new BigInteger(keyHex1x, 16);
        byte[] bytes1x = bi1x.toByteArray();
        String key1x = new String(bytes1x);

        BigInteger bi5x = new BigInteger(keyHex5x, 16);
        byte[] bytes5x = bi5x.toByteArray();
        String key5x = new String(bytes5x);
        
    	return key1x + key2x + key3x + key4x + key5x;
    }
	
	/**
	 * Does nothing but log when setup has not finished; the outcome arrives in
	 * m_PurchaseFinishedListener after onActivityResult passes it on.
	 */
	public void buy(String _sku_id) {
		Log.d(TAG, "buy(" + _sku_id + ")");

		if( m_Initialized == false )
		{
			Log.d(TAG, "initialize failed.");
			return;
		}
		
		// launch the purchase UI flow.
		// We will be notified of completion via m_PurchaseFinishedListener
		
		try
		{
			m_Helper.launchPurchaseFlow(m_Activity, _sku_id, RC_REQUEST, m_PurchaseFinishedListener);
		}
		catch( Exception e )
		{
			Log.e(TAG, "exception: " + e.toString());
		}
	}
	
	/**
	 * Uses the same flow and listener as buy; the SKU alone tells the listener that this is a gift
	 * purchase.
	 */
	public void gift(String _sku_id, Integer _friend_uid)
	{
		Log.d(TAG, "gift(" + _sku_id + ", " + _friend_uid + ")");

		if( m_Initialized == false )
		{
			Log.d(TAG, "initialize failed.");
			return;
		}

		try
		{
			m_Helper.launchPurchaseFlow(m_Activity, _sku_id, RC_REQUEST, m_PurchaseFinishedListener);
			// Stored only when the launch does not throw, and read later when the gift is sent to
			// native code; it is reset to 0 once a gift verification result is accepted.
			m_friend_uid = _friend_uid;
		}
		catch( Exception e )
		{
			Log.e(TAG, "exception: " + e.toString());
		}		
	}
	
	/**
	 * The login flag is set before the guard, so when the inventory query finishes later its
	 * listener calls back here.
	 */
	public void checkInventory() {
		
		Log.d(TAG, "checkInventory().");
		
		// 로그인 상태를 기록하고, 남아있는 구매가 있으면 검증을 시작한다.
		m_IsLogin = true;		
	
		// sanity check.
		if( m_Initialized == false || m_HasUnconsumedItem == false || m_Inventory == null ) {
			return;
		}

		// Handles only the first owned SKU in this order, regular packs before gifts; the others
		// are reached through the inventory query that follows each consumption.
		if (m_Inventory.hasPurchase(SKU_gem500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem500);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem500));
		} 
		else if (m_Inventory.hasPurchase(SKU_gem1200)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem1200);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem1200));
		}
		else if (m_Inventory.hasPurchase(SKU_gem2500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem2500);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem2500));
		}
		else if (m_Inventory.hasPurchase(SKU_gem6500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem6500);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem6500));
		}
		else if (m_Inventory.hasPurchase(SKU_gem10000)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem10000);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem10000));
		}
		else if (m_Inventory.hasPurchase(SKU_gem14000)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gem14000);

			invokeVerifyPurchase(m_Inventory.getPurchase(SKU_gem14000));
		}
		else if (m_Inventory.hasPurchase(SKU_gift_gem500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem500);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem500));
		} 
		else if (m_Inventory.hasPurchase(SKU_gift_gem1200)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem1200);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem1200));
		}
		else if (m_Inventory.hasPurchase(SKU_gift_gem2500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem2500);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem2500));
		}
		else if (m_Inventory.hasPurchase(SKU_gift_gem6500)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem6500);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem6500));
		}
		else if (m_Inventory.hasPurchase(SKU_gift_gem10000)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem10000);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem10000));
		}
		else if (m_Inventory.hasPurchase(SKU_gift_gem14000)) 
		{
			Log.d(TAG, "Finish Consuming. sku: " + SKU_gift_gem14000);

			invokeVerifyPurchaseGift(m_Inventory.getPurchase(SKU_gift_gem14000));
		}
	}
	
	/**
	 * _result >= 0 and _result == -96 both lead to consumption, but only when _orderId matches the
	 * purchase now being verified. Any other result leaves m_Purchase set, so a later retry for
	 * the same order counts as a duplicate in invokeVerifyPurchase.
	 */
	public void verifyPurchaseResult(int _result, String _orderId)
	{
		Log.d(TAG, "verifyPurchaseResult()");

		if( m_Initialized == false )
		{
			Log.d(TAG, "initialize failed.");
			return;
		}
		
		// 성공
		if( _result >= 0 && m_Purchase != null && m_Purchase.getOrderId().equals(_orderId) ) // 현재 구매를 검증 중이라면
		{
			Log.d(TAG, "varify ok. start consumption. order: " + _orderId);

			// item successfully purchased. Consume it.
			m_Helper.consumeAsync(m_Purchase, m_ConsumeFinishedListener);
			
			// Keeping the finished purchase lets invokeVerifyPurchase recognise the same order if
			// a later inventory query still lists it before consumption completes.
			m_LastPurchase = m_Purchase;
			// Clearing it allows the inventory listener to call checkInventory again.
			m_Purchase = null;	// 소비중 상태 해제
		}
		// 검증 실패(-96)여도 소비한다.
		else if( -96 == _result && m_Purchase != null && m_Purchase.getOrderId().equals(_orderId) ) // 현재 구매를 검증 중이라면
		{
			Log.d(TAG, "varify failed. start consumption. order: " + _orderId);

			m_Helper.consumeAsync(m_Purchase, m_ConsumeFinishedListener);
			
			m_LastPurchase = m_Purchase;
			m_Purchase = null;	// 소비중 상태 해제
		}		
		// real verify fail. 
		else
		{
			Log.e(TAG, "varify failed. order: " + _orderId);
		}
	}
	
	/**
	 * Same rules as verifyPurchaseResult, applied to the gift purchase; on acceptance it also
	 * clears the friend id.
	 */
	public void verifyPurchaseResultGift(int _result, String _orderId)
	{
		Log.d(TAG, "verifyPurchaseResult()");

		if( m_Initialized == false )
		{
			Log.d(TAG, "initialize failed.");
			return;
		}
		
		// 성공
		if( _result >= 0 && m_Purchase_Gift != null && m_Purchase_Gift.getOrderId().equals(_orderId) ) // 현재 구매를 검증 중이라면
		{
			Log.d(TAG, "varify ok. start consumption. order: " + _orderId);

			// item successfully purchased. Consume it.
			m_Helper.consumeAsync(m_Purchase_Gift, m_ConsumeFinishedListener);
			
			m_LastPurchase_Gift = m_Purchase_Gift;
			m_Purchase_Gift = null;	// 소비중 상태 해제
			m_friend_uid = 0;
		}
		// 검증 실패(-96)여도 소비한다.
		else if( -96 == _result && m_Purchase_Gift != null && m_Purchase_Gift.getOrderId().equals(_orderId) ) // 현재 구매를 검증 중이라면
		{
			Log.d(TAG, "varify failed. start consumption. order: " + _orderId);

			m_Helper.consumeAsync(m_Purchase_Gift, m_ConsumeFinishedListener);
			
			m_LastPurchase_Gift = m_Purchase_Gift;
			m_Purchase_Gift = null;	// 소비중 상태 해제
			m_friend_uid = 0;
		}		
		// real verify fail. 
		else
		{
			Log.e(TAG, "varify failed. order: " + _orderId);
		}
	}

	/**
	 * Only the helper, the init flag and the activity are reset; inventory, login and purchase
	 * state stay as they are for a later init.
	 */
	public void uninit() 
	{
		Log.d(TAG, "Destroying helper.");
		
		if(m_Helper != null) m_Helper.dispose();
		m_Helper = null;
		
		m_Initialized = false;
		m_Activity = null;
	}
	
	/**
	 * Returns true only when the helper recognised and handled the result; the caller should
	 * handle any other result itself.
	 */
	public boolean onActivityResult(int _requestCode, int _resultCode, Intent _data) 
	{
		if( m_Initialized == false )
		{
			Log.d(TAG, "initialize failed.");
			return false;
		}
		
		Log.d(TAG, "onActivityResult(" + _requestCode + "," + _resultCode + "," + _data + ")");
		
		if (m_Helper.handleActivityResult(_requestCode, _resultCode, _data))
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult _result, Inventory _inventory) {

        	Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
            if (_result.isFailure()) {
                Complain("Failed to query inventory: " + _result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Do we own any of our items?
            if (_inventory.hasPurchase(SKU_gem500) == false &&
            	_inventory.hasPurchase(SKU_gem1200) == false && 
            	_inventory.hasPurchase(SKU_gem2500) == false && 
            	_inventory.hasPurchase(SKU_gem6500) == false && 
            	_inventory.hasPurchase(SKU_gem10000) == false && 
            	_inventory.hasPurchase(SKU_gem14000) == false && 
            	
            	_inventory.hasPurchase(SKU_gift_gem500) == false &&
            	_inventory.hasPurchase(SKU_gift_gem1200) == false && 
            	_inventory.hasPurchase(SKU_gift_gem2500) == false && 
            	_inventory.hasPurchase(SKU_gift_gem6500) == false && 
            	_inventory.hasPurchase(SKU_gift_gem10000) == false && 
            	_inventory.hasPurchase(SKU_gift_gem14000) == false )
            {
            	// Ignore. not has unconsume item.

            }
            else
            {
            	Log.d(TAG, "Has unconsume item");

            	m_Inventory = _inventory;
                m_HasUnconsumedItem = true;

                // 로그인 성공한 후 걸어왔으면 즉시 지급하자.
                if( m_IsLogin == true && m_Purchase == null && m_Purchase_Gift == null )
                {
                	checkInventory();
                }
            }

            Log.d(TAG, "Initial inventory query finished.");
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult _result, Purchase _purchase) {

        	Log.d(TAG, "Purchase finished: " + _result + ", purchase: " + _purchase);

            // Is it a failure?
            if (_result.isFailure()) {
            	
            	// Per the Korean comments, -1005 and 1 mean the user cancelled, so nothing is
            	// done; 7 means the item is already owned, and the inventory query picks it up
            	// again for consumption.
            	switch( _result.getResponse() )
                {
                // 사용자가 결제를 취소했다.
                case -1005:
                case 1:
                	break;
                	
                // 이미 소유한 아이템 (소비되지 않은 구매가 남아있다).
                case 7:
                	
                	// retry to consume it.
                	m_Helper.queryInventoryAsync(m_GotInventoryListener);
                	
                	break;
                	
                default:
                	Log.w(TAG, "Error purchasing: " + _result);
                	
                	// query inventory. complete transaction. for security.
                	m_Helper.queryInventoryAsync(m_GotInventoryListener);

                }
            }
            else 
            {
	            // The SKU decides whether the purchase goes to the player or to the friend set in
	            // gift.
	            if( _purchase.getSku().equals(SKU_gem500) || 
	            	_purchase.getSku().equals(SKU_gem1200) ||
	            	_purchase.getSku().equals(SKU_gem2500) ||
	            	_purchase.getSku().equals(SKU_gem6500) ||
	            	_purchase.getSku().equals(SKU_gem10000) ||
	            	_purchase.getSku().equals(SKU_gem14000) )
	            {
	            	Log.d(TAG, "Purchase successful. start verify. sku: " + _purchase.getSku());

	                invokeVerifyPurchase(_purchase);
	                
	                // query inventory. complete transaction. for security.
	                m_Helper.queryInventoryAsync(m_GotInventoryListener);
	            }
	            else if( _purchase.getSku().equals(SKU_gift_gem500) || 
		            	_purchase.getSku().equals(SKU_gift_gem1200) ||
		            	_purchase.getSku().equals(SKU_gift_gem2500) ||
		            	_purchase.getSku().equals(SKU_gift_gem6500) ||
		            	_purchase.getSku().equals(SKU_gift_gem10000) ||
		            	_purchase.getSku().equals(SKU_gift_gem14000) )
		        {
		        	Log.d(TAG, "Purchase successful. start verify. sku: " + _purchase.getSku());
		
		            invokeVerifyPurchaseGift(_purchase);
		            
		            // query inventory. complete transaction. for security.
		            m_Helper.queryInventoryAsync(m_GotInventoryListener);
		        }
	            else
	            {
	            	Log.d(TAG, "Purchase successful. Unknown sku: " + _purchase.getSku());
	            	// undefined sku.

	            	// query inventory. complete transaction. for security.
	            	m_Helper.queryInventoryAsync(m_GotInventoryListener);
	            }
            }
        }
    };
    
    /**
     * Consumption is only started from verifyPurchaseResult or verifyPurchaseResultGift, both of
     * which have already cleared the in-progress purchase.
     */
    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = // Called when consumption is complete
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase _purchase, IabResult _result) {
        	Log.d(TAG, "Consumption finished. Purchase: " + _purchase + ", result: " + _result);

            if( _result.isSuccess() )
            {
            	 if( _purchase.getSku().equals(SKU_gem500) || 
     	            	_purchase.getSku().equals(SKU_gem1200) ||
     	            	_purchase.getSku().equals(SKU_gem2500) ||
     	            	_purchase.getSku().equals(SKU_gem6500) ||
     	            	_purchase.getSku().equals(SKU_gem10000) ||
     	            	_purchase.getSku().equals(SKU_gem14000) ||
     	            	_purchase.getSku().equals(SKU_gift_gem500) || 
      	            	_purchase.getSku().equals(SKU_gift_gem1200) ||
      	            	_purchase.getSku().equals(SKU_gift_gem2500) ||
      	            	_purchase.getSku().equals(SKU_gift_gem6500) ||
      	            	_purchase.getSku().equals(SKU_gift_gem10000) ||
      	            	_purchase.getSku().equals(SKU_gift_gem14000) )
     	        {
					Log.d(TAG, "Consumption successful. Provisioning. sku: " + _purchase.getSku());
					
					// payment info.
					sendPaymentInfoToKakao(_purchase.getSku());
					
					// query inventory. complete transaction. for security.
	                m_Helper.queryInventoryAsync(m_GotInventoryListener);
     	        }
				else
				{
					Log.d(TAG, "Consumption successful. Unknown sku: " + _purchase.getSku());
					// undefined sku.

					// query inventory. complete transaction. for security.
					m_Helper.queryInventoryAsync(m_GotInventoryListener);
				}
            }
            else {
                Log.e(TAG, "Error while consuming: " + _result);
            }
            Log.d(TAG, "End consumption flow.");

        }
    };
    
    /**
     * Sends nothing when KakaoManager returns no instance; the reported amount comes from
     * getPrice, in KRW on the google platform.
     */
    @SuppressLint("UseValueOf") private void sendPaymentInfoToKakao(String _sku)
    {
		Kakao kakao = KakaoManager.getKakao(m_Activity.getApplicationContext());
		if (kakao != null) 
		{
			String platform = "google";
			String currency = "KRW";
			// The lint suppression on the method covers this boxing constructor.
			Float price = new Float(getPrice(_sku));
			
			kakao.sendPaymentInfo(new KakaoResponseHandler(m_Activity.getApplicationContext()) {
		        @Override
		        /**
		         * Kakao server와 통신 에러가 발생한 경우 호출됨
		         */
		        protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		        	
		        	Log.e(TAG, "sendPaymentInfoToKakao error :  " + 
		        		"httpStatus: "	+ httpStatus +
		        		", kakaoStatus: " + kakaoStatus +
		        		", result: " + result);
		        }
		        
		        @Override
		        /**
		         * Kakao server와 정상적으로 통신이 종료된 경우 호출됨
		         */
		        protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		        	
		        	Log.d(TAG, "sendPaymentInfoToKakao complete:  " + 
			        		"httpStatus: "	+ httpStatus +
			        		", kakaoStatus: " + kakaoStatus +
			        		", result: " + result);
		        	
		        }
		    }
			, platform 
			, price 
			, currency);
		}    	
    }
    
    /**
     * A regular SKU and its gift SKU share a price; for example, gid_3 and gid_gift_3 both give
     * 19900. Any SKU not listed gives 0.
     */
    private float getPrice(String _sku)
    {
        if( _sku.equals(SKU_gem500) || _sku.equals(SKU_gift_gem500) )
        {
        	return 4900.0f;
        }
        else if( _sku.equals(SKU_gem1200) || _sku.equals(SKU_gift_gem1200) )
        {
        	return 9900.0f;
        }
        else if( _sku.equals(SKU_gem2500) || _sku.equals(SKU_gift_gem2500) )
        {
        	return 19900.0f;
        }
        else if( _sku.equals(SKU_gem6500) || _sku.equals(SKU_gift_gem6500) )
        {
        	return 49900.0f;
        }
        else if( _sku.equals(SKU_gem10000) || _sku.equals(SKU_gift_gem10000) )
        {
        	return 74900.0f;
        }
        else if( _sku.equals(SKU_gem14000) || _sku.equals(SKU_gift_gem14000) )
        {
        	return 99900.0f;
        }
        
    	return 0.0f;
    }
    
    /**
     * Implemented in native code through JNI; the Java side only passes the purchase JSON and its
     * signature, and for gifts the friend id as well.
     */
    private native void  verifyPurchase(String signedData, String signature);
    private native void  verifyPurchaseGift(String signedData, String signature, int friendUid);
    
    /**
     * Repeats for the order now being verified or last verified share one counter with gifts. Each
     * repeat adds 1, and calls that bring it to a multiple of 3 are dropped: counts 1 and 2 go on,
     * count 3 returns.
     */
    private void invokeVerifyPurchase(final Purchase _purchase)
    {
    	if(_purchase == null )
		{
			Log.w(TAG, "invokeVerifyPurchase(). _purchase is null.");
			return;
		}
    	
    	// 이미 검증 중이거나 검증을 마친 주문이면 세 번째 시도마다 건너뛴다.
    	if( m_Purchase != null && m_Purchase.getOrderId().equals(_purchase.getOrderId()) ||
    		m_LastPurchase != null && m_LastPurchase.getOrderId().equals(_purchase.getOrderId()) )
    	{
    		Log.d(TAG, "in verify step.");

    		m_varifyTryDuplicateCnt++;
    		if( m_varifyTryDuplicateCnt % 3 == 0 )
    			return;
    	}
    	
    	Log.d(TAG, "invokeVerifyPurchase()");

    	// Set before the signature check, so a purchase that fails the check still blocks the
    	// inventory listener until a matching result clears it.
    	m_Purchase = _purchase;

    	final String signedData = _purchase.getOriginalJson();
    	final String signature = _purchase.getSignature();

        // Only purchases whose signature matches the decoded public key reach native code; a
        // failed check just ends here.
        boolean verified = Security.verifyPurchase(getEncodedPublicKey(), signedData, signature);
        if( verified == true )
        {                                    
            	Log.d(TAG, "verifyPurchase(). signedData: " + signedData);
            	            	            		
            	// make asynchronous call.
           		gems.getInstance().runOnGLThread(new Runnable() {
                    @Override public void run() {

                    	// C++ 쪽 검증 함수를 호출한다.
                    	verifyPurchase(signedData, signature);
                    }
                });
        }
    }
    
    /**
     * Mirrors invokeVerifyPurchase for gift SKUs, keeping its own in-progress and last purchase
     * fields.
     */
    private void invokeVerifyPurchaseGift(final Purchase _purchase)
    {
    	if(_purchase == null )
		{
			Log.w(TAG, "invokeVerifyPurchaseGift(). _purchase is null.");
			return;
		}
    	
    	// 이미 검증 중이거나 검증을 마친 주문이면 세 번째 시도마다 건너뛴다.
    	if( m_Purchase_Gift != null && m_Purchase_Gift.getOrderId().equals(_purchase.getOrderId()) ||
    		m_LastPurchase_Gift != null && m_LastPurchase_Gift.getOrderId().equals(_purchase.getOrderId()) )
    	{
    		Log.d(TAG, "in verify step.");

    		m_varifyTryDuplicateCnt++;
    		if( m_varifyTryDuplicateCnt % 3 == 0 )
    			return;
    	}
    	
    	Log.d(TAG, "invokeVerifyPurchaseGift()");

    	m_Purchase_Gift = _purchase;

    	final String signedData = _purchase.getOriginalJson();
    	final String signature = _purchase.getSignature();

        boolean verified = Security.verifyPurchase(getEncodedPublicKey(), signedData, signature);
        if( verified == true )
        {                                    
            	Log.d(TAG, "verifyPurchaseGift(). signedData: " + signedData);            	            	            		
            	// make asynchronous call.
           		gems.getInstance().runOnGLThread(new Runnable() {
                    @Override public void run() {

                    	// C++ 쪽 검증 함수를 호출한다.
                    	verifyPurchaseGift(signedData, signature, m_friend_uid);
                    }
                });
        }
    }
    
    /**
     * Logs the message and also shows it to the user.
     */
    void Complain(String _message)
    {
        Log.e(TAG, "Error: " + _message);
        Alert("Error: " + _message);
    }
    
    /**
     * Builds the dialog on m_Activity, so it needs a live activity and must not run after uninit.
     */
    void Alert(String _message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(m_Activity);
        bld.setMessage(_message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + _message);
        bld.create().show();
    }
}
