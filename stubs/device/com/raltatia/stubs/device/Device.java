/*
 * Stand-in for the TV and its remote: a Robolectric runner, not a test. It starts the backend
 * stand-in, launches the manifest's launcher activity on a TV-sized screen with native graphics,
 * and plays the steps given on the command line:
 *   key:NAME        a remote key, KeyEvent.KEYCODE_NAME (key:DPAD_RIGHT, key:ENTER, key:BACK, key:5)
 *   longkey:NAME    the same key held down
 *   click:ID        click the shown view R.id.ID
 *   text:ID=VALUE   type into the shown EditText R.id.ID
 *   net:off|on      lose or regain the network
 *   wait:SECONDS    let the app run
 *   shot:NAME       save the screen as out/NAME.png
 *   start:CLASS?KEY=VALUE&...  start the app's activity CLASS (relative to the app's package)
 *                   with the extras another screen sends; digits give an int, else a string
 *   restart         switch the TV off and on: the app's process ends, its stored data stays, and
 *                   the launcher activity starts again
 * After each step it runs the app until it is idle (or a few seconds pass), then prints the
 * foreground activity, the focused view and the texts on screen. Activities and services that the
 * app starts are started as the system would start them.
 * Run it through stubs/run STEP...
 */
package com.raltatia.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.raltatia.stubs.server.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = {TvResources.class, PlayServices.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    private static final String STEPS = "device.steps";
    private static final String VIDEO_DECODER = "tv.video.decoder.avc";

    private static final String API = "com.raltatia.ui.backend.Api";

    /** The app's singletons, which live as long as its process. */
    private static final String[] SINGLETONS = {
            API,
            "com.raltatia.ui.model.ChannelProvider",
            "com.raltatia.ui.notify.PlaybackTimer",
            "com.raltatia.ui.helper.History",
            "com.raltatia.ui.helper.Installation",
            "com.raltatia.ui.guide.ChannelGuideUpdater",
            "com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager",
            "com.bumptech.glide.Glide",
    };

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private Application mApplication;
    private Intent mLauncher;
    private Toast mLastToast;

    public static void main(String[] args) {
        System.setProperty(STEPS, String.join("\n", args));
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // The TV stands where the backend's data places it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        Backend.start(mApplication.getString(id("string", "api_base_url")));
        addDecoders();
        // As "setprop log.tag.AdaptiveMediaSource DEBUG" would on a TV: the players log their
        // states and loads under that tag, into target/run.log.
        ShadowLog.setLoggable("AdaptiveMediaSource", Log.DEBUG);

        mLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApplication.getPackageName());
        List<ResolveInfo> found = mApplication.getPackageManager().queryIntentActivities(mLauncher, 0);
        mLauncher.setClassName(mApplication, found.get(0).activityInfo.name);
        // A TV has no touch screen, so it starts out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        launch(mLauncher);
        settle();
        report("start");

        String steps = System.getProperty(STEPS, "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            if (mStack.isEmpty()) {
                System.out.println("== the app has closed; the remaining steps are not played");
                return;
            }
            play(step);
            settle();
            report(step);
        }
    }

    /**
     * The TV's video decoder, for the H.264 that the streams carry: it takes each access unit and
     * gives back an empty frame, so the player selects, loads and plays the video in real time.
     * Robolectric has no codecs of its own. There is no audio decoder: Robolectric's AudioTrack
     * counts every byte written as played at once, which would run the playback clock ahead.
     */
    public static void addDecoders() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VIDEO_DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder(VIDEO_DECODER, new ShadowMediaCodec.CodecConfig(64 * 1024, 0, (in, out) -> in.position(in.limit())));
    }

    /**
     * What the end of the app's process takes with it: its singletons, the Api's requests in
     * flight and its queue's threads, and the players' threads, whose streams stop loading. Its
     * stored data stays.
     */
    public static void endProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("ExoPlayer:")) {
                ((HandlerThread) thread).quit();
            }
        }
        Field api = Class.forName(API).getDeclaredField("mInstance");
        api.setAccessible(true);
        if (api.get(null) != null) {
            RequestQueue queue = (RequestQueue) api.getType().getMethod("getRequestQueue").invoke(api.get(null));
            // A cancelled request's answer is dropped when it is delivered, even one already
            // posted to the main looper, so none reaches the next start.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // A real process end loses every static and object. Here only the non-final, non-primitive
        // static fields of the classes in SINGLETONS are set to null, so other classes' statics,
        // final or primitive fields and threads not stopped above keep their state.
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private void play(String step) throws Exception {
        int colon = step.indexOf(':');
        String kind = colon < 0 ? step : step.substring(0, colon);
        String arg = step.substring(colon + 1);
        switch (kind) {
            case "key":
            case "longkey":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                long now = SystemClock.uptimeMillis();
                key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                if (kind.equals("longkey")) {
                    pump(Duration.ofMillis(600));
                    // On Android a held key sends repeated ACTION_DOWN events with a rising repeat
                    // count, and the long-press flag comes on the repeat past the long-press
                    // timeout. Here a single repeat, with count 1 and already flagged, follows 600
                    // ms of pumping.
                    key(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
                }
                key(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
                break;
            case "click":
                shown(arg).performClick();
                break;
            case "text":
                int eq = arg.indexOf('=');
                ((EditText) shown(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            case "net":
                setNetwork(arg.equals("on"));
                break;
            case "wait":
                pump(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                break;
            case "shot":
                shot(arg);
                break;
            case "start":
                String[] parts = arg.split("\\?", 2);
                Intent intent = new Intent().setClassName(mApplication, mApplication.getPackageName() + "." + parts[0]);
                for (String pair : parts.length > 1 ? parts[1].split("&") : new String[0]) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue[1].matches("-?\\d+")) {
                        intent.putExtra(keyValue[0], Integer.parseInt(keyValue[1]));
                    } else {
                        intent.putExtra(keyValue[0], keyValue[1]);
                    }
                }
                launch(intent);
                break;
            case "restart":
                mStack.pop().pause().stop().destroy();
                while (!mStack.isEmpty()) {
                    mStack.pop().destroy();
                }
                endProcess();
                launch(mLauncher);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** Delivers a key to the focused window, a showing dialog or else the activity, as input does. */
    private void key(KeyEvent event) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        if (!root.hasWindowFocus()) {
            root.getViewRootImpl().windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.getViewRootImpl().dispatchInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String type, String name) {
        return mApplication.getResources().getIdentifier(name, type, mApplication.getPackageName());
    }

    private Activity top() {
        return mStack.peek().get();
    }

    /** The first shown view with the id, on a dialog if one is showing, else on the screen. */
    private View shown(String name) {
        int id = id("id", name);
        List<View> views = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), views);
        }
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view.getId() == id) {
                return view;
            }
        }
        throw new IllegalStateException("No shown view R.id." + name);
    }

    private static void collect(View view, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        mApplication.sendBroadcast(intent);
    }

    /** Runs the main looper in step with the wall clock, as the app's own threads run in it. */
    private void pump(Duration duration) throws InterruptedException {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            follow();
        }
    }

    /** Runs the app until the main looper has been idle for a while, for five seconds at most. */
    private void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        long idleSince = -1;
        while (System.currentTimeMillis() - start < 5000) {
            pump(Duration.ofMillis(50));
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            if (!idle) {
                idleSince = -1;
            } else if (idleSince < 0) {
                idleSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - idleSince > 400 && System.currentTimeMillis() - start > 800) {
                return;
            }
        }
    }

    /** Starts what the app asked the system to start, and closes what it finished. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(mApplication).getNextStartedActivity()) != null) {
            launch(next);
        }
        while ((next = shadowOf(mApplication).getNextStartedService()) != null) {
            startService(next);
        }
        while (!mStack.isEmpty() && top().isFinishing()) {
            // Android pauses a finishing activity and resumes the one below before it stops and
            // destroys the finisher; here the finisher is paused, stopped and destroyed before the
            // one below is restarted and resumed.
            mStack.pop().pause().stop().destroy();
            if (!mStack.isEmpty()) {
                mStack.peek().restart().resume().visible();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("(no activity for " + intent + ")");
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK is the only intent flag honoured here. Launch modes and flags
        // such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored, so a new
        // instance is always pushed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                mStack.pop().pause().stop().destroy();
            }
        }
        if (!mStack.isEmpty()) {
            // On Android the new activity is created, started and resumed before the old one is
            // stopped; here the old one is paused and stopped first.
            mStack.peek().pause().stop();
        }
        mStack.push(Robolectric.buildActivity(type, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new service instance and runs onCreate, passing flags 0 and
            // start id 1 every time. Android calls only onStartCommand on a running service, with
            // a new start id for each start; nothing here ever stops or destroys the service.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException | NullPointerException e) {
            // Another package's service, which this device does not have.
        }
    }

    private void report(String step) {
        if (mStack.isEmpty()) {
            System.out.println("== " + step + "\nactivity: none");
            return;
        }
        Activity activity = top();
        StringBuilder sb = new StringBuilder("== ").append(step).append('\n');
        sb.append("activity: ").append(activity.getClass().getName()).append('\n');
        View focus = activity.getWindow().getCurrentFocus();
        sb.append("focus: ").append(focus == null ? "none" : focus.getId() == View.NO_ID ? focus.getClass().getSimpleName() : idName(focus));
        StringBuilder focusTexts = new StringBuilder();
        if (focus != null) {
            texts(focus, focusTexts);
        }
        sb.append(focusTexts.length() > 0 ? " (" + focusTexts.toString().trim().replaceAll("\\s*\n\\s*", " / ") + ")" : "").append('\n');
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            mLastToast = toast;
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(sb);
    }

    /** A view's resource id name, or its class for an id made at run time. */
    private String idName(View view) {
        try {
            return mApplication.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return view.getClass().getSimpleName();
        }
    }

    private static void texts(View root, StringBuilder sb) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
            }
        }
    }

    private void shot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("out");
        out.mkdirs();
        try (FileOutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
