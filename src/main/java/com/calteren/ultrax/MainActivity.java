/*
 * Hosts a bundled HTML page in a full-screen WebView and lets that page buy two one-time Google
 * Play products through a JavaScript bridge. The page calls start with a product, a session token
 * and a user id. The activity first checks purchases the account already owns and only opens the
 * Play billing flow when none match. Each completed purchase is posted over HTTPS for server-side
 * verification. Every outcome goes back to the page through payStatus. Besides the bridge, the
 * page sets the system bar colours by logging a theme marker to the console.
 */
package com.calteren.ultrax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Created in onCreate before anything else uses it, so every other method assumes it is
     * non-null.
     */
    WebView web;
    private BillingClient billing;
    /**
     * Session token from the page; an empty value means no session, and beginPay and
     * verifyPurchase both refuse to continue without it.
     */
    private String payJwt = "";
    private String payUser = "";
    /**
     * Guards against overlapping payment attempts. It is set while a connection or product-details
     * request is pending and cleared when its callback arrives.
     */
    private boolean payBusy = false;
    /**
     * Purchase tokens whose server check is in flight; add returning false is what drops a
     * duplicate verification of the same token.
     */
    private final Set<String> verifying = new HashSet<>();
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        // Static call, so it applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient(){
            // Every navigation leaves the WebView and opens in an external app
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                Uri u = r.getUrl();
                if("https".equals(u.getScheme())&&"app.example".equals(u.getHost())){
                    try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}
                    return true;
                }
                try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // The page reports its theme through console messages
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Only these two exact strings are handled; any other console output, including a
                // differently spaced marker, is passed to the default handler.
                if ("UX_SYSTEM_THEME:light".equals(message.message()) || "UX_SYSTEM_THEME:dark".equals(message.message())) {
                    applyUxBars(message.message().endsWith(":light"));
                    return true;
                }
                return super.onConsoleMessage(message);
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            // With decor fitting disabled, the content is drawn behind the bars. The root is
            // therefore padded by the union of system bars, cutout and keyboard insets. Returning
            // CONSUMED stops the WebView from receiving the same insets again.
            root.setOnApplyWindowInsetsListener((view,insets)->{
                Insets b=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                view.setPadding(b.left,b.top,b.right,b.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        // Triggers the first insets pass now that the root is attached, so the padding is in place
        // before the page lays out.
        root.requestApplyInsets();
        // Starts with the dark scheme until the page reports its theme.
        applyUxBars(false);
        web.addJavascriptInterface(new PayBridge(), "UltraPay");
        // Receives the outcome of every launched billing flow. An OK result with a null list falls
        // into the else branch and is reported as not completed, like a cancel or error code.
        billing=BillingClient.newBuilder(this).setListener((r,list)->{
            if(r.getResponseCode()==BillingClient.BillingResponseCode.OK&&list!=null){
                for(Purchase p:list)verifyPurchase(p);
            }else payStatus("Satın alma tamamlanmadı ("+r.getResponseCode()+").",false);
        }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        web.loadUrl("file:///android_asset/index.html");
    }
    @Override public void onBackPressed(){ if(web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    private void applyUxBars(boolean light){
        // light=true gives a white background with the light-bar flags set, so the bar icons are
        // drawn dark. light=false gives the dark colour and clears both flags.
        int c=Color.parseColor(light?"#FFFFFF":"#0E1A29");
        web.setBackgroundColor(c);
        if(web.getParent() instanceof View)((View)web.getParent()).setBackgroundColor(c);
        getWindow().getDecorView().setBackgroundColor(c);
        getWindow().setStatusBarColor(c);
        getWindow().setNavigationBarColor(c);
        if(Build.VERSION.SDK_INT>=29)getWindow().setNavigationBarContrastEnforced(false);
        // The mask names both appearance flags, so passing 0 for dark mode actively clears any
        // light flag set earlier rather than leaving it unchanged.
        if(Build.VERSION.SDK_INT>=30){WindowInsetsController controller=getWindow().getInsetsController();if(controller!=null)controller.setSystemBarsAppearance(light?(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS):0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);}else{getWindow().getDecorView().setSystemUiVisibility(light?(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR):0);}    }
    /**
     * Every bridge entry point and status callback checks this, so nothing happens while the
     * WebView shows any other URL.
     */
    private boolean localPage(){return "file:///android_asset/index.html".equals(web.getUrl());}
    private class PayBridge{
        /**
         * Bridge calls arrive off the UI thread; moving all work to the UI thread keeps the
         * payJwt, payUser and payBusy updates in one thread.
         */
        @JavascriptInterface public void start(String product,String jwt,String user){
            runOnUiThread(()->{
                if(!localPage())return;
                if(payBusy){payStatus("Ödeme işlemi sürüyor. Lütfen bekleyin.",false);return;}
                if(jwt==null||jwt.isEmpty()||user==null||user.isEmpty()){payStatus("Tekrar giriş yapın.",false);return;}
                // An unknown product id returns silently, with no status sent to the page.
                if(!Arrays.asList("gumus_3ay","altin_5ay","restore").contains(product))return;
                // The credentials are stored before connecting, because beginPay and
                // verifyPurchase read them later from these fields rather than from the call.
                payJwt=jwt;payUser=user;payBusy=true;
                payStatus("Google Play bağlantısı kontrol ediliyor…",false);
                if(billing.isReady())beginPay(product);
                else billing.startConnection(new BillingClientStateListener(){
                    @Override public void onBillingSetupFinished(BillingResult r){
                        if(r.getResponseCode()==BillingClient.BillingResponseCode.OK)runOnUiThread(()->beginPay(product));
                        else{payBusy=false;payStatus("Google Play bağlantısı kurulamadı ("+r.getResponseCode()+"): "+r.getDebugMessage(),false);}
                    }
                    @Override public void onBillingServiceDisconnected(){payBusy=false;payStatus("Google Play bağlantısı kesildi. Tekrar deneyin.",false);}
                });
            });
        }
        /**
         * Wipes the session. A purchase flow already past its session check keeps going, but
         * verifyPurchase will refuse new purchases until start supplies a token again.
         */
        @JavascriptInterface public void clear(){runOnUiThread(()->{payJwt="";payUser="";});}
    }
    /**
     * JSONObject.quote turns the message into an escaped JavaScript string literal, and ok is
     * inserted as the literal true or false. The window.uxPayResult guard makes the call a no-op
     * if the page has not defined the handler.
     */
    private void payStatus(String msg,boolean ok){runOnUiThread(()->{if(localPage())web.evaluateJavascript("window.uxPayResult && window.uxPayResult("+JSONObject.quote(msg)+","+ok+")",null);});}
    private void beginPay(String product){
        // Owned purchases are queried first, so an unfinished earlier purchase is verified instead
        // of starting a second one.
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),(r,list)->runOnUiThread(()->{
            payBusy=false;
            if(r.getResponseCode()!=BillingClient.BillingResponseCode.OK){payStatus("Ödeme geçmişi alınamadı.",false);return;}
            boolean found=false;
            // For restore, every owned purchase is verified whatever its product; for a named
            // product, only purchases containing that id are.
            for(Purchase p:list){if(p.getProducts().contains(product)||"restore".equals(product)){verifyPurchase(p);found=true;}}
            if(found)return;
            // Nothing pending is a normal restore outcome, so it is reported with ok=true.
            if("restore".equals(product)){payStatus("Tamamlanmayı bekleyen satın alma bulunamadı.",true);return;}
            payBusy=true;
            billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.INAPP).build())).build(),(dr,res)->runOnUiThread(()->{
                payBusy=false;
                if(dr.getResponseCode()!=BillingClient.BillingResponseCode.OK||res.getProductDetailsList().isEmpty()){payStatus("Ürün Google Play'de bulunamadı ("+dr.getResponseCode()+"): "+dr.getDebugMessage(),false);return;}
                // Rechecked because clear() or a navigation may have happened while the details
                // request was pending.
                if(payJwt.isEmpty()||!localPage()){payStatus("Oturum değişti. Tekrar giriş yapın.",false);return;}
                try{
                    ProductDetails d=res.getProductDetailsList().get(0);
                    BillingFlowParams.ProductDetailsParams.Builder b=BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
                    ProductDetails.OneTimePurchaseOfferDetails o=d.getOneTimePurchaseOfferDetails();
                    if(o==null){payStatus("Satın alma seçeneği bulunamadı.",false);return;}
                    // The offer token is attached only when Play returned a non-empty one.
                    if(o.getOfferToken()!=null&&!o.getOfferToken().isEmpty())b.setOfferToken(o.getOfferToken());
                    // The account id is the 64-character hex hash of payUser, so the raw user id
                    // is never passed to the billing flow.
                    BillingFlowParams f=BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(b.build())).setObfuscatedAccountId(hashUser(payUser)).build();
                    BillingResult launch=billing.launchBillingFlow(MainActivity.this,f);
                    // A successful launch only opens the Play screen; the purchase result arrives
                    // later through the listener set in onCreate.
                    if(launch.getResponseCode()!=BillingClient.BillingResponseCode.OK)payStatus("Ödeme ekranı açılamadı ("+launch.getResponseCode()+").",false);
                }catch(Exception e){payStatus("Ödeme başlatılamadı.",false);}
            }));
        }));
    }
    // Lowercase hex SHA-256 of the user id, used as the obfuscated account id
    private String hashUser(String u)throws Exception{MessageDigest md=MessageDigest.getInstance("SHA-256");byte[] h=md.digest(u.getBytes(StandardCharsets.UTF_8));StringBuilder s=new StringBuilder();for(byte b:h)s.append(String.format(Locale.ROOT,"%02x",b&255));return s.toString();}
    private void verifyPurchase(Purchase p){
        // Any other state, such as a pending payment, is reported as waiting and left for a later
        // restore.
        if(p.getPurchaseState()!=Purchase.PurchaseState.PURCHASED){payStatus("Ödeme beklemede. Tamamlandığında ödemeleri kontrol edin.",false);return;}
        if(payJwt.isEmpty()||p.getProducts().size()!=1){payStatus("Ödemeyi kontrol etmek için tekrar giriş yapın.",false);return;}
        // The token is copied into a local here, so a clear() during the request does not change
        // the Authorization header.
        String jwt=payJwt, token=p.getPurchaseToken(), product=p.getProducts().get(0);
        if(!Arrays.asList("gumus_3ay","altin_5ay").contains(product)||!verifying.add(token))return;
        payStatus("Ödeme sunucuda doğrulanıyor…",false);
        new Thread(()->{
            HttpURLConnection c=null;
            try{
                c=(HttpURLConnection)new URL("https://project.example/functions/v1/smart-processor").openConnection();
                // Redirects are not followed, so a 3xx reply counts as a non-200 failure.
                c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setDoOutput(true);
                c.setRequestProperty("Authorization","Bearer "+jwt);c.setRequestProperty("Content-Type","application/json");
                byte[] body=new JSONObject().put("productId",product).put("purchaseToken",token).toString().getBytes(StandardCharsets.UTF_8);
                try(OutputStream o=c.getOutputStream()){o.write(body);} 
                int code=c.getResponseCode();
                // The \A delimiter makes the next token the whole stream. An empty body yields "",
                // the JSONObject constructor throws, and the catch below reports it as a
                // connection error.
                if(code==200){String s;try(Scanner sc=new Scanner(c.getInputStream(),"UTF-8")){s=sc.useDelimiter("\\A").hasNext()?sc.next():"";}JSONObject r=new JSONObject(s);
                  if(r.optBoolean("success"))payStatus(r.optBoolean("consume_pending")?"Üyelik etkin. Ödeme tamamlamasını tekrar kontrol edin.":"Ödeme doğrulandı. Üyelik güncellendi.",true);else payStatus("Ödeme doğrulanamadı.",false);
                }else payStatus("Ödeme doğrulanamadı ("+code+"). Tekrar giriş yapıp ödemeleri kontrol edin.",false);
            }catch(Exception e){payStatus("Bağlantı hatası. Ödemeleri tekrar kontrol edin.",false);}finally{if(c!=null)c.disconnect();runOnUiThread(()->verifying.remove(token));}
        }).start();
    }
    /**
     * Releases the Play billing connection opened by start.
     */
    @Override protected void onDestroy(){if(billing!=null)billing.endConnection();super.onDestroy();}
}
