package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.dmp.viewer.extensions.ViewerExtension;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Does the host's part in tests: its activity and stage, a page in a WebView whose client records
 * every URL, the extension's contexts, and the viewer's end of the socket bridge.
 */
public class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout stage = new FrameLayout(activity);
    /** URLs the page's own client was given, decoded. */
    public final List<String> urls = new ArrayList<String>();
    /** Status events the host received, as "code level". */
    public final List<String> events = new ArrayList<String>();
    public WebView webView;
    public DataInputStream in;
    public DataOutputStream out;
    private Socket socket;

    public Host() throws Exception {
        activity.setContentView(stage);
        // One market per process: forget the one an earlier test started.
        controllerField().set(null, null);
    }

    public FREContext context(String type) {
        FREContext context = new ViewerExtension().createContext(type);
        context.setHost(activity, (code, level) -> events.add(code + " " + level));
        return context;
    }

    public static FREObject call(FREContext context, String function, FREObject... args) {
        return context.getFunctions().get(function).call(context, args);
    }

    /** Hooks the stage through the bootstrapper, then shows a page in an overlay. */
    public FREContext showPage() {
        FREContext bootstrapper = context("Bootstrapper");
        call(bootstrapper, "initWebViewListening");
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                urls.add(Uri.decode(url));
                return false;
            }
        });
        RelativeLayout overlay = new RelativeLayout(activity);
        stage.addView(overlay);
        overlay.addView(webView);
        return bootstrapper;
    }

    /** Calls a javaWebView method as the page's script does. */
    public Object page(String name, Object... args) throws Exception {
        Object js = shadowOf(webView).getJavascriptInterface("javaWebView");
        for (Method method : js.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(js, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the host's event loop would, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    /**
     * Starts the market's server as the page does, connects to the port of its serverSetup URL
     * and writes the token.
     */
    public void connect(String marketId, int tokenDelta) throws Exception {
        if (webView == null) {
            showPage();
        }
        page("startServerInstance", marketId);
        await(() -> !urls.isEmpty() && urls.get(urls.size() - 1).contains("serverSetup"));
        JSONObject setup = new JSONObject(urls.get(urls.size() - 1).substring("java://".length()))
                .getJSONObject("event");
        assertTrue(setup.getBoolean("success"));
        socket = new Socket(InetAddress.getLocalHost(), setup.getInt("port"));
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(setup.getInt("token") + tokenDelta);
        out.flush();
        if (tokenDelta == 0) {
            await(() -> controller().isBridgeInitialized());
        }
    }

    /** Writes one request: its code, then its string fields. */
    public void request(int code, String... fields) throws IOException {
        out.writeInt(code);
        for (String field : fields) {
            out.writeUTF(field);
        }
        out.flush();
    }

    /** Waits for the next response and reads its code. */
    public int readCode() throws Exception {
        await(() -> {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                return true;
            }
        });
        return in.readInt();
    }

    /** Reads a string written by safeWriteUTF: a part count, then the parts. */
    public String readSafeUTF() throws IOException {
        StringBuilder value = new StringBuilder();
        for (int parts = in.readInt(); parts > 0; parts--) {
            value.append(in.readUTF());
        }
        return value.toString();
    }

    /** True once the bridge has closed the socket. */
    public boolean closedByBridge() throws Exception {
        socket.setSoTimeout(20);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                if (in.read() == -1) {
                    return true;
                }
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        return false;
    }

    public static AdtSocketBridgeClient controller() {
        try {
            return (AdtSocketBridgeClient) controllerField().get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field controllerField() throws ReflectiveOperationException {
        Field field = ActivityWrapper.class.getDeclaredField("sBillingController");
        field.setAccessible(true);
        return field;
    }

    /** Closes the viewer's end; the bridge tears itself down. */
    public void close() throws Exception {
        if (socket != null) {
            socket.close();
            Field bridge = AdtSocketBridgeClient.class.getDeclaredField("mBridge");
            bridge.setAccessible(true);
            AdtSocketBridgeClient controller = controller();
            await(() -> {
                try {
                    return bridge.get(controller) == null;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
