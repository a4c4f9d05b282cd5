/*
 * Hosts the web notepad in one full-screen WebView and adds native services around it. Links on
 * the site's domain stay in the WebView and other links go to external apps. Shared files are
 * served from the cache directory at a reserved path, downloads go to DownloadManager, and the
 * page's camera requests are checked against Android permissions. Incoming ACTION_SEND intents are
 * copied into cacheDir/share as a data file plus a JSON sidecar, then notifyPage either calls
 * window.onAppShare or reloads the home page. The page reads the list through Bridge, fetches each
 * file, and reports ids as done so both files are deleted.
 */
package top.telvetia.pad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String APP_NAME = "速记板";
    /**
     * Same host as HOME_URL, and shouldInterceptRequest only serves SHARE_PATH on that host, so
     * the page can fetch shared files with a relative same-origin URL.
     */
    static final String HOME_URL = "https://g.pad-notes.example/pad/";
    static final String SHARE_PATH = "/pad/__appshare/";
    // 单次最多接收的文件数
    static final int MAX_SHARE = 100;

    private static final int FG = 0xFF151827;
    private static final int BG = 0xFFF3F4F8;
    /**
     * onActivityResult and onRequestPermissionsResult compare against these codes; REQ_PERMISSIONS
     * results get no handling beyond the super call.
     */
    private static final int REQ_FILE_CHOOSER = 1;
    private static final int REQ_PERMISSIONS   = 2;
    private static final int REQ_MEDIA_FOR_WEB = 3;

    private FrameLayout root;
    private WebView webView;
    private LinearLayout errorView;

    /**
     * The page's pending file-chooser callback; it is answered once, with picks or null, and then
     * cleared by onShowFileChooser, openChooser's failure path or onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI of the photo file handed to the camera app, used as the pick when the camera
     * returns RESULT_OK with no data.
     */
    private Uri cameraOutputUri;
    /**
     * A page camera request waiting on the Android runtime permission dialog; only one is kept at
     * a time.
     */
    private PermissionRequest pendingWebPermission;

    /**
     * Fullscreen view supplied by onShowCustomView and its callback; both are non-null only while
     * a video or similar element is fullscreen.
     */
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;

    private boolean pageReady = false;   // onPageFinished 过没过（决定能不能 evaluateJavascript）
    private boolean mainFrameFailed = false;  // a main-frame error waits for its onPageFinished
    private String sharedText = null;     // 分享进来的纯文本（留到网页取走前不丢）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        errorView = buildErrorView();

        setContentView(root);
        // buildWebView needs root and errorView to exist because it adds both to root, and
        // clearCacheIfUpgraded then clears the cache of the WebView just built.
        buildWebView();
        clearCacheIfUpgraded();
        cleanOldShares();
        requestNeededPermissions();
        webView.loadUrl(HOME_URL);
        // Runs after loadUrl, so pageReady is still false here and a share arriving with the
        // launch makes notifyPage load HOME_URL again.
        takeSharedIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent; takeSharedIntent then rewrites
        // its action to ACTION_MAIN.
        setIntent(intent);
        takeSharedIntent(intent);
    }

    /** 版本号变了就清一次 WebView 缓存 */
    private void clearCacheIfUpgraded() {
        SharedPreferences sp = getSharedPreferences("shell", MODE_PRIVATE);
        // The stored code is compared with the literal 1, the value Bridge.versionCode returns. On
        // first run (-1) or with any other stored value the cache is cleared and 1 is written, so
        // later launches skip the clear.
        int last = sp.getInt("last_version_code", -1);
        if (last != 1) {
            if (webView != null) webView.clearCache(true);
            sp.edit().putInt("last_version_code", 1).apply();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void buildWebView() {
        // Also reached from onRenderProcessGone: the dead WebView is removed from root and
        // destroyed before the new one replaces it.
        if (webView != null) { root.removeView(webView); webView.destroy(); }

        webView = new WebView(this);
        webView.setBackgroundColor(BG);
        // Index 0 places the WebView beneath errorView and any fullscreen view, since FrameLayout
        // draws later children on top.
        root.addView(webView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // errorView is attached only on the first build; on rebuilds it already has root as
        // parent, and adding a view that has a parent throws.
        if (errorView.getParent() == null)
            root.addView(errorView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSupportZoom(false);
        // Appends a marker to the system user agent; the download listener forwards whatever UA
        // the WebView reports.
        s.setUserAgentString(s.getUserAgentString() + " PadApp/1.0");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, false);

        // Bridge becomes window.JdzApp for page scripts; its methods run on a WebView thread
        // rather than the UI thread, which is why several of them post work with runOnUiThread.
        webView.addJavascriptInterface(new Bridge(), "JdzApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Null scheme or host becomes "" so the equals and endsWith checks below never see
                // null.
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                String host   = u.getHost()   == null ? "" : u.getHost();
                // 本站页面 / blob: / data: / javascript: 都在当前 WebView 处理
                if (scheme.equals("blob") || scheme.equals("data") || scheme.equals("javascript"))
                    return false;
                // The site's domain and its subdomains, over http(s), stay in this WebView. All other
                // URLs go to an external app and are always consumed, even when no app can open
                // them.
                if ((scheme.equals("https") || scheme.equals("http"))
                        && (host.equals("pad-notes.example") || host.endsWith(".pad-notes.example")))
                    return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }

            // 分享收到的文件：存在本地 cache 目录，URL = <站点>/pad/__appshare/<id>，
            // 这里拦下直接吐回字节，页面 fetch 拿到的就是普通 Blob。
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String path = u.getPath();
                // The host check limits interception to HOME_URL's host; the same path on any
                // other host is left to the network.
                if (path != null && path.startsWith(SHARE_PATH)
                        && "g.pad-notes.example".equals(u.getHost())) {
                    // The id is whatever follows the prefix, e.g. a request for SHARE_PATH +
                    // "123_0" gives "123_0", the form takeSharedIntent writes.
                    String id = path.substring(SHARE_PATH.length());
                    Map<String, String> hdrs = new HashMap<>();
                    hdrs.put("Cache-Control", "no-store");
                    try {
                        // Lower-case letters, digits and underscores only: with no '/' or '.', the
                        // resolved file is a direct child of shareDir and never a .json sidecar,
                        // and an empty id fails too.
                        if (!id.matches("[0-9a-z_]+")) throw new Exception("bad id");
                        File f = new File(shareDir(), id);
                        JSONObject meta = readMeta(id);
                        // Both the data file and its sidecar must exist; either one missing ends
                        // in the 404 branch.
                        if (!f.exists() || meta == null) throw new Exception("gone");
                        hdrs.put("Content-Length", String.valueOf(f.length()));
                        // MIME type comes from the sidecar with an octet-stream default; encoding
                        // is null because the body is raw bytes.
                        return new WebResourceResponse(
                            meta.optString("type", "application/octet-stream"), null, 200, "OK",
                            hdrs, new FileInputStream(f));
                    } catch (Exception e) {
                        // Every failure, a bad id included, answers 404 with an empty body instead
                        // of falling through to the network.
                        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                            hdrs, new ByteArrayInputStream(new byte[0]));
                    }
                }
                return null;  // null = 放行走网络
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes in-memory cookies to persistent storage after each load.
                CookieManager.getInstance().flush();
                // The load that failed still finishes: its error screen stays up.
                if (mainFrameFailed) mainFrameFailed = false; else errorView.setVisibility(View.GONE);
                // pageReady is not cleared anywhere once set, so after the first finished load
                // notifyPage decides only by the current URL.
                pageReady = true;
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures show the error screen; failed images, scripts and other
                // subresources are ignored.
                if (r.isForMainFrame()) { mainFrameFailed = true; errorView.setVisibility(View.VISIBLE); }
            }

            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Returning true tells WebView the app handled the renderer loss, so the app
                // process is not killed; the old WebView can no longer be used, so a new one is
                // built and the home page reloaded.
                runOnUiThread(() -> { buildWebView(); webView.loadUrl(HOME_URL); });
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                // A chooser that is still open is answered with null first, so each WebView
                // callback gets exactly one answer.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                openChooser(params);
                // True means the result will arrive later through fileCallback, from
                // onActivityResult or openChooser's failure path.
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // 切到 UI 线程处理
                runOnUiThread(() -> {
                    final List<String> grantable = new ArrayList<>();
                    final List<String> needAndroid = new ArrayList<>();
                    // Only video capture can be granted. Example: resources [VIDEO_CAPTURE,
                    // AUDIO_CAPTURE] give grantable [VIDEO_CAPTURE], and audio is left out of the
                    // grant.
                    for (String res : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                            grantable.add(res);
                            if (!has(Manifest.permission.CAMERA))
                                needAndroid.add(Manifest.permission.CAMERA);
                        }
                        // 其他资源（音频录制、受保护媒体等）一律不给
                    }
                    // A request with nothing grantable, e.g. audio only, is denied at once.
                    if (grantable.isEmpty()) { request.deny(); return; }
                    // CAMERA already held, so the page gets its grant without any dialog.
                    if (needAndroid.isEmpty()) {
                        request.grant(grantable.toArray(new String[0]));
                        return;
                    }
                    // Only one request can wait for the dialog, so an older one is denied before
                    // the new one takes its place; onRequestPermissionsResult finishes the new
                    // one.
                    if (pendingWebPermission != null) pendingWebPermission.deny();
                    pendingWebPermission = request;
                    requestPermissions(needAndroid.toArray(new String[0]), REQ_MEDIA_FOR_WEB);
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clearing it stops onRequestPermissionsResult from granting or denying a request
                // the page has already canceled.
                if (pendingWebPermission == request) pendingWebPermission = null;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second custom view while one is shown is dismissed at once through its own
                // callback.
                if (fullView != null) { callback.onCustomViewHidden(); return; }
                fullView = view; fullCallback = callback;
                // Added last, so it draws above the WebView and errorView until exitFullscreen
                // removes it.
                root.addView(view,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override public void onHideCustomView() { exitFullscreen(); }
        });

        // WebView 不能直接显示的文件交给系统下载
        webView.setDownloadListener((url, ua, disposition, mime, length) -> {
            // startsWith("http") lets http and https through; blob:, data: and other schemes get
            // no download.
            if (url == null || !url.startsWith("http")) return;
            try {
                String fname = URLUtil.guessFileName(url, disposition, mime);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // DownloadManager makes its own request, so the page's cookies and user agent are
                // copied onto it to keep the same session.
                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                req.addRequestHeader("User-Agent", ua);
                req.setMimeType(mime);
                req.setTitle(fname);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // 保存到 Download/速记板/ 子目录（而非 Downloads 根目录）
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APP_NAME + "/" + fname);
                DownloadManager dl = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Errors from a bad URI or an unusable destination land in the catch and are shown
                // as a toast.
                dl.enqueue(req);
                Toast.makeText(this, "开始下载：" + fname + "（在 下载/" + APP_NAME + " 里）",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean has(String perm) { return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Reads the CAMERA state again instead of grants[], so the result reflects the permission
        // as it is now, and only the pending request is answered.
        if (code == REQ_MEDIA_FOR_WEB && pendingWebPermission != null) {
            List<String> out = new ArrayList<>();
            for (String res : pendingWebPermission.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                    && has(Manifest.permission.CAMERA)) out.add(res);
            }
            if (out.isEmpty()) pendingWebPermission.deny();
            else pendingWebPermission.grant(out.toArray(new String[0]));
            // Cleared after answering so a later result with the same code does nothing.
            pendingWebPermission = null;
        }
    }

    private void exitFullscreen() {
        // Returns early on repeat calls, since the back key and onHideCustomView can both reach
        // here.
        if (fullView == null) return;
        root.removeView(fullView);
        fullView = null;
        // WebView is told the view is gone only after it has been removed from root.
        if (fullCallback != null) fullCallback.onCustomViewHidden();
        fullCallback = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ===== 文件选择 =====
    private void openChooser(WebChromeClient.FileChooserParams params) {
        // Reset first so a result from this chooser never picks up a URI left from an earlier one.
        cameraOutputUri = null;
        ArrayList<String> mimes = acceptMimes(params);
        Intent intent = buildGetContentForParams(params, mimes);

        Intent cam = null;
        // The camera is offered only when images are accepted, or no types were given, and CAMERA
        // is already granted; no permission is requested here.
        if (accepts(mimes, "image/") && has(Manifest.permission.CAMERA)) {
            cameraOutputUri = FileProvider.getUriForFile(this, "top.telvetia.pad.fileprovider",
                    new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg"));
            cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        }
        // With the capture attribute the camera opens directly; otherwise it is an extra entry
        // beside the GET_CONTENT chooser.
        if (cam != null && params != null && params.isCaptureEnabled()) intent = cam;
        else {
            Intent chooser = Intent.createChooser(intent,
                    isMediaOnly(mimes) ? "选择照片 / 视频" : "选择文件");
            if (cam != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
            intent = chooser;
        }
        try { startActivityForResult(intent, REQ_FILE_CHOOSER); }
        catch (ActivityNotFoundException e) {
            // No app to handle the intent, so the page is answered with null right away instead of
            // waiting.
            fileCallback.onReceiveValue(null); fileCallback = null;
        }
    }

    // 把 params.getAcceptTypes() 映射成 Intent 能用的 MIME 列表
    private ArrayList<String> acceptMimes(WebChromeClient.FileChooserParams params) {
        ArrayList<String> mimes = new ArrayList<>();
        if (params != null && params.getAcceptTypes() != null) {
            for (String accept : params.getAcceptTypes()) {
                // accept 可能是逗号分隔的多条，逐条拆开
                for (String m : accept.split(",")) {
                    m = m.trim();
                    if (m.isEmpty()) continue;
                    if (m.startsWith(".")) {
                        // 扩展名 → 猜 MIME
                        String ext = m.substring(1).toLowerCase();
                        String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (guess != null) mimes.add(guess);
                    } else {
                        mimes.add(m);
                    }
                }
            }
        }
        return mimes;
    }

    private Intent buildGetContentForParams(WebChromeClient.FileChooserParams params, ArrayList<String> mimes) {
        Intent g = new Intent(Intent.ACTION_GET_CONTENT);
        g.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimes.size() == 1)                g.setType(mimes.get(0));
        else                                  { g.setType("*/*"); if (mimes.size() > 1) g.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0])); }
        // Multi-select only when the page's input is in MODE_OPEN_MULTIPLE.
        g.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        return g;
    }

    private boolean isMediaOnly(ArrayList<String> mimes) {
        // An empty list gives false, so an unrestricted chooser gets the general file title.
        return !mimes.isEmpty() && mimes.stream().allMatch(t -> t.startsWith("image/") || t.startsWith("video/"));
    }

    // 没限定类型时视为什么都接受
    private boolean accepts(ArrayList<String> mimes, String prefix) {
        if (mimes.isEmpty()) return true;
        return mimes.stream().anyMatch(t -> t.startsWith(prefix));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other request codes and results that arrive after the callback was already
        // answered.
        if (code != REQ_FILE_CHOOSER || fileCallback == null) return;
        Uri[] picks = null;
        if (result == RESULT_OK) {
            // ClipData is read first because multi-select results carry their URIs there.
            if (data != null && data.getClipData() != null) {
                ClipData cd = data.getClipData();
                int n = cd.getItemCount();
                picks = new Uri[n];
                for (int i = 0; i < n; i++) picks[i] = cd.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                picks = new Uri[]{data.getData()};
            } else if (cameraOutputUri != null) {
                picks = new Uri[]{cameraOutputUri};
            }
        }
        // Null, on cancel or when nothing was found, tells the page that no file was chosen.
        fileCallback.onReceiveValue(picks);
        fileCallback = null;
        cameraOutputUri = null;
    }

    // ===== 接 Android 分享（ACTION_SEND / SEND_MULTIPLE）=====
    // 文件：拷进 cacheDir/share/，通知页面 onAppShare()；页面 fetch /pad/__appshare/<id> 取回，
    //      用完通知壳回收。
    // 纯文本（EXTRA_TEXT）：塞进 sharedText 待查询。
    // 没被取走的由 cleanOldShares() 启动时清理超 48h 的。

    private File shareDir() {
        File d = new File(getCacheDir(), "share");
        // Created on demand on every call, so callers can use the directory without checking it
        // first.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private JSONObject readMeta(String id) {
        // Each shared file <id> has its metadata in the sibling <id>.json.
        File m = new File(shareDir(), id + ".json");
        if (!m.exists()) return null;
        try (FileInputStream in = new FileInputStream(m)) {
            // Reads until the buffer is full or read reports no more bytes; the file length sets
            // the buffer size.
            byte[] b = new byte[(int) m.length()]; int n = 0, r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            return new JSONObject(new String(b, "UTF-8"));
        } catch (Exception e) { return null; }
    }

    private void cleanOldShares() {
        File[] all = shareDir().listFiles();
        if (all == null) return;
        // 48 × 3,600,000 ms = 172,800,000 ms; data files and sidecars are judged separately by
        // their own modification times.
        long cutoff = System.currentTimeMillis() - 48L * 3600_000L;
        for (File f : all) if (f.lastModified() < cutoff) f.delete();
    }

    // URI → 展示名（query OpenableColumns.DISPLAY_NAME，失败 path 末段兜底）
    private String displayName(Uri u) {
        try (Cursor c = getContentResolver().query(u,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // An empty or null display name falls through to the path fallback below.
            if (c != null && c.moveToFirst()) { String s = c.getString(0); if (s != null && !s.isEmpty()) return s; }
        } catch (Exception ignored) {}
        String s = u.getLastPathSegment();
        // Example: last segment "primary:Docs/a.txt" gives "a.txt"; a URI with no path segment
        // gives "file".
        return s != null ? s.substring(s.lastIndexOf('/') + 1) : "file";
    }

    private void takeSharedIntent(Intent it) {
        if (it == null) return;
        String action = it.getAction();
        // Intents other than ACTION_SEND and ACTION_SEND_MULTIPLE, including one already rewritten
        // to ACTION_MAIN, are ignored.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = it.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else {
            ArrayList<Uri> arr = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (arr != null) uris.addAll(arr);
        }
        CharSequence txt = it.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subj = it.getStringExtra(Intent.EXTRA_SUBJECT);
        String declaredType = it.getType();
        it.setAction(Intent.ACTION_MAIN);   // 防止同一个 Intent 被重复处理

        if (uris.isEmpty()) {
            if (txt == null || txt.toString().trim().isEmpty()) {
                Toast.makeText(this, "没收到可用的内容", Toast.LENGTH_SHORT).show();
                return;
            }
            String s = txt.toString().trim();
            // The subject is prepended unless the text already contains it, e.g. subject "Title"
            // and text "body" become "Title\nbody".
            if (subj != null && !subj.trim().isEmpty() && !s.contains(subj.trim()))
                s = subj.trim() + "\n" + s;
            // Kept until the page calls sharedTextDone; a new text share replaces it.
            sharedText = s;
            notifyPage();
            return;
        }

        Toast.makeText(this, "正在接收 " + uris.size() + " 个文件…", Toast.LENGTH_SHORT).show();
        // Copying runs on a background thread because reading content URIs can be slow; only the
        // final toast and notifyPage go back to the UI thread.
        new Thread(() -> {
            // Every file in the batch shares this start time, giving ids like "1700000000000_0"
            // that pass the id regex.
            long batch = System.currentTimeMillis();
            ArrayList<JSONObject> metas = new ArrayList<>();
            int idx = 0;
            for (Uri u : uris) {
                // idx grows only on success, so a failed file reuses its id for the next one, and
                // the loop stops after MAX_SHARE stored files.
                if (idx >= MAX_SHARE) break;
                String id = batch + "_" + idx;
                File out = new File(shareDir(), id);
                // When openInputStream returns null, os stays null (try-with-resources skips null
                // resources) and the URI is skipped before any file is created.
                try (InputStream in = getContentResolver().openInputStream(u);
                     FileOutputStream os = in == null ? null : new FileOutputStream(out)) {
                    if (in == null) continue;
                    byte[] b = new byte[256 * 1024]; int n;
                    while ((n = in.read(b)) > 0) os.write(b, 0, n);
                } catch (Exception e) { out.delete(); continue; }
                try {
                    String name = displayName(u);
                    String type = getContentResolver().getType(u);
                    // Fallback order: extension of the display name, then the intent's declared
                    // type if it has no wildcard, then application/octet-stream; e.g. "photo.jpg"
                    // gives image/jpeg.
                    if (type == null || type.equals("*/*")) {
                        String extType = name.lastIndexOf('.') > 0
                                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase())
                                : null;
                        type = (extType != null) ? extType
                            : (declaredType != null && !declaredType.contains("*")) ? declaredType
                            : "application/octet-stream";
                    }
                    // Names without a dot get an extension from the type, e.g. "IMG" with
                    // image/png becomes "IMG.png".
                    if (name.indexOf('.') < 0) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                        if (ext != null) name = name + "." + ext;
                    }
                    JSONObject m = new JSONObject();
                    m.put("id", id); m.put("name", name); m.put("type", type);
                    m.put("size", out.length()); m.put("mtime", batch);
                    metas.add(m);
                } catch (Exception e) { out.delete(); continue; }
                idx++;
            }
            // Sidecars are written only after every copy has finished; sharedList and the
            // intercept skip data files without one, so a half-copied file is never listed.
            for (JSONObject m : metas) {
                try (FileOutputStream os = new FileOutputStream(new File(shareDir(), m.optString("id") + ".json")))
                    { os.write(m.toString().getBytes("UTF-8")); } catch (Exception ignored) {}
            }
            final int okCount = idx;
            runOnUiThread(() -> {
                // Zero stored files means every URI failed to open, copy or describe, so the page
                // is not notified.
                if (okCount == 0) {
                    Toast.makeText(this, "文件读取失败（来源 App 没给读取权限）", Toast.LENGTH_LONG).show();
                    return;
                }
                notifyPage();
            });
        }).start();
    }

    private void notifyPage() {
        if (webView == null) return;
        String u = webView.getUrl();
        // Example: HOME_URL, HOME_URL + "?a=1", HOME_URL + "#x" and HOME_URL + "index.html" count
        // as home; HOME_URL + "other" does not.
        boolean onHome = u != null && (
            u.equals(HOME_URL)
            || u.startsWith(HOME_URL + "?")
            || u.startsWith(HOME_URL + "#")
            || u.equals(HOME_URL + "index.html")
        );
        if (pageReady && onHome) {
            // Guarded so a page without onAppShare raises no script error; any other page or an
            // unready load gets HOME_URL loaded instead.
            webView.evaluateJavascript("window.onAppShare&&window.onAppShare()", null);
        } else {
            webView.loadUrl(HOME_URL);
        }
    }

    // 旧系统（API ≤ 28）申请写外部存储权限
    void requestNeededPermissions() {
        List<String> need = new ArrayList<>();
        // Only on API 28 and lower; newer systems skip the request entirely.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && !has(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERMISSIONS);
    }

    private LinearLayout buildErrorView() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(BG);
        col.setVisibility(View.GONE);
        TextView t = new TextView(this);
        t.setText("网络不通，页面加载失败");
        t.setGravity(Gravity.CENTER);
        t.setTextSize(16);
        t.setTextColor(FG);
        col.addView(t);
        Button r = new Button(this);
        r.setText("重新加载");
        // Hides the screen before reloading; if the reload fails, onReceivedError shows it again.
        r.setOnClickListener(v -> { col.setVisibility(View.GONE); webView.reload(); });
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is in raw pixels, not dp.
        lp.topMargin = 32;
        col.addView(r, lp);
        return col;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back first leaves fullscreen, then steps back through WebView history, and otherwise
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullView != null) { exitFullscreen(); return true; }
            if (webView.canGoBack()) { webView.goBack(); return true; }
            finish(); return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Flushes cookies whenever the activity leaves the foreground, so a later kill keeps the
     * session.
     */
    @Override protected void onPause()   { CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onDestroy() { if (webView != null) webView.destroy(); super.onDestroy(); }

    /** JS 可见：window.JdzApp.* —— 只暴露壳专属能力。 */
    class Bridge {
        /**
         * versionCode matches the value clearCacheIfUpgraded stores.
         */
        @JavascriptInterface public String version()       { return "1.0"; }
        @JavascriptInterface public int    versionCode()   { return 1; }

        @JavascriptInterface public void copy(String text) {
            // Posted to the UI thread because Bridge calls come in on a WebView thread.
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText(APP_NAME, text));
            });
        }

        // 读剪贴板第一条的文本，读不到返回空串
        @JavascriptInterface public String clipText() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData cd = cm.getPrimaryClip();
                if (cd == null || cd.getItemCount() == 0) return "";
                // coerceToText also turns URI or intent items into text, so non-text clips can
                // still return something.
                CharSequence x = cd.getItemAt(0).coerceToText(MainActivity.this);
                return x == null ? "" : x.toString();
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public void shareText(String text) {
            runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                // Failure to start the chooser is swallowed; the page gets no result either way.
                try { startActivity(Intent.createChooser(send, "发给朋友")); }
                catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void openExternal(String url) {
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) {}
            });
        }

        /** 页面查询待取的分享内容（文件元数据 + 文本） */
        @JavascriptInterface public String sharedList() {
            JSONObject o = new JSONObject();
            JSONArray arr = new JSONArray();
            try {
                File[] all = shareDir().listFiles();
                if (all != null) {
                    // Sorting is by path, so ids order by batch time and then as strings, e.g.
                    // "123_10" comes before "123_2".
                    Arrays.sort(all);
                    for (File f : all) {
                        // Sidecars drive the listing; a sidecar whose data file is gone is left
                        // out.
                        if (!f.getName().endsWith(".json")) continue;
                        String id = f.getName().substring(0, f.getName().length() - 5);
                        JSONObject m = readMeta(id);
                        if (m != null && new File(shareDir(), id).exists()) arr.put(m);
                    }
                }
                o.put("files", arr);
                // "text" appears only while shared text is waiting to be taken.
                if (sharedText != null) o.put("text", sharedText);
            } catch (Exception ignored) {}
            return o.toString();
        }

        /** 页面把处理掉的文件通知壳删除 */
        @JavascriptInterface public void sharedDone(String ids) {
            try {
                // Expects a JSON array string such as ["123_0","123_1"]; invalid JSON ends in the
                // catch, and ids failing the regex are skipped.
                JSONArray arr = new JSONArray(ids);
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i);
                    if (!id.matches("[0-9a-z_]+")) continue;
                    new File(shareDir(), id).delete();
                    new File(shareDir(), id + ".json").delete();
                }
            } catch (Exception ignored) {}
        }

        /** 通知壳"文本消费完了，别再重放" */
        @JavascriptInterface public void sharedTextDone() { sharedText = null; }

        @JavascriptInterface public boolean isApp()       { return true; }
    }
}
