package com.ixranix.visiontraining;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RealThreadWebView.class)
public class MainActivityTest {
    /** 像真机 WebView 一样：非 UI 线程访问即抛异常；记下远程调试开关 */
    @Implements(WebView.class) public static class RealThreadWebView extends ShadowWebView {
        static boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
        @Implementation @Override protected String getUrl() {
            if (Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("WebView method called off the UI thread");
            return super.getUrl();
        }
    }

    private ActivityController<MainActivity> ac;
    @After public void tearDown() { if (ac != null) ac.destroy(); }

    private WebView start() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        return (WebView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity.Bridge bridge(WebView web) {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("OTNative");
    }

    /** GET 本地服务，返回 "状态码 Content-Type" 及 body */
    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:47123" + path).openConnection();
        int code = c.getResponseCode();
        byte[] body = (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
        return code + " " + c.getContentType() + "\n" + new String(body, StandardCharsets.UTF_8);
    }

    @Test public void startLoadsPageFromOwnServerAndFreesPortOnDestroy() throws Exception {
        WebView web = start();
        assertEquals("http://127.0.0.1:47123/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge(web));
        assertFalse(RealThreadWebView.debugging);  // 非调试构建不开远程调试
        String page = get("/");
        assertTrue(page, page.startsWith("200 text/html") && page.contains("<h1>视力训练</h1>") && page.contains("--ot-sb"));
        assertTrue(get("/nope.js").startsWith("404 "));
        assertTrue(get("/api/user?id=1").startsWith("502 "));  // 业务后端在这里连不上
        ac.destroy(); ac = null;
        new ServerSocket(47123, 50, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test public void portTakenShowsFallbackWithReason() throws Exception {
        try (ServerSocket taken = new ServerSocket(47123, 50, InetAddress.getByName("127.0.0.1"))) {
            WebView web = start();
            assertNull(shadowOf(web).getLastLoadedUrl());
            assertEquals("http://127.0.0.1:47123/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("加载失败") && html.contains("BindException"));
        }
    }

    @Test public void mainFrameErrorShowsFallbackAndIntegrityMarkIsSet() {
        WebView web = start();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:47123/");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("net::ERR_CONNECTION_REFUSED"));
        // Robolectric 下安装包没有签名：签名校验不通过，页面被标记
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:47123/");
        assertEquals("window.__OT_INTEGRITY_FAIL=1;", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void bridgeReportsVersionAndRefusesForeignPages() throws Exception {
        WebView web = start();
        MainActivity.Bridge b = bridge(web);
        assertEquals("1", b.appVersionCode());
        assertEquals("1.0", b.appVersionName());
        FutureTask<String> fromBridgeThread = new FutureTask<>(b::appVersionName);  // 桥方法实际在后台线程被调用
        new Thread(fromBridgeThread).start();
        while (!fromBridgeThread.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", fromBridgeThread.get());
        web.loadUrl("https://other.example/");
        assertEquals("0", b.appVersionCode());
        assertFalse(b.writeClipboard("x"));
        assertEquals("0", b.openUrl("https://a.example/"));
    }

    @Test public void linksOpenOutsideAndOnlyHttp() {
        WebView web = start();
        ShadowActivity sa = shadowOf(ac.get());
        assertEquals("1", bridge(web).openUrl(" https://a.example/x "));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://a.example/x", i.getDataString());
        assertEquals("0", bridge(web).openUrl("intent://a.example/"));
        assertNull(sa.getNextStartedActivity());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:47123/a.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://b.example/"));
        assertEquals("https://b.example/", sa.getNextStartedActivity().getDataString());
    }

    /** 一条 GSM SMS-DELIVER PDU，正文按 UCS2 编码 */
    private static byte[] pdu(String text) {
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x31, 0x58, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x08,
            0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, (byte) ud.length};
        byte[] p = new byte[head.length + ud.length];
        System.arraycopy(head, 0, p, 0, head.length);
        System.arraycopy(ud, 0, p, head.length, ud.length);
        return p;
    }

    private void sms(String text) {
        ac.get().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(text)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void smsCodeIsHandedToPage() {
        WebView web = start();
        assertEquals("asked", bridge(web).requestSms());
        assertEquals("0", bridge(web).hasSms());
        sms("您的验证码是 482913，5分钟内有效");
        assertEquals("window.__otSmsCode&&window.__otSmsCode('482913')", shadowOf(web).getLastEvaluatedJavascript());
        sms("订单 12345678 已发货，code 12");  // 关键词后不是 4-8 位数字：不回调
        assertEquals("window.__otSmsCode&&window.__otSmsCode('482913')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void saveShareAndClipboard() {
        WebView web = start();
        MainActivity.Bridge b = bridge(web);
        ContentResolver cr = ac.get().getContentResolver();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(cr).registerOutputStreamSupplier(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), () -> saved);
        assertEquals("下载/训练记录.csv", b.saveToDownloads("训练记录.csv", "text/csv", "日期,得分"));
        assertEquals("日期,得分", saved.toString(StandardCharsets.UTF_8));
        assertEquals("训练记录.csv", shadowOf(cr).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));

        assertTrue(b.shareText("我的成绩"));
        Intent chooser = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("我的成绩", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("", b.readClipboard());
        assertTrue(b.writeClipboard("邀请码 A1"));
        assertEquals("邀请码 A1", b.readClipboard());
    }

    @Config(qualifiers = "xhdpi")
    @Test public void systemBarsBecomeMarginsAndCssVarsAndRotationRelayouts() {
        WebView web = start();
        ac.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(48, mp.topMargin);
        assertEquals(96, mp.bottomMargin);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'--ot-sb','24px');d.style.setProperty('--ot-nb','48px')"));
        Configuration land = new Configuration(ac.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = 640; land.screenHeightDp = 360;
        ac.configurationChange(land);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__otBumpViewport"));
        assertSame(web, ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0));  // 旋转不重建
    }

    @Test public void backClosesPanelFirstThenLeaves() {
        WebView web = start();
        ac.get().onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__otPanel"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(ac.get().isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertTrue(ac.get().isFinishing());
    }
}
