/*
 * Wraps the in-app billing service behind one shared instance, plus the backend calls that confirm
 * purchases and manage developer payloads. initialize and setUrls store the context, user agent
 * and backend URLs. onResume binds the billing service, and its connection callback records the
 * supported item types as bit flags in _env and starts redeeming owned inapp purchases on a
 * background thread. Each owned purchase's JSON and signature is posted to the confirmation URL;
 * when the reply starts with YES, the purchase is consumed and reported to Tapjoy and AppsFlyer.
 * The session pair captured by setSessionId is added to each backend POST once set, and onDestroy
 * unbinds and marks the instance disposed.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InAppBilling制御をラップするサービスクラス。
 */
public class IabManager  {
	/**
	 * Bit flags OR-ed into _env. ENV_SETUP_DONE is set only after both support checks return
	 * without a RemoteException, and while it is set onResume does not bind again.
	 */
	public static final byte ENV_SETUP_DONE      = 0x00000001;
	public static final byte ENV_SUPPORT_INAPP   = 0x00000002;
	public static final byte ENV_SUPPORT_SUBS    = 0x00000004;
	
	/**
	 * nextInt(9999) gives 0 to 9998, so the code lies in 1 to 9999 and is fixed for the life of
	 * the loaded class; launchPurchaseFlow passes it to startActivityForResult.
	 */
	public static final int REQUEST_CODE = (new Random()).nextInt(9999)+1;

    /**
     * launchPurchaseFlow matches these exact strings to choose the item type and the confirmation
     * URL sent to IabActivity.
     */
    public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";
    public static final String SCHEME_KEYWORD_SUBS  = "iab-subs:";

	/**
	 * RESPONSE_RESULT_BAD is what the response-code readers return when RESPONSE_CODE is missing
	 * or is neither an Integer nor a Long.
	 */
	public static final int RESPONSE_RESULT_BAD = -1;
	public static final int RESPONSE_RESULT_OK = 0;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	
	/**
	 * Created eagerly when the class loads; all billing and backend state lives on this one
	 * object.
	 */
	private static IabManager _instance = new IabManager();
	
	// fields
	private String _userAgent;				// アプリのUser-Agent
	private Context _context;				// コンテキスト
	private boolean _disposed;				// 廃棄済みフラグ
	/**
	 * Holds a whole "name=value" pair such as "P=abc1" as matched by setSessionId, and is empty
	 * after initialize.
	 */
	private String _sessionId;				// セッションID
	private boolean _debugMode;				// デバッグモード
	private IInAppBillingService _service;	// 課金サービス
	private ServiceConnection _serviceConn;	// サービスコネクション
	/**
	 * Combination of the ENV_ flags; onDestroy resets it to zero so the next resume after
	 * initialize repeats setup.
	 */
	private byte _env;						// 環境
	private String _confUrl;				// 決済完了通知 URL
	private String _subsUrl;				// 決済完了通知 URL
    private String _createUrl;              // デベロッパーペイロード生成通信先 URL
    private String _deleteUrl;              // デベロッパーペイロード削除通信先 URL

	// ctor for singleton
	private IabManager() {
	}
	
	public static IabManager commonInstance() {
		return _instance;
	}

	public boolean isDisposed() {
		return _disposed;
	}
	
	public boolean isDebugMode() {
		return _debugMode;
	}
	
	public byte getEnv() {
		return _env;
	}
	
	/**
	 * デバッグモードの切り替えを行ないます。
	 * @param enabled デバッグモードを有効にする場合は true
	 */
	public void setDebugMode(boolean enabled) {
		_debugMode = enabled;
	}
	
	/**
	 * 環境の初期化を行ないます。
	 * @param context コンテキスト
	 * @param userAgent ユーザーエージェント
	 */
	public void initialize(Context context, String userAgent) {
		_context = context;
		_userAgent = userAgent;
		// Clearing the disposed flag lets onResume bind again after an earlier onDestroy;
		// _sessionId is reset to empty, so no session pair is sent until setSessionId matches one.
		_disposed = false;
		_sessionId = "";
	}

    /**
     * 通信先URLを設定します。
     * @param confUrl 課金決済完了通知
     * @param subsUrl 課金決済完了通知
     * @param createUrl デベロッパーペイロード生成通知
     * @param deleteUrl デベロッパーペイロード削除通知
     */
    public void setUrls(String confUrl, String subsUrl, String createUrl, String deleteUrl){
        _confUrl = confUrl;
        _subsUrl = subsUrl;
        _createUrl = createUrl;
        _deleteUrl = deleteUrl;

    }
	
	/**
	 * このインスタンスが開始状態になったことを通知します。
	 */
	public void onResume() {
		// Until ENV_SETUP_DONE is set, each resume calls startService again, including when no
		// billing service was found or a support check threw.
		if(!_disposed && ((_env & ENV_SETUP_DONE) == 0)) {
			startService();
		}
	}
	
	/**
	 * このインスタンスが消滅状態になったことを通知します。
	 */
	public void onDestroy() {
		// _serviceConn stays null when startService found no billing service, so there is nothing
		// to unbind in that case.
		if(_serviceConn != null && _context != null) {
			_context.unbindService(_serviceConn);
		}
		_env = 0;
		_disposed = true;
		_context = null;
		_serviceConn = null;
		_service = null;
	}
	
	public int getResponseCodeFromBundle(Bundle bundle) {
		// A Long code is narrowed to int; any other type or a missing key gives
		// RESPONSE_RESULT_BAD.
		Object code = bundle.get("RESPONSE_CODE");
		// The response code may be stored either as an Integer or as a Long.
		if(code instanceof Integer) {
			return ((Integer) code).intValue();
		}
		else if(code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		else {
			return RESPONSE_RESULT_BAD;
		}
	}
	
	public int getResponseCodeFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
		// Same rules as getResponseCodeFromBundle, applied to the extras of a result Intent.
		Object code = bundle.get("RESPONSE_CODE");
		// The response code may be stored either as an Integer or as a Long.
		if(code instanceof Integer) {
			return ((Integer) code).intValue();
		}
		else if(code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		else {
			return RESPONSE_RESULT_BAD;
		}
	}

	public Bundle getBuyIntent(String sku, String dev_payload, String itemType) {
        Bundle bundle = null;
        try {
            // Uses billing API version 3; returns null when the remote call throws, otherwise the
            // service's bundle unchanged.
            bundle = _service.getBuyIntent(3, _context.getPackageName(), sku, itemType, dev_payload);
        } catch (RemoteException e) {
		}
        return bundle;
	}
	
	public void consumePurchase(String token) {
		try {
			// Consumption failures are swallowed, so the caller cannot tell whether the token was
			// consumed.
			_service.consumePurchase(3, _context.getPackageName(), token);
		} catch (RemoteException e) {
		}
	}

	public ArrayList<IabPurchase> getPurchases(String itemType) {
		ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
		
		// A null token asks for the first page; later pages pass the continuation token from the
		// previous reply.
		String token = null;
		do {
			Bundle bundle;
			try {
				bundle = _service.getPurchases(3, _context.getPackageName(), itemType, token);
			} catch (RemoteException e) {
				return purchases;
			} catch(NullPointerException e) {
				return purchases;
			}
			
			int response = getResponseCodeFromBundle(bundle);
			// A non-OK code or any missing list ends paging but keeps what earlier pages produced.
			if (response != RESPONSE_RESULT_OK || !bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !bundle.containsKey("INAPP_PURCHASE_DATA_LIST") || !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				break;
			}
			
			ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel, so index i pairs a purchase JSON with its
			// signature.
			for (int i=0; i<dataList.size(); ++i) {
				String data = dataList.get(i);
				String sign = signList.get(i);
				try {
					// Entries whose JSON does not parse are skipped, and purchases without a
					// purchase token are dropped.
					IabPurchase purchase = new IabPurchase(data, sign);
					if (!TextUtils.isEmpty(purchase.getPurchaseToken()))
						purchases.add(purchase);
				}
				catch (JSONException e) {
				}
			}
			
			token = bundle.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(token));
		
		return purchases;
	}
	
	private void startService() {
		// Setting the package restricts the bind to a service in com.android.vending.
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        final PackageManager packageManager = _context.getPackageManager();
        final List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
        // With no matching service nothing is bound, and _env keeps ENV_SETUP_DONE clear.
        if(services == null || services.isEmpty()) {
            _serviceConn = null;
        }
        else {
	        _serviceConn = new ServiceConnection() {
	        	@Override
	        	public void onServiceDisconnected(ComponentName name) {
	        		// Only the service reference is cleared; _env keeps its flags, so onResume
	        		// will not rebind after a disconnect.
	        		_service = null;
	        	};
	        	
	        	@Override
	        	public void onServiceConnected(ComponentName name, IBinder service) {
	        		//**************************************************************//
	        		// IabManagerの廃棄後もコールバックが走る場合があるため明示的にチェック //
	        		//**************************************************************//
	        		if(_disposed) {
	        			return;
	        		}
	        		
	        		_service = IInAppBillingService.Stub.asInterface(service);
	        		try {
	        			final String packageName = _context.getPackageName();
	        			// When inapp billing is supported, redemption of owned purchases starts on
	        			// its own thread before the subs check runs.
	        			int result = _service.isBillingSupported(3, packageName, "inapp");
	        			if(result == RESPONSE_RESULT_OK) {
		        			_env |= ENV_SUPPORT_INAPP;
		        			consumeToPoint();
	        			}
	        			result =_service.isBillingSupported(3, packageName, "subs");
	        			if(result == RESPONSE_RESULT_OK) {
	        				_env |= ENV_SUPPORT_SUBS;
	        			}
	        			// Reached only when both checks return without a RemoteException; a throw
	        			// leaves setup unfinished so the next onResume retries.
	        			_env |= ENV_SETUP_DONE;
	        		} catch (RemoteException e) {
	        		}
	        	}
	        };
	        _context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
        }
	}
	
	public void setSessionId(String data) {
		// Keeps the first match only; for "a=1; P=ab12; x" it stores "P=ab12". Data with no match
		// leaves the previous value in place.
		Pattern p = Pattern.compile("P=[a-zA-Z0-9]+");
		Matcher m = p.matcher(data);
		if(m.find()) {
			_sessionId = m.group();
		}
	}

    /**
     * Returns 1 when the handler reports true, 0 when it reports false, and -1, -2 or -3 for
     * encoding, protocol or I/O failures.
     */
    public int connectToBackend(String url, String postData, ResponseHandler<Boolean> responseHandler) {
        if(!TextUtils.isEmpty(_sessionId)) {
            if(TextUtils.isEmpty(postData)) {
                postData = _sessionId;
            }
            else {
                // With postData "dev_payload=x" and session "P=ab12" the body becomes
                // "dev_payload=x&P=ab12".
                postData += "&" + _sessionId;
            }
        }
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Each &-separated part must contain "=": the name is the text before the first "=" and
        // the value is the rest, so "a=1=2" gives name a and value "1=2", which is then
        // form-encoded.
        String[] postParam = postData.split("&");
        for (String param : postParam){
            int index = param.indexOf("=");
            String name = param.substring(0, index);
            String value = param.substring(index+1);
            nvps.add(new BasicNameValuePair(name, value));
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        boolean result;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("User-Agent", _userAgent);
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            result = httpClient.execute(httpPost, responseHandler);
        } catch(UnsupportedEncodingException e) {
            return -1;
        } catch (ClientProtocolException e) {
            return -2;
        } catch (IOException e) {
            return -3;
        }
        httpClient.getConnectionManager().shutdown();

        return result ? 1 : 0;
    }

    public void launchPurchaseFlow(Activity parent, String productId, String scheme) {
        // An unrecognized scheme sends only productId, with no type or confirmation URL.
        Intent intent = new Intent(_context, IabActivity.class);
        intent.putExtra("productId", productId);
        if (SCHEME_KEYWORD_INAPP.equals(scheme)) {
        	intent.putExtra("confUrl", _confUrl);
            intent.putExtra("type", "inapp");
        }
        else if (SCHEME_KEYWORD_SUBS.equals(scheme)) {
        	intent.putExtra("confUrl", _subsUrl);
            intent.putExtra("type", "subs");
        }
        parent.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Runs on a new thread because it makes remote billing calls and blocking HTTP requests for
     * each owned inapp purchase.
     */
    private void consumeToPoint() {
    	Runnable runnable = new Runnable() {
    		public void run() {
    			ArrayList<IabPurchase> purchases = getPurchases("inapp");
    			for(final IabPurchase purchase : purchases) {
    	            // Combined with the session pair in connectToBackend, giving
    	            // "purchase=<json>&signature=<sig>&P=...".
    	            String postData = "purchase=" + purchase.getOriginalJson() +
    	            				  "&signature=" + purchase.getSignature();
    	            ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                			boolean processed = false;
							try {
                				final String result = EntityUtils.toString(response.getEntity(), "UTF-8");
	    						// Only a body starting with YES consumes and reports the purchase;
	    						// any other body still counts as processed, so connectToBackend
	    						// returns 1.
	    						if(result.startsWith("YES")) {
	    		        			consumePurchase(purchase.getPurchaseToken());
                                    // buyCompleteAd can throw JSONException; it is caught below
                                    // and the handler then returns false.
                                    buyCompleteAd(_context, purchase);
	    		        		}
                				processed = true;
							} catch (ClientProtocolException e) {
								throw e;
							} catch (IOException e) {
								throw e;
							}catch (JSONException e) {
								e.printStackTrace();
							}
                			return processed;
						}
	    			};
	    			// The result code is ignored; a purchase that was not consumed stays owned and
	    			// is posted again the next time setup finds inapp support.
	    			connectToBackend(_confUrl, postData, responseHandler);
    			}
    		}
    	};
        new Thread(runnable).start();
    }

    /**
     * Receives the response body on success, or null on a non-200 status or any request failure.
     */
    public interface OnCreateDevPayloadResultListener {
        abstract void onCreateDevPayloadResult(String str);
    }

    public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {

        // The request runs in doInBackground off the UI thread, and the listener is called from
        // onPostExecute on the UI thread.
        new AsyncTask<Void, Void, String>() {
        	
			@Override
			protected String doInBackground(Void... params) {

                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("product_id", productId));
                if(!TextUtils.isEmpty(_sessionId)) {
                    // Splits the stored "P=..." pair back into a name and a value; index > 0 skips
                    // pairs with an empty name or no "=".
                    int index = _sessionId.indexOf("=");
                    if (index > 0) {
                        final String name = _sessionId.substring(0, index);
                        final String value = _sessionId.substring(index + 1);
                        nvps.add(new BasicNameValuePair(name, value));
                    }
	            }

	            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                        String result = null;
						try {
		                		// A non-200 status yields null rather than an exception.
		                		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		                			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		                		}
						} catch (ClientProtocolException e) {
							throw e;
						} catch (IOException e) {
							throw e;
						}
						return result;
					}
				};

	            String result = null;
	            DefaultHttpClient httpClient = new DefaultHttpClient();
	            try {
	                HttpPost httpPost = new HttpPost(_createUrl);
	                httpPost.addHeader("User-Agent", _userAgent);
	                httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    result = httpClient.execute(httpPost, responseHandler);
	            } catch(UnsupportedEncodingException e) {
	            } catch (ClientProtocolException e) {
                } catch (IOException e) {
	            }
	            finally {
	                // The client is shut down in both the success and failure paths before the
	                // result is handed on.
	                httpClient.getConnectionManager().shutdown();
	            }
	            return result;

			}

	    	@Override
	    	protected void onPostExecute(String result) {
	    		listener.onCreateDevPayloadResult(result);
	    	}
		}.execute();
    }

    /**
     * Fire-and-forget: the request runs on a new thread and its result code is discarded.
     */
    public void deleteDevPayload(final String devPayload) {
    	Runnable runnable = new Runnable() {
    		public void run() {
                String postData = "dev_payload=" + devPayload;
                ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            		// Only status 200 counts as success; the body is not read.
	            		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            			return true;
	            		}
	            		else {
            				return false;
	            		}
					}
				};
    			connectToBackend(_deleteUrl, postData, responseHandler);
    		}
    	};
        new Thread(runnable).start();
    }

    // item detail method
    public HashMap<String, String> getDetails(String productId) {

        /** Get Product Item Detail **/
        // Put the productId to item_list
        final HashMap <String, String> item_details = new HashMap<String, String>();
        // Queries details for a single SKU of type inapp and returns a map with up to seven keys,
        // or an empty map when the response code is not OK.
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(productId);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        // Get product detail
        Bundle skuDetails = null;
        try {
            skuDetails = _service.getSkuDetails(3, _context.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {}
        // Parse the result
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            // Every entry writes the same keys, so a later entry would overwrite an earlier one.
            for (String thisResponse : responseList) {
                JSONObject object;
                try {
                    object = new JSONObject(thisResponse);
                    // getString throws on a missing key, which stops filling at that key while
                    // keys already written for this entry stay in the map.
                    item_details.put("productId", object.getString("productId"));
                    item_details.put("type", object.getString("type"));
                    item_details.put("price", object.getString("price"));
                    item_details.put("title", object.getString("title"));
                    item_details.put("description", object.getString("description"));
                    item_details.put("price_currency_code", object.getString("price_currency_code"));
                    item_details.put("price_amount_micros", object.getString("price_amount_micros"));
                } catch (JSONException e) {
                }

            }
        }

        /**
         *  item_detailsの内容
         *  productId price type title description 　price_currency_code price_amount_micros
         */

        return item_details;
    }

    void buyCompleteAd(Context context, IabPurchase mPurchase) throws JSONException {
        // The product id comes from the purchase JSON; if that JSON lacks productId, JSONException
        // reaches the caller before any tracking.
        String productId = new JSONObject(mPurchase.getOriginalJson()).getString("productId");
        HashMap<String, String> itemDetails = commonInstance().getDetails(productId);

        double itemDetailsPriceNum = 0;
        try {
            if( itemDetails.get("price_amount_micros") != null && itemDetails.get("price_amount_micros") != "" ){
                // Prices are given in micros, so "1500000" becomes 1.5; a missing or unparseable
                // value leaves the price at 0.
                itemDetailsPriceNum = Double.parseDouble(itemDetails.get("price_amount_micros"))/1000000;
            }
        } catch (Exception e) {
        }
        String itemDetailsPriceCurrencyCode = itemDetails.get("price_currency_code");



        // Tapjoy購入イベント
        String itemDetailsProductId = itemDetails.get("productId");
        // Uses the product id from the detail map, which is null when the detail lookup produced
        // an empty map.
        Tapjoy.trackPurchase(itemDetailsProductId, itemDetailsPriceCurrencyCode, itemDetailsPriceNum,  "");


        Map<String, Object> eventValue = new HashMap<String, Object>();
        // AppsFlyer gets the product id taken from the purchase JSON rather than the detail map,
        // along with the derived price and currency.
        eventValue.put("af_revenue", itemDetailsPriceNum);
        eventValue.put("af_content_type", "Payment");
        eventValue.put("af_content_id", productId);
        eventValue.put("af_currency", itemDetailsPriceCurrencyCode);
        eventValue.put("af_quantity", "");
        eventValue.put("af_validated", "");
        eventValue.put("af_receipt_id", "");
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
        // Appsflyer購入イベント
    }
}
