// Stand-in for Tencent IM's cloud connection: talks to the app's server stand-in over HTTP (base URL from -Dlanneto.server) and polls for new messages.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls run one at a time on the "im-io" thread; the poll runs on "im-poll" about once a second
 * while a user is logged in and a message listener is registered; every callback is posted to the
 * main looper.
 */
final class IMService {
    /** No service (lanneto.server unset), network failure or an unreadable reply. */
    static final int ERR_IO = -1;
    /** The call needs a logged-in user. */
    static final int ERR_NOT_LOGGED_IN = -2;
    /** Arguments the stand-in cannot serve (e.g. a group id). */
    static final int ERR_INVALID_PARAMETERS = -3;
    // Refusals by the service carry the service's own code (e.g. 400).

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final IMService INSTANCE = new IMService();

    static IMService get() {
        return INSTANCE;
    }

    final List<V2TIMSimpleMsgListener> simpleListeners = new CopyOnWriteArrayList<>();
    final List<V2TIMAdvancedMsgListener> advancedListeners = new CopyOnWriteArrayList<>();

    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "im-io"));
    private ScheduledExecutorService poller;
    private volatile String user;
    /** Highest message seq already handed to the listeners (or seen at login). */
    private volatile long lastSeq;
    /** Bumped by every login and logout, so poll results of an older session are dropped. */
    private volatile int session;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    String loggedInUser() {
        return user;
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    interface Call {
        void run() throws Exception;
    }

    /** Runs call on the io thread; a failure goes to onError on the main thread. */
    void submit(Call call, ErrorSink onError) {
        io.execute(() -> {
            try {
                call.run();
            } catch (ServiceException e) {
                main(() -> onError.onError(e.code, e.getMessage()));
            } catch (Exception e) {
                String msg = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
                main(() -> onError.onError(ERR_IO, msg));
            }
        });
    }

    interface ErrorSink {
        void onError(int code, String desc);
    }

    static final class ServiceException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ServiceException(int code, String msg) {
            super(msg == null ? "" : msg);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ calls (io thread)

    /** Checks that the service answers. */
    void ping() throws Exception {
        get("im/poll", "user", "", "afterSeq", "0");
    }

    void login(String userID, String userSig) throws Exception {
        post("im/login", new JSONObject().put("user", userID).put("sig", userSig));
        // Messages already waiting belong to the history; only later ones are delivered as new.
        long max = 0;
        JSONArray waiting = get("im/poll", "user", userID, "afterSeq", "0").optJSONArray("data");
        for (int i = 0; waiting != null && i < waiting.length(); i++) {
            max = Math.max(max, waiting.getJSONObject(i).optLong("seq"));
        }
        synchronized (this) {
            session++;
            user = userID;
            lastSeq = max;
            if (poller == null) {
                poller = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "im-poll"));
                poller.scheduleWithFixedDelay(this::pollOnce, 1, 1, TimeUnit.SECONDS);
            }
        }
    }

    synchronized void logout() {
        session++;
        user = null;
    }

    String requireUser() throws ServiceException {
        String u = user;
        if (u == null) throw new ServiceException(ERR_NOT_LOGGED_IN, "not logged in");
        return u;
    }

    /** Sends a text or image message from the logged-in user; an image's local file is uploaded first. */
    void send(V2TIMMessage message, String to) throws Exception {
        String from = requireUser();
        JSONObject body = new JSONObject().put("from", from).put("to", to);
        String url = null;
        if (message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) {
            url = upload(new File(message.imageElem.path));
            body.put("type", "image").put("url", url);
        } else {
            body.put("type", "text").put("text", message.textElem.getText());
        }
        JSONObject data = post("im/send", body).getJSONObject("data");
        message.msgID = data.optString("msgID");
        message.seq = data.optLong("seq");
        message.timestamp = data.optLong("timestamp");
        message.sender = from;
        message.receiver = to;
        if (url != null) {
            message.imageElem.imageList.clear();
            message.imageElem.imageList.add(new V2TIMImageElem.V2TIMImage(V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN, message.msgID, url));
        }
    }

    /** Posts the file to the app server's api/uploadimg (field "file", the saved token) and returns data.file. */
    private String upload(File file) throws Exception {
        if (!file.isFile()) throw new ServiceException(ERR_INVALID_PARAMETERS, "no such file: " + file);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody part = RequestBody.create(MediaType.parse(type == null ? "image/jpeg" : type), file);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), part).build();
        Request request = new Request.Builder().url(url("api/uploadimg").build())
                .header("Authorization", "Bearer " + SPUtils.getInstance().getString("token"))
                .header("Accept", "application/json")
                .post(body).build();
        String fileUrl = execute(request).getJSONObject("data").optString("file");
        if (fileUrl.isEmpty()) throw new ServiceException(ERR_IO, "upload gave no file url");
        return fileUrl;
    }

    /** The conversation with peer, newest first, only messages before beforeSeq when it is above 0. */
    List<V2TIMMessage> history(String peer, int count, long beforeSeq) throws Exception {
        String me = requireUser();
        JSONArray arr = get("im/history", "user", me, "peer", peer, "count", String.valueOf(count),
                "beforeSeq", String.valueOf(beforeSeq)).optJSONArray("data");
        List<V2TIMMessage> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(V2TIMMessage.fromJson(arr.getJSONObject(i)));
        return out;
    }

    void markRead(String peer) throws Exception {
        post("im/read", new JSONObject().put("user", requireUser()).put("peer", peer));
    }

    void download(String url, String path, V2TIMDownloadCallback callback) {
        submit(() -> {
            if (url == null || url.isEmpty()) throw new ServiceException(ERR_INVALID_PARAMETERS, "image has no url");
            File out = new File(path);
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!r.isSuccessful() || r.body() == null) throw new ServiceException(ERR_IO, "HTTP " + r.code() + " for " + url);
                try (InputStream in = r.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
            } catch (IOException | ServiceException e) {
                out.delete();
                throw e;
            }
            main(callback::onSuccess);
        }, callback::onError);
    }

    // ------------------------------------------------------------------ polling (im-poll thread)

    private void pollOnce() {
        String me = user;
        int s = session;
        if (me == null || (simpleListeners.isEmpty() && advancedListeners.isEmpty())) return;
        List<V2TIMMessage> fresh = new ArrayList<>();
        try {
            JSONArray arr = get("im/poll", "user", me, "afterSeq", String.valueOf(lastSeq)).optJSONArray("data");
            for (int i = 0; arr != null && i < arr.length(); i++) fresh.add(V2TIMMessage.fromJson(arr.getJSONObject(i)));
        } catch (Exception e) {
            return; // tried again on the next tick
        }
        synchronized (this) {
            if (s != session) return;
            for (V2TIMMessage m : fresh) lastSeq = Math.max(lastSeq, m.seq);
        }
        if (fresh.isEmpty()) return;
        main(() -> {
            if (s != session) return;
            for (V2TIMMessage m : fresh) deliver(m);
        });
    }

    private void deliver(V2TIMMessage m) {
        for (V2TIMAdvancedMsgListener l : advancedListeners) l.onRecvNewMessage(m);
        if (m.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
            V2TIMUserInfo sender = new V2TIMUserInfo(m.sender);
            for (V2TIMSimpleMsgListener l : simpleListeners) l.onRecvC2CTextMessage(m.msgID, sender, m.textElem.getText());
        }
    }

    // ------------------------------------------------------------------ HTTP

    private HttpUrl.Builder url(String path) throws ServiceException {
        String base = System.getProperty("lanneto.server");
        if (base == null || base.trim().isEmpty()) throw new ServiceException(ERR_IO, "no IM service (lanneto.server is not set)");
        HttpUrl root = HttpUrl.parse(base.trim());
        if (root == null) throw new ServiceException(ERR_IO, "bad lanneto.server: " + base);
        return root.newBuilder().addPathSegments(path);
    }

    private JSONObject get(String path, String... query) throws Exception {
        HttpUrl.Builder b = url(path);
        for (int i = 0; i + 1 < query.length; i += 2) b.addQueryParameter(query[i], query[i + 1]);
        return execute(new Request.Builder().url(b.build()).get().build());
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        return execute(new Request.Builder().url(url(path).build()).post(RequestBody.create(JSON, body.toString())).build());
    }

    /** The reply's JSON when its "code" is 200; otherwise a ServiceException with the reply's code and msg. */
    private JSONObject execute(Request request) throws IOException, JSONException, ServiceException {
        try (Response r = http.newCall(request).execute()) {
            String text = r.body() == null ? "" : r.body().string();
            if (!r.isSuccessful()) throw new ServiceException(ERR_IO, "HTTP " + r.code() + " from " + request.url());
            JSONObject o = new JSONObject(text);
            int code = o.optInt("code", ERR_IO);
            if (code != 200) throw new ServiceException(code, o.optString("msg"));
            return o;
        }
    }
}
