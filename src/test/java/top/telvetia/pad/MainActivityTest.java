/*
 * Drives MainActivity under Robolectric by building it, pulling out its WebView, WebViewClient,
 * WebChromeClient and the object registered as JdzApp, and calling them directly as the WebView
 * and the page would. Every test calls launch first, which refills all the shared fields from a
 * fresh activity; a second launch in the same test replaces them. setUp snapshots the live threads
 * and empties FileProvider's static root cache before that. Files shared in are copied off the
 * main thread, so tests that send files must call awaitShares before reading the bridge. Shared
 * copies live in the cache dir's share folder, named by id.
 */
package top.telvetia.pad;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.telvetia.pad.MainActivity.HOME_URL;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the app, with the page's side played through what MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address under the home page where the activity answers with shared files; SHARE_URL + id is
     * what shouldInterceptRequest is fed below.
     */
    private static final String SHARE_URL = HOME_URL + "__appshare/";

    private Application app;
    /**
     * Threads alive before the test, so awaitShares can pick out only the copy threads the
     * activity started.
     */
    private Set<Thread> threadsBefore;
    /**
     * These fields are all set together by launch and describe the most recently built activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Taken before any launch; a thread present here is never joined by awaitShares.
        threadsBefore = Thread.getAllStackTraces().keySet();
        // FileProvider keeps its roots per authority for the process; each test has its own cache dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    // ----- start -----

    @Test
    public void launcherStartsFullScreenWebViewOnHome() throws Exception {
        // Two entries in the share cache with back-dated modification times, 49 and 47 hours, so
        // the start-up cleanup must remove the first and keep the second; its cut-off lies between
        // those ages.
        File shares = new File(app.getCacheDir(), "share");
        shares.mkdirs();
        File stale = aged(new File(shares, "1_0"), 49), recent = aged(new File(shares, "2_0"), 47);

        // The intent the manifest gives the launcher, the same one Launcher uses.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals(HOME_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The app tag is appended to the WebView's own user agent, leading space included.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PadApp/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(bridge.isApp());
        // First start in a fresh test: no stored version code, so the default -1 differs from the
        // app's code 1; the cache is cleared with disk files and 1 is stored.
        assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
        assertEquals(1, app.getSharedPreferences("shell", Activity.MODE_PRIVATE).getInt("last_version_code", -1));
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        // Nothing is asked at start on the SDK this runs on; the API 28 path is forced in the next
        // test.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The stored code 1 now equals the app's, so the new WebView's cache is left alone.
        launch(null);   // the same version again: the cache stays
        assertFalse(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void writePermissionIsAskedUpToApi28() {
        launch(null);
        // SDK_INT is a static field shared by the whole JVM, so it is faked to P only around the
        // call and restored in finally for the tests that follow.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.requestNeededPermissions();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    // ----- link routing -----

    @Test
    public void siteLinksStayAndOtherLinksGoToAnotherApp() {
        launch(null);
        // Each of these returns false, so the WebView loads it itself: home subpaths, another host
        // of the site over plain http, and the blob, data and javascript schemes.
        for (String url : new String[]{HOME_URL + "n/1", "http://www.pad-notes.example/",
                "blob:https://g.pad-notes.example/x", "data:text/plain,hi", "javascript:void(0)"})
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        // No link above may start another app.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Outside links return true and go out as ACTION_VIEW with the same URL; the second host
        // only ends with the site's name and must still count as outside.
        for (String url : new String[]{"https://example.org/a", "https://evilpad-notes.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // From here startActivity throws when nothing resolves; tel: still returns true without
        // the exception escaping the callback.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123", true)));
    }

    // ----- load-error screen -----

    @Test
    public void mainFrameErrorShowsRetryScreen() {
        launch(null);
        // The error view is root's second child, the WebView the first.
        LinearLayout error = (LinearLayout) root.getChildAt(1);
        // A subresource failure (not the main frame) leaves the error view hidden.
        client.onReceivedError(web, request(HOME_URL + "app.js", false), null);
        assertEquals(View.GONE, error.getVisibility());

        client.onReceivedError(web, request(HOME_URL, true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("网络不通，页面加载失败", ((TextView) error.getChildAt(0)).getText().toString());
        Button retry = (Button) error.getChildAt(1);
        assertEquals("重新加载", retry.getText().toString());
        // Retry hides the view and reloads the WebView exactly once.
        retry.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // After a failed load the first onPageFinished belongs to that failure and keeps the view
        // shown; only the next finished load hides it.
        client.onReceivedError(web, request(HOME_URL, true), null);
        client.onPageFinished(web, HOME_URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        client.onPageFinished(web, HOME_URL);
        assertEquals(View.GONE, error.getVisibility());
    }

    // ----- renderer crash -----

    @Test
    public void rendererCrashReplacesTheWebViewUnderTheErrorView() {
        launch(null);
        WebView dead = web;
        View error = root.getChildAt(1);
        // Returning true reports the crash as handled; the dead WebView is destroyed and a new one
        // takes index 0, so the error view stays at index 1, drawn above it.
        assertTrue(client.onRenderProcessGone(dead, null));
        WebView fresh = (WebView) root.getChildAt(0);
        assertNotSame(dead, fresh);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals(2, root.getChildCount());
        assertSame(error, root.getChildAt(1));
        // The replacement loads home and carries the bridge again, so the page side works as after
        // a normal start.
        assertEquals(HOME_URL, shadowOf(fresh).getLastLoadedUrl());
        assertNotNull(shadowOf(fresh).getJavascriptInterface("JdzApp"));
    }

    // ----- file upload -----

    @Test
    public void fileChooserOffersTheCameraAndReturnsItsPhoto() {
        launch(null);
        // With CAMERA held, an image picker gets a camera intent as an extra choice.
        shadowOf(app).grantPermissions(CAMERA);
        Answer answer = new Answer();
        // MODE_OPEN_MULTIPLE maps to EXTRA_ALLOW_MULTIPLE true on the GET_CONTENT intent inside
        // the chooser.
        Intent chooser = showChooser(answer, params(MODE_OPEN_MULTIPLE, false, "image/*"));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("选择照片 / 视频", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a FileProvider URI of the app's own authority, which is what comes
        // back to the page.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("top.telvetia.pad.fileprovider", photo.getAuthority());

        // Request code 1 with RESULT_OK and no data means the camera answered, so the page gets
        // the prepared photo URI.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer.value);
    }

    @Test
    public void acceptTypesBecomeTheGetContentTypes() {
        launch(null);
        // A bare extension is turned into its MIME type: ".pdf" becomes application/pdf; MODE_OPEN
        // turns multi-select off.
        Intent get = showChooser(new Answer(), params(MODE_OPEN, false, ".pdf"))
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", get.getType());
        assertFalse(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        Intent chooser = showChooser(new Answer(), params(MODE_OPEN, false, "image/png, .txt", "video/mp4"));
        assertEquals("选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", get.getType());
        assertArrayEquals(new String[]{"image/png", "text/plain", "video/mp4"},
                get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        get = showChooser(new Answer(), params(MODE_OPEN, false)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", get.getType());
        assertFalse(get.hasExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void cameraIsOfferedOnlyForImagesWithCameraHeldAndOpensDirectlyOnCapture() {
        launch(null);
        // Without CAMERA granted there is no camera choice, even with capture asked.
        assertFalse(showChooser(new Answer(), params(MODE_OPEN, true, "image/*"))
                .hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(app).grantPermissions(CAMERA);
        // With CAMERA but a non-image type, still no camera choice.
        assertFalse(showChooser(new Answer(), params(MODE_OPEN, false, "application/pdf"))
                .hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        // Capture requested on images with CAMERA held skips the chooser and starts the camera
        // intent itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                showChooser(new Answer(), params(MODE_OPEN, true, "image/*")).getAction());
    }

    @Test
    public void fileChooserAnswersPicksCancelsAndMissingChooser() {
        launch(null);
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        Answer earlier = new Answer(), answer = new Answer();
        // A second chooser while one is pending answers the first with null, once; Answer fails
        // the test if any callback is answered twice.
        showChooser(earlier, params(MODE_OPEN_MULTIPLE, false));
        showChooser(answer, params(MODE_OPEN_MULTIPLE, false));
        assertTrue(earlier.called);
        assertNull(earlier.value);
        // Several picks come back as ClipData items and reach the page in that order, a then b.
        Intent multi = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        multi.setClipData(clip);
        activity.onActivityResult(1, Activity.RESULT_OK, multi);
        assertArrayEquals(new Uri[]{a, b}, answer.value);

        showChooser(answer = new Answer(), params(MODE_OPEN, false));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, answer.value);

        showChooser(answer = new Answer(), params(MODE_OPEN, false));
        // A cancelled result answers null even when data is present.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(a));
        assertTrue(answer.called);
        assertNull(answer.value);

        // With no activity able to pick, the callback is answered null at once instead of staying
        // pending.
        shadowOf(app).checkActivities(true);
        chrome.onShowFileChooser(web, answer = new Answer(), params(MODE_OPEN, false));
        assertTrue(answer.called);
        assertNull(answer.value);
    }

    // ----- camera for the page -----

    @Test
    public void pageCameraAsksAndroidThenGrants() {
        launch(null);
        // The page asks for video; the activity asks Android for CAMERA and holds the page's
        // request until the answer arrives.
        WebPermission request = new WebPermission(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(request);
        assertArrayEquals(new String[]{CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(request.granted);
        answerCamera(true);
        // Only the video resource is granted.
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, request.granted);
    }

    @Test
    public void pagePermissionBranches() {
        launch(null);
        WebPermission audio = new WebPermission(RESOURCE_AUDIO_CAPTURE);
        // Audio alone is denied without asking Android.
        chrome.onPermissionRequest(audio);
        assertTrue(audio.denied);

        WebPermission refused = new WebPermission(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(refused);
        answerCamera(false);
        assertTrue(refused.denied);

        // A new camera request while one is waiting denies the older one; the dialog then still
        // open is answered so the next case starts with nothing pending.
        WebPermission parked = new WebPermission(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(parked);
        chrome.onPermissionRequest(new WebPermission(RESOURCE_VIDEO_CAPTURE));
        assertTrue(parked.denied);
        answerCamera(false);

        WebPermission canceled = new WebPermission(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(canceled);
        // A request the page cancels is dropped: a later grant neither grants nor denies it.
        chrome.onPermissionRequestCanceled(canceled);
        answerCamera(true);
        assertNull(canceled.granted);
        assertFalse(canceled.denied);

        // CAMERA was granted in the step above, so this request is answered at once with the video
        // part only and audio left out.
        WebPermission both = new WebPermission(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(both);
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, both.granted);
    }

    // ----- fullscreen video -----

    @Test
    public void customViewCoversTheScreenUntilHidden() {
        launch(null);
        View video = new View(activity), second = new View(activity);
        int[] hidden = new int[2];
        // The callback counters show how many times each custom view was told to hide.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(root, video.getParent());
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // A second custom view while one is shown is not added and its callback runs right away,
        // once.
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertNull(second.getParent());
        assertEquals(1, hidden[1]);

        // Hiding removes the view, calls its callback once and clears both window flags.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    // ----- download -----

    @Test
    public void httpDownloadGoesToDownloadManagerWithCookies() {
        launch(null);
        // The cookie stored for the page's URL must be copied into the download request.
        CookieManager.getInstance().setCookie(HOME_URL, "sid=42");
        // The file name comes from the Content-Disposition header, the user agent and MIME type
        // from the WebView's arguments.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME_URL + "f/7", "UA/1",
                "attachment; filename=\"notes.pdf\"", "application/pdf", 3);

        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(downloads()).getRequest(0));
        assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertEquals("application/pdf", r.getMimeType().toString());
        // The destination is a subfolder of the public Download directory, named by the app.
        assertTrue(r.getDestination().getPath().endsWith("/Download/速记板/notes.pdf"));
        assertEquals("开始下载：notes.pdf（在 下载/速记板 里）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFailureToastsAndBlobsAreIgnored() {
        launch(null);
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // blob and data URLs are skipped without a toast or request.
        listener.onDownloadStart("blob:https://g.pad-notes.example/1", "UA", null, "text/plain", 1);
        listener.onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 1);
        assertEquals(0, ShadowToast.shownToastCount());
        // A scheme DownloadManager does not take leaves no queued request and shows the failure
        // toast instead.
        listener.onDownloadStart("httpx://g.pad-notes.example/a", "UA", null, "text/plain", 1);
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
    }

    // ----- text shared in -----

    @Test
    public void sharedTextIsKeptAndThePageIsTold() throws Exception {
        // Shared text at start: the subject goes on its own line before the body, giving
        // "Title\nbody"; the page is not called because no page has finished loading.
        launch(sendText("body", "Title"));
        assertEquals("Title\nbody", new JSONObject(bridge.sharedList()).getString("text"));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        client.onPageFinished(web, HOME_URL);
        // Text starting with the subject is kept as it is, replacing the earlier text, and the
        // page, now loaded, gets the JavaScript hook.
        activity.onNewIntent(sendText("Title: more", "Title"));
        assertEquals("Title: more", new JSONObject(bridge.sharedList()).getString("text"));
        assertEquals("window.onAppShare&&window.onAppShare()", shadowOf(web).getLastEvaluatedJavascript());

        // Blank text is refused with a toast.
        activity.onNewIntent(sendText("  ", null));
        assertEquals("没收到可用的内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheReadyHomePageIsToldElseHomeLoads() {
        launch(null);
        client.onPageFinished(web, HOME_URL);
        // A query, a fragment or index.html still counts as the home page, so the current URL is
        // left and the page is only notified.
        for (String home : new String[]{HOME_URL + "?a=1", HOME_URL + "#x", HOME_URL + "index.html"}) {
            web.loadUrl(home);
            activity.onNewIntent(sendText("x", null));
            assertEquals(home, shadowOf(web).getLastLoadedUrl());
        }
        // Any other page is replaced by a load of HOME_URL.
        web.loadUrl(HOME_URL + "note/1");
        activity.onNewIntent(sendText("x", null));
        assertEquals(HOME_URL, shadowOf(web).getLastLoadedUrl());
    }

    // ----- files shared in -----

    @Test
    public void sharedFilesAreCopiedWithTheirMeta() throws Exception {
        launch(null);
        client.onPageFinished(web, HOME_URL);
        File a = source("a.txt", "hello"), missing = new File(a.getParent(), "gone.txt"), b = source("b.txt", "hi");
        // The toast counts the three URIs sent, the missing one included.
        activity.onNewIntent(sendFiles("*/*", a, missing, b));
        assertEquals("正在接收 3 个文件…", ShadowToast.getTextOfLatestToast());
        // Copying runs off the main thread; nothing is listed until it ends.
        awaitShares();

        JSONArray files = new JSONObject(bridge.sharedList()).getJSONArray("files");
        // The missing file is skipped, so two entries are listed.
        assertEquals(2, files.length());
        JSONObject first = files.getJSONObject(0), second = files.getJSONObject(1);
        // Ids are batch_index with the index counting only copied files: b, third URI sent, gets
        // _1.
        String batch = first.getString("id").replace("_0", "");
        assertEquals(batch + "_1", second.getString("id"));
        assertEquals("a.txt", first.getString("name"));
        assertEquals("text/plain", first.getString("type"));
        assertEquals(5, first.getLong("size"));
        // The batch part of the id is also the mtime given to the page.
        assertEquals(Long.parseLong(batch), first.getLong("mtime"));
        assertEquals("hi", new String(Files.readAllBytes(shared(batch + "_1").toPath()), UTF_8));
        assertEquals("window.onAppShare&&window.onAppShare()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void sharedFileTypesFallBackAsTheCodeSays() throws Exception {
        launch(null);
        File png = source("photo.PNG", "p"), bare = source("notes", "n"), dot = source(".profile", "d");
        // The intent's type is text/plain; photo.PNG still gets image/png from its extension,
        // whatever the case.
        activity.onNewIntent(sendFiles("text/plain", png, bare, dot));
        awaitShares();
        JSONArray files = new JSONObject(bridge.sharedList()).getJSONArray("files");
        assertEquals("image/png", files.getJSONObject(0).getString("type"));
        // With no extension and a text/plain intent type, ".txt" is appended to the name.
        assertEquals("notes.txt", files.getJSONObject(1).getString("name"));
        assertEquals("text/plain", files.getJSONObject(1).getString("type"));
        // A name that starts with a dot keeps its name and takes the intent's type.
        assertEquals(".profile", files.getJSONObject(2).getString("name"));
        assertEquals("text/plain", files.getJSONObject(2).getString("type"));

        activity.onNewIntent(sendFiles("*/*", bare));
        awaitShares();
        files = new JSONObject(bridge.sharedList()).getJSONArray("files");
        assertEquals("application/octet-stream", files.getJSONObject(3).getString("type"));
    }

    @Test
    public void atMostOneHundredFilesAreTaken() throws Exception {
        // One file more than MAX_SHARE; the extra one is dropped.
        File[] many = new File[MainActivity.MAX_SHARE + 1];
        for (int i = 0; i < many.length; i++) many[i] = source("f" + i + ".txt", "x");
        launch(sendFiles("*/*", many));
        awaitShares();
        assertEquals(MainActivity.MAX_SHARE,
                new JSONObject(bridge.sharedList()).getJSONArray("files").length());
    }

    @Test
    public void unreadableSharesToastAndTellNoPage() throws Exception {
        launch(null);
        client.onPageFinished(web, HOME_URL);
        // A share where no file can be read ends in a failure toast and no call to the page.
        activity.onNewIntent(sendFiles("*/*", new File(app.getFilesDir(), "gone")));
        awaitShares();
        assertEquals("文件读取失败（来源 App 没给读取权限）", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    // ----- shared files served to the page -----

    @Test
    public void sharedFileIsServedToThePage() throws Exception {
        launch(sendFiles("*/*", source("a.txt", "hello")));
        awaitShares();
        String id = new JSONObject(bridge.sharedList()).getJSONArray("files").getJSONObject(0).getString("id");

        // The id from sharedList fetched under SHARE_URL returns the copied bytes with their type
        // and length and a no-store cache header.
        WebResourceResponse r = client.shouldInterceptRequest(web, request(SHARE_URL + id, false));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/plain", r.getMimeType());
        assertEquals("5", r.getResponseHeaders().get("Content-Length"));
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertEquals("hello", new String(r.getData().readAllBytes(), UTF_8));
    }

    @Test
    public void badOrUnknownShareIdsAre404AndOtherRequestsPass() throws Exception {
        launch(null);
        // A file put in the share folder by hand, with no share behind it.
        Files.write(shared("5_0").toPath(), new byte[]{1});
        // An encoded "../", a sidecar name, an unknown id and the hand-made file all get an empty
        // 404.
        for (String id : new String[]{"..%2F5_0", "5_0.json", "9_9", "5_0"}) {
            WebResourceResponse r = client.shouldInterceptRequest(web, request(SHARE_URL + id, false));
            assertEquals(id, 404, r.getStatusCode());
            assertEquals(0, r.getData().available());
        }
        // The same path on another host, and other paths under home, return null and go to the
        // network.
        assertNull(client.shouldInterceptRequest(web, request("https://other.example/pad/__appshare/5_0", false)));
        assertNull(client.shouldInterceptRequest(web, request(HOME_URL + "app.js", false)));
    }

    // ----- the page takes shares -----

    @Test
    public void pageTakesSharesAndMarksThemDone() throws Exception {
        launch(sendFiles("*/*", source("a.txt", "a"), source("b.txt", "b")));
        awaitShares();
        activity.onNewIntent(sendText("memo", null));
        JSONObject list = new JSONObject(bridge.sharedList());
        assertEquals("memo", list.getString("text"));
        String done = list.getJSONArray("files").getJSONObject(0).getString("id");

        // sharedDone takes a JSON array of ids; an id like "../x" is ignored without error, and
        // the done file is removed along with its .json file.
        bridge.sharedDone(new JSONArray().put(done).put("../x").toString());
        assertFalse(shared(done).exists());
        assertFalse(shared(done + ".json").exists());
        // sharedTextDone clears the text, so the list has no text key at all.
        bridge.sharedTextDone();
        list = new JSONObject(bridge.sharedList());
        assertEquals(1, list.getJSONArray("files").length());
        assertFalse(list.has("text"));
    }

    // ----- back key -----

    @Test
    public void backLeavesFullscreenThenGoesBackThenCloses() {
        launch(null);
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> {});
        shadowOf(web).setCanGoBack(true);
        // The back key first leaves fullscreen without touching history, then goes back in the
        // WebView, then finishes the activity when there is no history.
        assertTrue(back());
        assertNull(video.getParent());
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    // ----- clipboard -----

    @Test
    public void pageCopiesAndReadsTheClipboard() {
        launch(null);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // An empty clipboard gives an empty string, not null.
        assertEquals("", bridge.clipText());
        bridge.copy("note text");
        assertEquals("note text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("note text", bridge.clipText());
    }

    // ----- share out and open links -----

    @Test
    public void pageSharesTextAndOpensLinks() {
        launch(null);
        // Text from the page leaves through a chooser around ACTION_SEND.
        bridge.shareText("hi");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发给朋友", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));

        // openExternal starts ACTION_VIEW with the URL unchanged.
        bridge.openExternal("https://example.org/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());
    }

    // ----- app facts -----

    @Test
    public void pageReadsTheManifestVersion() throws Exception {
        launch(null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("1.0", info.versionName);
        // Both values are read from the package info, so they follow the manifest.
        assertEquals(info.versionName, bridge.version());
        assertEquals(1, info.getLongVersionCode());
        assertEquals(info.getLongVersionCode(), bridge.versionCode());
        assertTrue(bridge.isApp());
    }

    // ----- lifecycle -----

    @Test
    public void pauseFlushesCookiesAndCloseDestroysTheWebView() {
        int[] flushes = new int[1];
        // The shadow's static cookie manager is swapped before launch so the activity's
        // CookieManager calls reach this counting one.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() {
                    @Override public void flush() { flushes[0]++; }
                });
        launch(null);
        // A pause flushes cookies once.
        controller.pause();
        assertEquals(1, flushes[0]);
        // Destroying the activity destroys its WebView.
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // ----- shared set-up -----

    private void launch(Intent intent) {
        // A null intent builds the activity with the default intent; setup runs it through create,
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The layout's root is the first child of the content view; the WebView is its first
        // child.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
        // The object the page sees as window.JdzApp.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("JdzApp");
    }

    /** Files shared in are copied on a thread of their own, which ends by posting to the UI. */
    private void awaitShares() throws InterruptedException {
        // Unnamed threads get names starting with "Thread-"; each new one is joined, up to 10
        // seconds, and then the main looper runs what they posted.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!threadsBefore.contains(t) && t.getName().startsWith("Thread-")) t.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a text share; the subject extra is added only when one is given.
     */
    private static Intent sendText(String text, String subject) {
        Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return subject == null ? it : it.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /**
     * Builds a multi-file share of file URIs with one intent type for all of them.
     */
    private static Intent sendFiles(String type, File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(Uri.fromFile(f));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    /**
     * Source files are kept under the files dir, apart from the cache's share folder the activity
     * writes to.
     */
    private File source(String name, String body) throws Exception {
        File dir = new File(app.getFilesDir(), "outside");
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), body.getBytes(UTF_8)).toFile();
    }

    /**
     * Where the activity keeps a shared file with the given id.
     */
    private File shared(String id) {
        return new File(new File(app.getCacheDir(), "share"), id);
    }

    /**
     * Back-dates the file: 49 hours is 49 × 3,600,000 = 176,400,000 ms before now.
     */
    private static File aged(File f, int hours) throws Exception {
        Files.write(f.toPath(), new byte[]{1});
        f.setLastModified(System.currentTimeMillis() - hours * 3600_000L);
        return f;
    }

    /** Android answers the camera dialog, through the path a phone takes. */
    private void answerCamera(boolean grant) {
        // Granting in the shadow first makes later permission checks see CAMERA as held.
        if (grant) shadowOf(app).grantPermissions(CAMERA);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The result is delivered the way Activity routes permission answers, under request code
        // 3.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", 3, Activity.RESULT_OK, answer);
    }

    private Intent showChooser(Answer answer, WebChromeClient.FileChooserParams params) {
        // Every chooser call must return true, taking over the callback; the started intent is
        // returned for checks.
        assertTrue(chrome.onShowFileChooser(web, answer, params));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private boolean back() {
        // Only the key-down event is sent, as onKeyDown receives it.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private boolean windowFlag(int flag) {
        return shadowOf(activity.getWindow()).getFlag(flag);
    }

    private DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET request with a gesture and no headers; only the URL and main-frame flag vary
        // between tests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        // Only mode, accept types and capture vary; title, file name hint and intent are null.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page's file input, answered once. */
    private static class Answer implements ValueCallback<Uri[]> {
        /**
         * Set on the first answer; a second answer fails the test.
         */
        boolean called;
        Uri[] value;

        @Override public void onReceiveValue(Uri[] v) {
            assertFalse("answered twice", called);
            called = true;
            value = v;
        }
    }

    /** The page's getUserMedia request. */
    private static class WebPermission extends PermissionRequest {
        /**
         * The resources the page asks for; granted keeps what the activity gives, denied whether
         * it refused.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        WebPermission(String... resources) { this.resources = resources; }

        @Override public Uri getOrigin() { return Uri.parse(HOME_URL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }
}
