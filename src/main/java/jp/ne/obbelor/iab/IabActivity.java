/*
 * Runs one in-app purchase as a full-screen activity and reports the outcome to its caller through
 * the activity result. onCreate checks that the service is enabled and asks IabManager for a
 * developer payload; onCreateDevPayloadResult then gets the buy intent and starts the billing
 * flow, or, if the item is already owned, switches to the owned-item flow. onActivityResult
 * receives the billing result and hands the purchase to buyComplete. buyComplete and
 * launchOwnedItemConsumeFlow post the purchase JSON and its signature to the backend on a worker
 * thread and return to the UI through a Handler. Every exit path either shows a numbered error
 * dialog or sets _resultCode and _resultData and then calls finish.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener {
    /**
     * Picked once when the class loads, in the range 1 to 9999, so onActivityResult can tell its
     * own purchase result from other results.
     */
    private static final int REQUEST_CODE = new Random().nextInt(9999) + 1;

    /**
     * In debug mode this is a scrolling TextView that updateView fills with diagnostics; otherwise
     * it is a blank white View and updateView leaves it unchanged.
     */
    private View _view;
    private ProgressDialog _progressDialog;
    /**
     * Read only by finish(). Until a path sets it, it keeps the default 0, which equals
     * Activity.RESULT_CANCELED.
     */
    private int _resultCode;
    private Intent _resultData;
    private String _productId;
    /**
     * Holds the payload with its first three characters removed. It is set only after a payload
     * that starts with "OK", so the cancel path checks it for emptiness before deleting it.
     */
    private String _devPayload;
    private String _confUrl;
    private String _type;

    /**
     * Every failure path ends here. The progress dialog is dismissed, and the alert cannot be
     * cancelled, so OK is the only way out. OK returns RESULT_CANCELED with no data.
     */
    private void showErrorDialog(final int errorCode, final String errorMsg) {
        _progressDialog.dismiss();

        final DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                _resultCode = Activity.RESULT_CANCELED;
                _resultData = null;
                IabActivity.this.finish();
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("エラーコード:" + errorCode);
        builder.setMessage(errorMsg);
        builder.setPositiveButton("OK", positiveClick);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Outside debug mode every key event is consumed, including Back, so the user cannot leave
        // in the middle of a purchase. In debug mode keys work as usual, and the debug text tells
        // the user to press Back to leave.
        return (IabManager.commonInstance().isDebugMode()) ? super.dispatchKeyEvent(event) : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity, so the backdrop does not react to taps.
        return true;
    }

    @Override
    public void finish() {
        // Every exit goes through here, so the result the caller sees is whatever the fields hold
        // at this moment.
        setResult(_resultCode, _resultData);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras. productId, confUrl and type are read once here
        // and used by every later step.
        _productId = this.getIntent().getExtras().getString("productId");
        _confUrl = this.getIntent().getExtras().getString("confUrl");
        _type = this.getIntent().getExtras().getString("type");

        if (IabManager.commonInstance().isDebugMode()) {
            final TextView view = new TextView(getApplicationContext());
            view.setMovementMethod(ScrollingMovementMethod.getInstance());
            _view = view;
        } else {
            _view = new View(getApplicationContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.drawColor(Color.WHITE);
                }
            };
        }

        setContentView(_view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Draws the debug header before the progress dialog exists, which is why updateView checks
        // _progressDialog for null.
        updateView(null);

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setMessage("Connecting...");
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        final IabManager iabManager = IabManager.commonInstance();
        // 必要な有効フラグ（ビットマスク）
        int type = 1;
        if ("inapp".equals(_type)) {
            type = 3;
        } else if ("subs".equals(_type)) {
            type = 5;
        }
        if (iabManager.isDisposed() || ((iabManager.getEnv() & type) != type)) {
            showErrorDialog(1004, "サービスが有効ではありません");
        } else {
            // The payload arrives asynchronously in onCreateDevPayloadResult, and the progress
            // dialog stays up until then.
            IabManager.commonInstance().createDevPayload(_productId, this);
        }
    }

    @Override
    public void onCreateDevPayloadResult(final String devPayload) {
        if (TextUtils.isEmpty(devPayload) || !devPayload.startsWith("OK")) {
            if (!updateView(devPayload)) {
                showErrorDialog(3001, "Payloadの生成に失敗しました");
            }
            return;
        }

        // Drops the "OK" prefix and the character after it; for example "OK:abc" becomes "abc".
        // This value is sent with the buy intent and deleted again if the purchase is cancelled.
        _devPayload = devPayload.substring(3);

        // 購入フローの発行に必要なPendingIntent を取得する
        final Bundle buyIntentBundle =
                IabManager.commonInstance().getBuyIntent(_productId, _devPayload, _type);
        if (buyIntentBundle == null) {
            showErrorDialog(1001, "購入フローを開始できません");
        } else {
            final int response = IabManager.commonInstance().getResponseCodeFromBundle(buyIntentBundle);
            switch(response) {
                // The item is already owned, so this payload will not be used. It is deleted, and
                // the existing purchase is sent to the backend instead of starting a new flow.
                case IabManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED: // 既に購入済み
                    // ペイロードを削除
                    IabManager.commonInstance().deleteDevPayload(_devPayload);

                    launchOwnedItemConsumeFlow(_productId);
                    break;
                case IabManager.RESPONSE_RESULT_OK:
                    // The billing service returns the purchase flow as a PendingIntent under
                    // "BUY_INTENT". Its result comes back in onActivityResult, tagged with
                    // REQUEST_CODE.
                    final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try {
                        // 購入フローを開始する
                        startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
                                new Intent(), 0, 0, 0);
                        // The progress dialog is dismissed only after the billing UI has launched;
                        // if the launch fails, showErrorDialog dismisses it.
                        _progressDialog.dismiss();
                    } catch (IntentSender.SendIntentException ex) {
                        showErrorDialog(1003, "購入フローを開始できません");
                    }
                    break;
                default:
                    showErrorDialog(1002, "購入フローを開始できません(" + response + ")");
                    break;
            }
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            // 該当しない場合は無視
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        final IabManager iabManager = IabManager.commonInstance();
        int type = 1;
        if ("inapp".equals(_type)) {
            type = 3;
        } else if ("subs".equals(_type)) {
            type = 5;
        }
        // Repeats the environment check from onCreate with its own error code, 1005, because the
        // service may have been disposed or disabled while the billing UI was open.
        if (iabManager.isDisposed() || ((iabManager.getEnv() & type) != type)) {
            showErrorDialog(1005, "サービスが有効ではありません");
            return;
        }

        if (data == null) {
            showErrorDialog(9001, "予期せぬエラーが発生しました");
        } else {
            final int responseCode = iabManager.getResponseCodeFromIntent(data);
            // Both extras must be present before an IabPurchase can be built from them; if either
            // is null, error 9002 is shown.
            final String purchaseDataJson = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signatureJson = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK && responseCode == IabManager.RESPONSE_RESULT_OK) {
                // 購入情報をサーバーへ送信する
                if ((purchaseDataJson == null) || (signatureJson == null)) {
                    showErrorDialog(9002, "予期せぬエラーが発生しました");
                } else {
                    try {
                        buyComplete(new IabPurchase(purchaseDataJson, signatureJson));
                        // The progress dialog is shown again while the backend call runs. It is
                        // closed by finish, by showErrorDialog, or by updateView.
                        _progressDialog.show();
                    } catch (JSONException ex) {
                        showErrorDialog(9003, "予期せぬエラーが発生しました");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // 予期せぬエラー
                showErrorDialog(9004, "予期せぬエラーが発生しました(" + responseCode + ")");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // ペイロードを削除
                if (!TextUtils.isEmpty(_devPayload)) {
                    IabManager.commonInstance().deleteDevPayload(_devPayload);
                }

                // 購入キャンセル or 既に購入済みエラー
                if ("subs".equals(_type) && (responseCode == IabManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
                    // 定期購読(サブスクリプション)のみ
                    launchOwnedItemConsumeFlow(_productId);
                } else {
                    _resultCode = Activity.RESULT_CANCELED;
                    _resultData = null;
                    this.finish();
                }
            } else {
                // 予期せぬエラー
                showErrorDialog(9005, "予期せぬエラーが発生しました");
            }
        }
    }

    /**
     * Must be called on a thread that has a Looper. The Handler binds to the calling thread, and
     * every UI change below is posted back to it from the worker thread.
     */
    private void buyComplete(final IabPurchase purchase) {
        final Activity activity = this;

        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // purchase データ文字列を取得する
                final String purchaseJsonEncoded = purchase.getOriginalJson();
                // signature データ文字列（Base64）を取得する
                final String signatureJsonEncoded = purchase.getSignature();

                final ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
                    @Override
                    public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                        // true only when the backend answered with HTTP 200. The UI outcome itself
                        // is decided by the posted runnables, not by this value.
                        boolean resultOk = false;

                        try {
                            final int responseCode = response.getStatusLine().getStatusCode();
                            if (responseCode == HttpStatus.SC_OK) {
                                // ステータス200の場合は正常に処理が行なわれた
                                final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
                                resultOk = true;

                                // サーバーレスポンスが"YES"から始まる場合はアイテム購入処理成功を意味する
                                final boolean isSuccess = responseData.startsWith("YES");

                                // Only an in-app item confirmed with "YES" is consumed and
                                // reported through buyCompleteAd. Subscriptions are never consumed
                                // here.
                                if ("inapp".equals(_type) && isSuccess) {
                                    IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
                                    IabManager.commonInstance().buyCompleteAd(activity, purchase);
                                }

                                // Both "YES" and "NO" end the purchase with RESULT_OK. The body
                                // must contain "|"; for example "YES|page" gives loadUrl "page",
                                // which is returned to the caller as the extra "loadUrl". The
                                // non-short-circuit | evaluates both startsWith calls.
                                if (isSuccess | responseData.startsWith("NO")) {
                                    // 購入処理成功（消費スキップ）の場合、購入処理終了（購入フロー終了）
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String loadUrl = responseData.split("\\|")[1];
                                            _resultData = new Intent();
                                            _resultData.putExtra("loadUrl", loadUrl);
                                            _resultCode = Activity.RESULT_OK;
                                            IabActivity.this.finish();
                                        }
                                    });
                                } else {
                                    // 購入処理受付
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // サーバーからのレスポンスを表示する
                                            if (!updateView(responseData)) {
                                                showErrorDialog(2001, "サーバー接続に失敗しました");
                                            }
                                        }
                                    });
                                }
                            } else {
                                // 予期せぬエラー
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(2002, "サーバー接続に失敗しました(" + responseCode + ")");
                                    }
                                });
                            }
                        } catch (ClientProtocolException ex) {
                            throw ex;
                        } catch (IOException ex) {
                            throw ex;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        return resultOk;
                    }
                };

                // The body joins the raw purchase JSON and the signature as form fields. A
                // negative result from connectToBackend is reported as error 2010, with the value
                // in the message.
                final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase=" + purchaseJsonEncoded + "&signature=" + signatureJsonEncoded, responseHandler);
                if (result < 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 予期せぬエラー
                            showErrorDialog(2010, "サーバー接続に失敗しました(" + result + ")");
                        }
                    });
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Sends an already owned purchase to the backend, in the same way buyComplete does, using
     * error codes 2003, 2004 and 2011. It is reached from the already-owned buy response and from
     * a cancelled subscription flow.
     */
    private void launchOwnedItemConsumeFlow(final String productId) {
        _progressDialog.show();

        final Activity activity = this;

        // The Handler binds to the calling thread's Looper, so that thread must have one.
        // Runnables posted from the worker run there.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean found = false;

                // Queries the purchases of the current type on the worker thread. Only the first
                // purchase whose product ID matches productId is used.
                final ArrayList<IabPurchase> purchaseList = IabManager.commonInstance().getPurchases(_type);
                for (final IabPurchase purchase: purchaseList) {
                    if (!productId.equals(purchase.getProductId())) {
                        continue;
                    }
                    found = true;

                    // purchase データ文字列を取得する
                    final String purchaseJsonEncoded = purchase.getOriginalJson();
                    // signature データ文字列（Base64）を取得する
                    final String signatureJsonEncoded = purchase.getSignature();

                    final ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
                        @Override
                        public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            boolean resultOk = false;

                            try {
                                final int responseCode = response.getStatusLine().getStatusCode();
                                if (responseCode == HttpStatus.SC_OK) {
                                    // ステータス200の場合は正常に処理が行なわれた
                                    final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    resultOk = true;

                                    // サーバーレスポンスが"YES"から始まる場合はアイテム購入処理成功を意味する
                                    final boolean isSuccess = responseData.startsWith("YES");

                                    if ("inapp".equals(_type) && isSuccess) {
                                        IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
                                        IabManager.commonInstance().buyCompleteAd(activity, purchase);
                                    }

                                    if (isSuccess | responseData.startsWith("NO")) {
                                        // 購入処理成功（消費スキップ）の場合、購入処理終了（購入フロー終了）
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                final String loadUrl = responseData.split("\\|")[1];
                                                _resultData = new Intent();
                                                _resultData.putExtra("loadUrl", loadUrl);
                                                _resultCode = Activity.RESULT_OK;
                                                IabActivity.this.finish();
                                            }
                                        });
                                    } else {
                                        // 購入処理受付
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // サーバーからのレスポンスを表示する
                                                if (!updateView(responseData)) {
                                                    showErrorDialog(2003, "サーバー接続に失敗しました");
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // 予期せぬエラー
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(2004, "サーバー接続に失敗しました(" + responseCode + ")");
                                        }
                                    });
                                }
                            } catch (ClientProtocolException ex) {
                                throw ex;
                            } catch (IOException ex) {
                                throw ex;
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            return resultOk;
                        }
                    };

                    final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase=" + purchaseJsonEncoded + "&signature=" + signatureJsonEncoded, responseHandler);
                    if (result < 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 予期せぬエラー
                                showErrorDialog(2011, "サーバー接続に失敗しました(" + result + ")");
                            }
                        });
                    }
                    // Stops after the first match, so at most one backend request is made even if
                    // several purchases share the product ID.
                    break;
                }

                // If no owned purchase matches, error 4001 is shown. This also happens when the
                // list is empty.
                if (!found) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(4001, "購入済みアイテムが見つかりません");
                        }
                    });
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Returns true only in debug mode, after redrawing the diagnostics and closing any progress
     * dialog. Callers treat false as a reason to show an error dialog instead.
     */
    private boolean updateView(final String message) {
        boolean resultOk = false;

        if (_view instanceof TextView) {
            final TextView view = (TextView) _view;
            // The environment flags are shown in binary so each bit can be read; for example 5
            // appears as "101".
            final String env = Integer.toBinaryString(IabManager.commonInstance().getEnv());
            final StringBuilder builder = new StringBuilder()
                    .append("【 DebugMode 】<br />")
                    .append("[Env] = " + env + "<br />")
                    .append("[Type] = " + _type + "<br />")
                    .append("[ProductId] = " + _productId + "<br />")
                    .append("[ConfUrl] = " + _confUrl + "<br />")
                    .append("<br />")
                    .append("Backキーで戻る<br />")
                    .append("-----<br />");
            if (!TextUtils.isEmpty(message)) {
                builder.append(message);
            }
            // The header uses <br /> tags and is parsed as HTML, so any markup in message is
            // rendered rather than shown as plain text.
            final CharSequence cs = Html.fromHtml(builder.toString());

            view.setText(cs);
            view.invalidate();
            resultOk = true;

            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }
        }

        return resultOk;
    }
}
