/*
 * Hosts one full-screen WebView whose pages come from a local HTTP server, and exposes a small
 * native bridge to those pages. onCreate makes the system bars transparent, starts the server,
 * clears the WebView cache once per package update, builds the WebView, registers the bridge and
 * SMS receiver, then loads the dev address if it answers, else the server's root, else an inline
 * fallback page. System-bar insets are stored in the lastInset fields by the insets listener and
 * applied by pushInsets, which also runs after each page load and configuration change. isLocalUrl
 * decides both which navigations stay in the WebView and which pages the bridge serves. onDestroy
 * releases the receiver, the WebView and the server in that order.
 */
package com.ixranix.visiontraining;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {

    public static final boolean DEV_MODE = false;
    // 开发用 web 服务器地址；为空时走本地服务
    private static final String DEFAULT_DEV = "";
    // 业务后端地址，交给本地服务使用
    private static final String DEFAULT_API = "https://api.app-service.example";

    // 本地 HTTP 服务：页面用 http://127.0.0.1:port/ 提供
    private LocalServer server;
    /**
     * The single WebView; null before onCreate builds it and after onDestroy, which is why
     * pushInsets, the SMS callback and the bridge check it first.
     */
    private WebView web;

    /**
     * Non-null only while registered: startSmsReceiver uses it to avoid a second registration and
     * onDestroy to decide whether to unregister.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * Static so the value outlives recreate(); the new Activity instance still sees the previous
     * crash time when the 5 s rule in onRenderProcessGone is checked.
     */
    private static long lastRenderGoneAt = 0;

    // 最近一次系统栏留白(px)；lastInsetTop < 0 表示尚未收到 insets（见 pushInsets）
    private int lastInsetTop = -1;
    /**
     * Left and right start at 0 rather than -1 because only lastInsetTop's sign marks "no insets
     * yet".
     */
    private int lastInsetBottom = -1;
    private int lastInsetLeft = 0;
    private int lastInsetRight = 0;

    /** 探测 url + "/__alive" 是否返回 200（连接/读取超时 900ms）；地址为空或连不上返回 false。 */
    private boolean alive(String url) {
        // With an empty DEFAULT_DEV this returns at once, so onCreate makes no network attempt for
        // the dev address.
        if (url == null || url.isEmpty()) return false;
        try {
            // The path is appended directly, so url must not end in "/" or the probe becomes
            // "//__alive"; any response other than 200, redirects included, counts as not alive.
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/__alive").openConnection();
            c.setConnectTimeout(900); c.setReadTimeout(900);
            int code = c.getResponseCode(); c.disconnect();
            return code == 200;
        } catch (Exception e) { return false; }
    }

    /** 校验安装包签名的 SHA-256 是否与内置指纹一致。
     *  指纹留空=跳过；出现异常时按通过处理。 */
    private boolean signatureOk() {
        try {
            String allow = Sig.SHA256;
            if (allow.isEmpty()) return true;  // 指纹留空=跳过
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(
                getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.Signature[] sigs = null;
            // When signingInfo is absent, the legacy signatures array from the same PackageInfo is
            // used instead.
            if (pi.signingInfo == null) sigs = pi.signatures;
            else sigs = pi.signingInfo.getApkContentsSigners();
            if (sigs == null) return false;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            for (android.content.pm.Signature s : sigs) {
                // digest() finishes and resets the hash, so the one MessageDigest instance serves
                // every signer in turn.
                byte[] d = md.digest(s.toByteArray());
                StringBuilder hex = new StringBuilder();
                // Two upper-case hex digits per byte give a 64-character string; the
                // case-insensitive compare accepts a fingerprint written in either case.
                for (byte b : d) hex.append(String.format("%02X", b));
                // A match on any one signer is enough; only when none match does the loop fall
                // through to false.
                if (hex.toString().equalsIgnoreCase(allow)) return true;
            }
            return false;
        } catch (Throwable t) { return true; }  // 异常按通过
    }

    private static boolean isLocalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) return false;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(java.util.Locale.US);
            return host.equals("127.0.0.1") || host.equals("localhost");
        } catch (Exception e) {
            return false;
        }
    }

    /** 收短信验证码：监听系统 SMS_RECEIVED，从正文提取验证码数字，
     *  回调 JS window.__otSmsCode(code)。需先 requestSms() 授权。 */
    private void startSmsReceiver() {
        // Second calls are no-ops while a receiver is registered.
        if (smsReceiver != null) return;
        smsReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                try {
                    Bundle b = intent.getExtras(); if (b == null) return;
                    // The "pdus" extra holds the raw message parts; their bodies are joined in
                    // order, so a code split across a multipart message can still be matched.
                    Object[] pdus = (Object[]) b.get("pdus"); if (pdus == null) return;
                    StringBuilder sb = new StringBuilder();
                    for (Object p : pdus) {
                        SmsMessage sm = SmsMessage.createFromPdu((byte[]) p);
                        if (sm != null && sm.getMessageBody() != null) sb.append(sm.getMessageBody());
                    }
                    final String code = extractCode(sb.toString());
                    if (code == null || web == null) return;
                    web.post(new Runnable() { @Override public void run() {
                        // The code is 4 to 8 digits by the regex, so it cannot break the
                        // single-quoted JS string; if the page defines no window.__otSmsCode, the
                        // && makes the call a no-op.
                        try { web.evaluateJavascript("window.__otSmsCode&&window.__otSmsCode('" + code + "')", null); } catch (Exception e) {}
                    }});
                } catch (Exception e) {}
            }
        };
        try {
            // If registration throws, the field is reset so it again means "not registered" and
            // onDestroy skips unregistering.
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        } catch (Exception e) { smsReceiver = null; }
    }

    /** 从短信正文提取验证码：锚定 验证码/校验码/动态码/code 关键词后取 4-8 位数字 */
    private static String extractCode(String body) {
        if (body == null || body.isEmpty()) return null;
        // Example: body "验证码：123456，5分钟内有效" gives "123456"; "code 123456789" gives "12345678"
        // since at most 8 digits are taken; "code 12" gives null. Only the first match counts.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?:验证码|校验码|动态码|code)[^0-9]{0,12}([0-9]{4,8})", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** 兜底页：以本地 origin 加载（loadDataWithBaseURL），提供重新加载按钮，并显示失败原因。 */
    private void showFallback(final WebView v, final String detail) {
        try {
            // The base URL gives this page a local http origin, so isLocalUrl accepts it; both
            // buttons call location.replace to the origin root, so the fallback does not stay in
            // history. A null detail leaves the reason block empty.
            v.loadDataWithBaseURL("http://127.0.0.1:47123/",
            "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<style>html,body{margin:0;height:100%;background:#F6F7FB;color:#1B1E3A;font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif}"
            + "body{display:flex;align-items:center;justify-content:center;padding:24px}"
            + ".box{max-width:360px;text-align:center}.ico{width:72px;height:72px;border-radius:20px;background:#fff;border:1px solid #E9E3F7;"
            + "margin:0 auto 18px;display:flex;align-items:center;justify-content:center;font-size:34px}"
            + "h1{font-size:19px;margin:0 0 8px;font-weight:600}p{font-size:14px;line-height:1.7;color:#5A5F7A;margin:0 0 22px}"
            + "a.btn{display:inline-block;background:linear-gradient(180deg,#7A5CF0,#5B3FC4);color:#fff;text-decoration:none;font-size:16px;font-weight:600;padding:13px 34px;border-radius:13px;box-shadow:0 6px 18px rgba(91,63,196,.26)}"
            + ".mail{margin-top:18px;font-size:13px;color:#8B90A6}.mail a{color:#5B3FC4;text-decoration:none}"
            + ".why{margin-top:16px;font-size:11.5px;color:#B0B4C4;word-break:break-all}</style></head><body>"
            + "<div class=\"box\"><div class=\"ico\">&#9888;&#65039;</div><h1>加载失败</h1>"
            + "<p>页面没能打开，可能是网络暂时不通。<br>可以稍等一会儿再试，或点下面的按钮重试。</p>"
            + "<a class=\"btn\" href=\"javascript:location.replace('http://127.0.0.1:47123/')\">重新加载</a>"
            + "<div class=\"mail\" style=\"margin-top:14px\"><a href=\"javascript:location.replace('http://127.0.0.1:47123/')\" style=\"display:inline-block;padding:10px 22px;border:1px solid #DDD5F2;border-radius:11px;color:#5B3FC4;text-decoration:none\">稍后再试</a></div>"
            + "<div class=\"mail\">还是不行？联系 <a href=\"mailto:support@service.example\">support@service.example</a></div>"
            + "<div class=\"why\">" + (detail == null ? "" : detail) + "</div></div></body></html>",
            "text/html", "utf-8", null);
        } catch (Throwable t) { android.util.Log.e("OT", "兜底页也失败了: " + t); }
    }

    /** 配置变化（如旋转）后按 0/80/260/700/1400ms 多档重排，并通知页面视口变化。 */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (web != null) {
            final WebView v = web;
            long[] delays = {0, 80, 260, 700, 1400};
            // Five passes of relayout plus viewport notification, so a layout that settles late
            // after rotation is still picked up.
            for (long delay : delays) v.postDelayed(new Runnable() {
                @Override public void run() {
                    try { v.requestLayout(); } catch (Throwable t) {}
                    try {
                        // A page-supplied window.__otBumpViewport takes precedence; otherwise
                        // synthetic resize and orientationchange events are dispatched, and any
                        // page-side error is swallowed.
                        v.evaluateJavascript("(function(){try{"
                            + "if(window.__otBumpViewport){window.__otBumpViewport();return;}"
                            + "window.dispatchEvent(new Event('resize'));"
                            + "window.dispatchEvent(new Event('orientationchange'));"
                            + "}catch(e){}})()", null);
                    } catch (Throwable t) {}
                }
            }, delay);
        }
        // Reapplies the stored insets; fresh values after the change arrive through the insets
        // listener, which calls pushInsets again.
        pushInsets();
    }

    /** 把系统栏四边留白写成 web 的 margin（仅在变化时 setLayoutParams），
     *  并把上下留白以 css 变量 --ot-sb / --ot-nb（px→css px）注入页面；均 post 到下一帧执行。 */
    private void pushInsets() {
        // Returns until the first insets dispatch sets lastInsetTop, so the page never receives
        // the -1 sentinel.
        if (web == null || lastInsetTop < 0) return;
        final float den = getResources().getDisplayMetrics().density;
        // Falls back to 1 so a zero density cannot divide by zero. Example: top 96 px at density
        // 3.0 gives --ot-sb 32px; bottom 63 px at 2.75 gives 22.9, rounded to 23px.
        final float d = den > 0 ? den : 1f;
        final String js = "(function(){var d=document.documentElement;"
            + "d.style.setProperty('--ot-sb','" + Math.round(Math.max(0, lastInsetTop) / d) + "px');"
            + "d.style.setProperty('--ot-nb','" + Math.round(Math.max(0, lastInsetBottom) / d) + "px');"
            + "})()";
        final int mTop = Math.max(0, lastInsetTop);
        final int mBot = Math.max(0, lastInsetBottom);
        final int mLeft = Math.max(0, lastInsetLeft);
        final int mRight = Math.max(0, lastInsetRight);
        web.post(new Runnable() { @Override public void run() {
            try {
                android.view.ViewGroup.LayoutParams lp = web.getLayoutParams();
                // Margins are set only when the WebView's layout params carry margins; otherwise
                // just the CSS variables are updated.
                if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                    android.view.ViewGroup.MarginLayoutParams mp =
                        (android.view.ViewGroup.MarginLayoutParams) lp;
                    // Skips setLayoutParams when nothing changed, since it triggers a layout pass
                    // and pushInsets runs on every insets dispatch, page load and configuration
                    // change.
                    if (mp.topMargin != mTop || mp.bottomMargin != mBot
                        || mp.leftMargin != mLeft || mp.rightMargin != mRight) {
                        mp.topMargin = mTop; mp.bottomMargin = mBot;
                        mp.leftMargin = mLeft; mp.rightMargin = mRight;
                        web.setLayoutParams(mp);
                    }
                }
            } catch (Throwable t) {}
            try { web.evaluateJavascript(js, null); } catch (Exception e) {}
        }});
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 沉浸式：内容延伸到状态栏/导航栏下，系统栏透明 + 深色图标
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // 去掉导航栏分隔线
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.setNavigationBarDividerColor(Color.TRANSPARENT);
        int vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation-bar flag exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(vis);

        // 启本地 HTTP 服务（失败则端口记为 0 并保留失败原因，供兜底页显示）
        server = new LocalServer(this, DEFAULT_API);
        // A port of 0 marks a failed start; serverErr keeps the throwable text so the fallback
        // page can show it.
        int port; String serverErr = null;
        try { port = server.start(); }
        catch (Throwable t) { port = 0; serverErr = String.valueOf(t); android.util.Log.e("OT", "本地服务启动失败: " + t); }

        // 安装包更新后（lastUpdateTime 变化）清一次 WebView 缓存
        try {
            SharedPreferences verPrefs = getSharedPreferences("ot", MODE_PRIVATE);
            long nowBuild = 0;
            // If the package lookup fails, nowBuild stays 0, which still differs from the -1
            // default on first run.
            try { nowBuild = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime; } catch (Throwable t) {}
            long lastBuild = verPrefs.getLong("otClearCacheOnUpgradeAt", -1);
            // Example: first launch reads -1, which differs from lastUpdateTime, so the cache is
            // cleared and the new time stored; later launches match and skip it until the package
            // is updated.
            if (nowBuild != lastBuild) {
                verPrefs.edit().putLong("otClearCacheOnUpgradeAt", nowBuild).apply();
                // clearCache(true) clears the app's shared WebView cache, so a throwaway instance
                // suffices, and this must run before the real WebView loads anything.
                WebView tmp = new WebView(this);
                tmp.clearCache(true);
                tmp.destroy();
            }
        } catch (Throwable t) { /* 清缓存失败不致命 */ }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content access are off, so pages can only reach content over http(s).
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);  // true 会把无 viewport 页整体缩小，缺省 100%
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page may not load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 仅可调试构建允许远程调试 WebView
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.setBackgroundColor(Color.parseColor("#F6F7FB"));

        web.setWebViewClient(new WebViewClient() {
            // 渲染进程崩溃：返回 true 阻止宿主被杀；卸掉旧 WebView 后重建 Activity，5s 内再次崩溃则退出。
            @Override
            public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail detail) {
                android.util.Log.e("OT", "渲染进程崩溃 didCrash=" + (detail != null && detail.didCrash()));
                // A WebView whose render process is gone cannot be reused, so it is detached from
                // its parent and destroyed before anything else.
                if (v != null) {
                    try {
                        if (v.getParent() instanceof android.view.ViewGroup)
                            ((android.view.ViewGroup) v.getParent()).removeView(v);
                        v.destroy();
                    } catch (Throwable t) {}
                }
                long now = System.currentTimeMillis();
                // Example: crash at 10000 ms stored; another at 13000 is within 5000 ms, so the
                // Activity finishes; one at 16000 recreates instead. The exit branch leaves the
                // stored time unchanged.
                if (now - lastRenderGoneAt < 5000) {
                    android.util.Log.e("OT", "渲染进程反复崩溃，退出");
                    try { MainActivity.this.finish(); } catch (Throwable t) {}
                    return true;
                }
                lastRenderGoneAt = now;
                // recreate() runs onCreate again on a new instance, building a new WebView and
                // server; if it throws, the Activity just finishes.
                try { recreate(); }
                catch (Throwable t) { try { MainActivity.this.finish(); } catch (Throwable t2) {} }
                // Returning true reports the crash as handled so the system does not kill the app
                // process.
                return true;
            }

            // 主文档加载失败 -> 兜底页
            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest req, android.webkit.WebResourceError err) {
                try {
                    // Only main-frame failures replace the page; failed subresources such as
                    // images or XHR are ignored.
                    if (req != null && req.isForMainFrame()) {
                        android.util.Log.e("OT", "主文档加载失败: " + err.getErrorCode() + " " + err.getDescription());
                        showFallback(view, String.valueOf(err.getDescription()));
                    }
                } catch (Throwable t) {}
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    // This older callback has no main-frame flag, so it filters only on the URL
                    // starting with "http", which also covers https.
                    if (failingUrl != null && failingUrl.startsWith("http")) {
                        android.util.Log.e("OT", "主文档加载失败(legacy): " + errorCode + " " + description);
                        showFallback(view, description);
                    }
                } catch (Throwable t) {}
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A new document has lost the CSS variables set on the previous one, so insets are
                // pushed again after every load.
                pushInsets();
                // 签名不符时给页面打标记 window.__OT_INTEGRITY_FAIL=1
                try {
                    // Window globals do not survive navigation, so the signature is checked and
                    // the flag set after each finished page.
                    if (!signatureOk()) {
                        view.evaluateJavascript("window.__OT_INTEGRITY_FAIL=1;", null);
                        android.util.Log.w("OT", "签名校验未通过，已按免费版处理");
                    }
                } catch (Throwable t) {}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只在 WebView 内放行本地 http(s) 页面；其余交给系统打开
                if (isLocalUrl(url)) return false;

                // Any other URL, including non-http schemes, goes to the system; if no app handles
                // it the exception is dropped and the load is still cancelled by returning true.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {}
                return true;
            }
        });

        // Android 原生能力桥：版本、外链、保存/分享/剪贴板/短信权限。
        // 除 hasSms 外，各方法先经 trustedPage() 确认当前页面为本地页面。
        web.addJavascriptInterface(new Bridge(), "OTNative");

        // Registered on every onCreate; the null guard inside stops a duplicate registration.
        startSmsReceiver();

        try { w.getDecorView().setBackgroundColor(Color.parseColor("#F6F7FB")); } catch (Throwable t) {}
        setContentView(web);
        // 从 window insets 取系统栏尺寸，经 pushInsets 应用到 web
        View dv = w.getDecorView();
        dv.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                int top, bot;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.graphics.Insets bars = ins.getInsets(WindowInsets.Type.systemBars());
                    top = bars.top; bot = bars.bottom;
                    lastInsetLeft = bars.left; lastInsetRight = bars.right;
                } else {
                    top = ins.getSystemWindowInsetTop();
                    bot = ins.getSystemWindowInsetBottom();
                    lastInsetLeft = ins.getSystemWindowInsetLeft();
                    lastInsetRight = ins.getSystemWindowInsetRight();
                }
                lastInsetTop = top; lastInsetBottom = bot;
                pushInsets();
                return ins;
            }
        });
        // Forces an initial insets dispatch so lastInsetTop gets a real value and pushInsets
        // starts working.
        dv.requestApplyInsets();

        // 开发地址可达则直接加载；否则加载本地服务；本地服务也没起来则显示兜底页
        if (alive(DEFAULT_DEV)) {
            // Order: the dev address if its probe answers 200, else the local server root, else
            // the fallback with the server error.
            web.loadUrl(DEFAULT_DEV + "/");
        } else if (port > 0) {
            web.loadUrl("http://127.0.0.1:" + port + "/");
        } else {
            showFallback(web, serverErr);
        }
    }

    /** 返回键：先让页面关闭面板或点击页面内的返回按钮；页面未处理则退出。 */
    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        try {
            // The script first removes the __otPanel element, else clicks a back control found by
            // specific aria-label, by __otBackRow id, or by any aria-label starting with 返回; it
            // returns 'handled' or 'no'.
            web.evaluateJavascript(
                "(function(){var p=document.getElementById('__otPanel');if(p){p.remove();return 'handled';}"
                + "var b=document.querySelector('[aria-label=\"返回个人资料\"]')||document.getElementById('__otBackRow')||document.querySelector('[aria-label^=\"返回\"]');"
                + "if(b){b.click();return 'handled';}return 'no';})()",
                r -> {
                    // The callback receives a JSON-encoded value such as "\"handled\"", hence
                    // contains instead of equals; null or 'no' means the page did not handle it.
                    if (r != null && r.contains("handled")) return;
                    leaveActivity();
                });
        } catch (Exception e) { leaveActivity(); }
    }

    /**
     * The single exit path for back handling, used both when the page declines and when
     * evaluateJavascript throws.
     */
    private void leaveActivity() { finish(); }

    @Override
    protected void onDestroy() {
        // The receiver goes first, then the WebView, then the server, before super.onDestroy; each
        // field is nulled so a repeated call does nothing.
        if (smsReceiver != null) { try { unregisterReceiver(smsReceiver); } catch (Exception e) {} smsReceiver = null; }
        if (web != null) { web.destroy(); web = null; }
        if (server != null) { server.stop(); server = null; }
        super.onDestroy();
    }

    /**
     * Methods reachable from page JS as OTNative; each returns a sentinel ("0", "", false) instead
     * of throwing, so the page must check results.
     */
    public class Bridge {
        /**
         * Reads the current page URL on the UI thread through a FutureTask and blocks on get()
         * until it is read; any exception, including interruption, yields false.
         */
        private boolean trustedPage() {
            try {
                if (web == null) return false;
                // 桥方法在后台线程被调用，WebView 只能在 UI 线程访问：回 UI 线程取 url
                java.util.concurrent.FutureTask<String> url = new java.util.concurrent.FutureTask<>(() -> web == null ? null : web.getUrl());
                runOnUiThread(url);
                return isLocalUrl(url.get());
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public String appVersionCode() {
            // "0" is returned both for a non-local page and for a failed package lookup.
            if (!trustedPage()) return "0";
            try { return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode); } catch (Exception e) { return "0"; }
        }
        @JavascriptInterface public String appVersionName() {
            if (!trustedPage()) return "";
            // A null versionName comes back as the string "null" through String.valueOf.
            try { return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (Exception e) { return ""; }
        }
        @JavascriptInterface public String openUrl(String url) {
            if (!trustedPage()) return "0";
            if (url == null) return "0";
            // Whitespace is trimmed before the scheme check, so a padded https URL passes while
            // javascript: or intent: URLs return "0"; NEW_TASK is added because the bridge call is
            // not on an Activity UI path.
            url = url.trim();
            if (!(url.startsWith("http://") || url.startsWith("https://"))) return "0";
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return "1";
            } catch (Exception e) { return "0"; }
        }
        /** 申请收短信权限；系统权限框弹出。返回 granted/asked/0 */
        @JavascriptInterface public String requestSms() {
            if (!trustedPage()) return "0";
            // When already granted this returns "granted" at once; otherwise the dialog is posted
            // to the UI thread with request code 1001 and "asked" returns before the user answers,
            // so the page learns the outcome by calling hasSms later.
            if (checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) return "granted";
            runOnUiThread(new Runnable() { @Override public void run() {
                try { requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS}, 1001); } catch (Exception e) {}
            }});
            return "asked";
        }
        @JavascriptInterface public String hasSms() {
            // Unlike the other bridge methods, this has no page check; it returns "1" or "0".
            return checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
        }
        /**
         * 把文本按 UTF-8 字节写入下载目录（Android 10+ 走 MediaStore，更低版本写应用外部目录）。
         * 返回最终写入路径/位置描述，空串=失败。
         */
        @JavascriptInterface public String saveToDownloads(String filename, String mime, String text) {
            if (!trustedPage()) return "";
            try {
                // A null text throws here and is caught, returning ""; filename and mime are used
                // as given.
                byte[] data = text.getBytes("UTF-8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // A null Uri means MediaStore refused the row; the returned string on success
                    // is a display label built from the requested name, not a file path.
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) return "";
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os == null) return "";
                        os.write(data);
                    } catch (Exception e) { getContentResolver().delete(uri, null, null); return ""; }  // 写失败删掉空条目
                    return "下载/" + filename;
                }
                // Android 9 及以下：写到应用目录（无需敏感权限）
                File dir = getExternalFilesDir(null);
                // Before Android 10 the file goes into the app-specific external directory, and an
                // existing file with the same name is overwritten.
                if (dir == null) return "";
                File f = new File(dir, filename);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                return f.getAbsolutePath();
            } catch (Exception e) {
                return "";
            }
        }
        /** 调起系统分享面板，分享一段文本 */
        @JavascriptInterface public boolean shareText(String text) {
            if (!trustedPage()) return false;
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // A null text is shared as an empty string, and the chooser is always shown
                // instead of a default app.
                i.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                startActivity(Intent.createChooser(i, "分享我的数据"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /** 写入系统剪贴板 */
        @JavascriptInterface public boolean writeClipboard(String text) {
            if (!trustedPage()) return false;
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm == null) return false;
                // A null text is stored as an empty clip under the label "ot".
                cm.setPrimaryClip(ClipData.newPlainText("ot", text == null ? "" : text));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /** 读系统剪贴板第一项的文本 */
        @JavascriptInterface public String readClipboard() {
            if (!trustedPage()) return "";
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm == null) return "";
                ClipData cd = cm.getPrimaryClip();
                if (cd == null || cd.getItemCount() == 0) return "";
                // coerceToText turns non-text items, such as a URI, into text; a null result
                // becomes "".
                CharSequence s = cd.getItemAt(0).coerceToText(MainActivity.this);
                return s != null ? s.toString() : "";
            } catch (Exception e) {
                return "";
            }
        }
    }
}
