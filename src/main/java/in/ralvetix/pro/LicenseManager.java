/*
 * Keeps this device's trial or lifetime entitlement, and accepts one only when an RSA SHA-256
 * signature over the payload verifies and the payload names this device's ANDROID_ID. Network
 * calls run on a background thread. They check the server's reply, then update the volatile
 * entitlement fields and the shared-preferences cache, and report back through a main-thread
 * Handler. Write access is judged by a clock built from the server time of the last check plus the
 * elapsedRealtime since then. So it needs a check since the last reboot and lapses after seven
 * days offline.
 */
package in.ralvetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Verifies server-signed trial and lifetime entitlements and caches them for this device. */
public final class LicenseManager {
    // RSA public key used to verify the server's entitlement signatures.
    private static final String PUBLIC_KEY_BASE64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAm1LYf4EIYcxyIkJ2oBfUTN9RL6hdoae31mkS7hsaagRNvaBsN9yVbxzDAhdkprflJcPReGjbGi2mIiZrUk333mYPUp7Yk15XUnXzdldFMZz9Hd2E8ALrXZGFxa3fzl4jmbTvUS2iB9cRUxvlyWTdrgwaKU/6vOpzHH6nzjcHq2eA2TDlXL2SDu/uzw1pyHeWF+FXSlzh3lOli/25XbJ4C87EwWJgqsc2g0sKISBCoyCam417FRCPMgfuMcXDA1T2Y2FFvlBHTLATYaNvjBGh5C8vQVRwU7PekGOXdmDo3MZ0lFkFjw1ZSAO9IcIUxIVz7Eq/q+Cwo93uwFGNscb1No2x3LZ1FANuW1UDCA0NHOCT5uRAa+P1WBqJ69C0EHWLt22SuzI24//KphUZ2lA3u+C1cayyn0gQemTf9i3jfHP9dnAHhKvaL92PxofTsrW5ZKuHv7B/PnHUckI6+yEBcqrFgJzEXObqmsy0ruB+D7+sg74lPICUVA9iWDjgaoFxAgMBAAE=";
    private static final String API_ORIGIN = "https://api.example";
    /**
     * Seven days in milliseconds: 7×24×60×60×1000 = 604,800,000.
     */
    private static final long MAX_OFFLINE_MS = 7L * 24L * 60L * 60L * 1000L;
    private final Context context; private final SharedPreferences prefs; private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Both are written by the background thread in run() and read by UI calls, so they are
     * volatile; verified becomes true only after the signature and device checks pass.
     */
    private volatile JSONObject entitlement; private volatile boolean verified;
    /**
     * The cache is loaded first so callers see the last verified state at once; the refresh that
     * follows has no Activity, so it shows no toast.
     */
    LicenseManager(Context c){context=c.getApplicationContext();prefs=context.getSharedPreferences("license_cache",Context.MODE_PRIVATE);loadCached(); if(configured()) startOrRefresh(null,null);}
    boolean isConfigured(){return configured();}
    /**
     * All three must hold: a non-empty key, an origin without the marker text, and an https
     * origin; every network and verify path checks this first.
     */
    private boolean configured(){return !PUBLIC_KEY_BASE64.isEmpty()&&!API_ORIGIN.contains("YOUR-LICENSE-SERVER")&&API_ORIGIN.startsWith("https://");}
    /**
     * A cached payload counts only if its signature verifies and its deviceId equals this device;
     * any parse or crypto error leaves verified false.
     */
    private String device(){return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);}    private void loadCached(){try{String payload=prefs.getString("payload",""), sig=prefs.getString("signature","");if(verify(payload,sig)){JSONObject j=new JSONObject(payload);if(device().equals(j.optString("deviceId"))){entitlement=j;verified=true;}}}catch(Exception ignored){verified=false;}}
    /**
     * Returns false before any crypto work when unconfigured or when either string is empty; the
     * signature is checked over the payload's UTF-8 bytes exactly as stored.
     */
    private boolean verify(String payload,String sig)throws Exception{if(!configured()||payload.isEmpty()||sig.isEmpty())return false;byte[] key=Base64.decode(PUBLIC_KEY_BASE64,Base64.DEFAULT);PublicKey pk=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));Signature s=Signature.getInstance("SHA256withRSA");s.initVerify(pk);s.update(payload.getBytes(StandardCharsets.UTF_8));return s.verify(Base64.decode(sig,Base64.DEFAULT));}
    /**
     * Example: the last check stored server time 1,000,000 and elapsed 5,000, so at elapsed 65,000
     * this returns 1,060,000. After a reboot elapsedRealtime restarts, so a current 2,000, below
     * the stored 5,000, gives -1, meaning no trusted time.
     */
    private long trustedNow(){long base=prefs.getLong("checkedAtServerMs",0), elapsed=SystemClock.elapsedRealtime()-prefs.getLong("checkedElapsedMs",0);return (base>0&&elapsed>=0&&prefs.getLong("checkedElapsedMs",0)<=SystemClock.elapsedRealtime())?base+elapsed:-1;}
    /**
     * Checks run in this order: a verified entitlement, a trusted time, no more than
     * MAX_OFFLINE_MS since the last server check, then the type. Lifetime passes; a trial needs
     * now before expiresAtMs, and a missing expiry reads as 0 and fails. diagnostics() picks its
     * Reason in the same order and falls back to issuedAtMs when startsAtMs is absent.
     */
    boolean canWrite(){if(!verified||entitlement==null)return false;long now=trustedNow();if(now<0)return false;long verifiedAt=prefs.getLong("checkedAtServerMs",0);if(now-verifiedAt>MAX_OFFLINE_MS)return false;if("lifetime".equals(entitlement.optString("type")))return true;return "trial".equals(entitlement.optString("type"))&&now<entitlement.optLong("expiresAtMs",0);}    String diagnostics(){if(!configured())return "Status: CONFIGURATION REQUIRED\nReason: HTTPS licensing server and verification public key are missing.\nTrial cannot be registered without the server.";if(!verified||entitlement==null)return "Status: PENDING SERVER REGISTRATION\nReason: No verified server-signed entitlement. Connect to the internet; payment is NOT required to begin a new trial.";long now=trustedNow(),start=entitlement.optLong("startsAtMs",entitlement.optLong("issuedAtMs",0)),expiry=entitlement.optLong("expiresAtMs",0);String reason=now<0?"Trusted clock unavailable after reboot; reconnect to verify":(now-prefs.getLong("checkedAtServerMs",0)>MAX_OFFLINE_MS?"Seven-day offline grace expired; reconnect":("trial".equals(entitlement.optString("type"))&&now>=expiry?"Verified trial expired":"Access granted"));return "Status: "+entitlement.optString("type").toUpperCase(Locale.US)+(hasLifetimeEntitlement()?"\nValidity: Never expires":"\nTrial start: "+date(start)+"\nTrial expiry: "+date(expiry))+"\nLast server check: "+date(prefs.getLong("checkedAtServerMs",0))+"\nOffline grace: 7 days (reconnect required after reboot)\nReason: "+reason;}private String date(long ms){if(ms<=0)return "Not provided";SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.format(new Date(ms));}
    boolean hasLifetimeEntitlement(){return verified&&entitlement!=null&&"lifetime".equals(entitlement.optString("type"));}
    /**
     * Adds canWrite's clock and offline limits to the signed lifetime type, which
     * hasLifetimeEntitlement checks alone.
     */
    boolean isLifetimeActive(){return hasLifetimeEntitlement()&&canWrite();}
    /**
     * Days round up: 1.5 days left (129,600,000 ms) gives (129,600,000+86,399,999)/86,400,000 = 2,
     * and with no trusted time the count is 0.
     */
    String summary(){if(!configured())return "License server configuration required · Read-only";if(!verified||entitlement==null)return "Online activation / verification required · Read-only";if("lifetime".equals(entitlement.optString("type")))return canWrite()?"Lifetime license active":"Lifetime license: reconnect to verify";long now=trustedNow(),days=now<0?0:Math.max(0,(entitlement.optLong("expiresAtMs",0)-now+86_399_999)/86_400_000);return canWrite()?"Free Trial — "+days+" Days Remaining":"Trial expired / verification required · Read-only";}
    /**
     * Posts the JSON body with 12 s connect and read timeouts, and any status other than 200
     * throws. The size is checked after each 4,096-byte chunk, so reading stops once the total
     * passes 65,536 bytes.
     */
    private JSONObject request(String path,JSONObject body)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(API_ORIGIN+path).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}if(c.getResponseCode()!=200)throw new java.io.IOException("Server returned "+c.getResponseCode());try(InputStream in=c.getInputStream();ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[]buf=new byte[4096];int n;while((n=in.read(buf))!=-1){b.write(buf,0,n);if(b.size()>65536)throw new java.io.IOException("Response too large");}return new JSONObject(b.toString("UTF-8"));}finally{c.disconnect();}}
    /**
     * The signature is verified before the payload is parsed. Then come deviceId, type, the trial
     * span (at most 30 days plus 60,000 ms, i.e. 2,592,060,000 ms) and issuedAtMs within 600,000
     * ms of serverTimeMs. Only then are the fields and the cache updated, storing serverTimeMs
     * with the current elapsedRealtime as the pair trustedNow reads. The toast and done always run
     * on the main thread, on failure too.
     */
    private void run(Activity a,String path,String key,Runnable done){if(!configured()){if(a!=null)toast(a,"Configure HTTPS license backend and public key first");return;}new Thread(()->{String msg;try{JSONObject req=new JSONObject().put("deviceId",device());if(key!=null)req.put("licenseKey",key);JSONObject resp=request(path,req);String payload=resp.getString("payload"),sig=resp.getString("signature");if(!verify(payload,sig))throw new SecurityException("Invalid server signature");JSONObject j=new JSONObject(payload);if(!device().equals(j.getString("deviceId")))throw new SecurityException("Device mismatch");String type=j.optString("type");if(!"trial".equals(type)&&!"lifetime".equals(type))throw new SecurityException("Unknown entitlement type");if("trial".equals(type)){long start=j.getLong("startsAtMs"),end=j.getLong("expiresAtMs");if(start<=0||end<=start||end-start>30L*24L*60L*60L*1000L+60_000L)throw new SecurityException("Invalid trial dates");}long serverTime=resp.getLong("serverTimeMs");if(Math.abs(serverTime-j.getLong("issuedAtMs"))>10*60_000L)throw new SecurityException("Invalid signed issuance time");entitlement=j;verified=true;prefs.edit().putString("payload",payload).putString("signature",sig).putLong("checkedAtServerMs",serverTime).putLong("checkedElapsedMs",SystemClock.elapsedRealtime()).apply();msg="License verified";}catch(Exception e){msg="Verification unavailable: "+e.getMessage();}String finalMsg=msg;main.post(()->{if(a!=null)toast(a,finalMsg);if(done!=null)done.run();});}).start();}
    private void toast(Activity a,String s){Toast.makeText(a,s,Toast.LENGTH_LONG).show();}
    /**
     * Registration and refresh share one endpoint and send no licence key.
     */
    void startOrRefresh(Activity a,Runnable done){run(a,"/api/register.php",null,done);}
    void refresh(Activity a,Runnable done){startOrRefresh(a,done);}
    /**
     * The key is trimmed before the empty check and before it is sent.
     */
    void verifyKey(Activity a,String key,Runnable done){if(key.trim().isEmpty()){toast(a,"Enter a license key");return;}run(a,"/api/redeem.php",key.trim(),done);}
    void restore(Activity a,Runnable done){run(a,"/api/restore.php",null,done);}
    void openCheckout(Activity a){if(isLifetimeActive()){toast(a,"Lifetime license already active");return;}if(!configured()){new AlertDialog.Builder(a).setTitle("Payment configuration required").setMessage("Connect the HTTPS payment backend and verified ₹499 lifetime checkout. No payment has been initiated.").setPositiveButton("OK",null).show();return;}new Thread(()->{try{JSONObject r=request("/api/payment/checkout.php",new JSONObject().put("deviceId",device()).put("product","lifetime_499"));String url=r.getString("checkoutUrl");if(!url.startsWith("https://"))throw new SecurityException("Unsafe checkout URL");main.post(()->a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))));}catch(Exception e){main.post(()->toast(a,"Checkout unavailable: "+e.getMessage()));}}).start();}
}
