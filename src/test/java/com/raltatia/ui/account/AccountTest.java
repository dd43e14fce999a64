/*
 * Covers log in, registration, the account screen and the heartbeat's outcomes through the app's
 * real activities against the backend. Every test gets a home screen created first, so the
 * playback timer and its heartbeat use that screen's context; heartbeat() then starts it and
 * returns the activity it opens. A test that starts logged in writes the session straight to the
 * shared preferences. firstMenuItem builds a fresh home screen to read whether the menu begins
 * with the guest entry or the member entry. Every home screen built is destroyed after the test so
 * its timers stop.
 */
package com.raltatia.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.upgrade.ChoosePackageActivity;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Log in, register, my account, the heartbeat's refusals and the player's guest buttons. */
public class AccountTest extends AppTestCase {

    /** A TV has no touch screen. */
    @Before
    public void leaveTouchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Logs in without the login screen: the backend opens a session for the name, and its token
     * goes into the preferences the app keeps; commit writes at once, so the next screen reads the
     * session.
     */
    private void logIn(String username) {
        app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("token", backend.openSession(username)).commit();
    }

    /**
     * The stored name, or null for a guest.
     */
    private String username() {
        return app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).getString("username", null);
    }

    /**
     * Hidden views read as empty, so a message that exists but is not shown fails the assertions.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Sets the field directly rather than sending keys.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a new home screen and waits for its menu to fill, since the items arrive after setup;
     * the first title differs for a guest and for a member.
     */
    private String firstMenuItem() {
        WelcomeActivity home = home().setup().get();
        waitFor("the menu", () -> home.findViewById(R.id.main_menu) != null && ((RecyclerView) home.findViewById(R.id.main_menu)).getChildCount() > 0);
        return ((TextView) ((RecyclerView) home.findViewById(R.id.main_menu)).getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    private Intent started(String what) {
        // getNextStartedActivity removes the intent it returns, so the first one found is kept in
        // the array rather than fetched again.
        Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Every home screen built here, including those from firstMenuItem, so that closeHomes reaches
     * them all.
     */
    private final List<ActivityController<WelcomeActivity>> mHomes = new ArrayList<>();
    /**
     * The home screen created before the test; heartbeat() uses it once and builds new ones after
     * that.
     */
    private ActivityController<WelcomeActivity> mHome;
    private PlaybackTimer mTimer;

    private ActivityController<WelcomeActivity> home() {
        ActivityController<WelcomeActivity> home = Robolectric.buildActivity(WelcomeActivity.class);
        mHomes.add(home);
        return home;
    }

    /** Stops the home screens' timers, whose threads would reach into the next test. */
    @After
    public void closeHomes() {
        for (ActivityController<WelcomeActivity> home : mHomes) {
            // Screens the test already destroyed are skipped.
            if (!home.get().isDestroyed()) {
                home.pause().stop().destroy();
            }
        }
    }

    /** The heartbeat starts its screens from the context it got first, the home screen's. */
    @Before
    public void createHome() {
        mHome = home().create();
        // Tests use the timer to run playback time and to read this device's id.
        mTimer = PlaybackTimer.getInstance(mHome.get());
    }

    /** The home screen's heartbeat and the screen it opens. */
    private Intent heartbeat() {
        // The first call finishes the prepared home screen; later calls build a new one, since
        // mHome is cleared here.
        ActivityController<WelcomeActivity> home = mHome != null ? mHome : home().create();
        mHome = null;
        // Runs the remaining lifecycle up to visible, then waits for whatever screen the heartbeat
        // starts.
        home.start().postCreate(null).resume().visible();
        return started("the heartbeat's answer");
    }

    @Test
    public void logInKeepsTheSessionForTheMenuAndTheErrorReports() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wonderland");
        login.findViewById(R.id.login).performClick();
        // A successful login finishes the screen, so waiting for that is waiting for the server's
        // answer.
        waitFor("the login", login::isFinishing);

        assertTrue(Api.getInstance(app).isLoggedIn());
        // The players put this name into their playback-error reports.
        assertEquals("alice", username());
        // A logged-in menu starts with My account.
        assertEquals("My account", firstMenuItem());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the missing username is reported first.
        login.findViewById(R.id.login).performClick();
        // Refused at once, without a request.
        assertEquals(app.getString(R.string.login_empty_username), text(login, R.id.message));
        type(login, R.id.username, "alice");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.login_empty_password), text(login, R.id.message));

        type(login, R.id.password, "rabbit");
        login.findViewById(R.id.login).performClick();
        waitFor("the refusal", () -> text(login, R.id.message).equals("The username or the password is wrong."));
        // A wrong password keeps the screen open and leaves the app as a guest.
        assertFalse(login.isFinishing());
        assertFalse(Api.getInstance(app).isLoggedIn());
        assertEquals("Login", firstMenuItem());
    }

    @Test
    public void registerCreatesTheUserWhoIsThenLoggedIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username, "bob");
        type(register, R.id.email, "robert@example.com");
        type(register, R.id.password, "secret");
        register.findViewById(R.id.register).performClick();
        // The first attempt uses a name the backend already has; for the second try only the name
        // changes, and the other fields are kept.
        waitFor("the refusal of a taken name", () -> text(register, R.id.message).equals("The username bob is taken."));
        assertFalse(Api.getInstance(app).isLoggedIn());

        type(register, R.id.username, "gina");
        register.findViewById(R.id.register).performClick();
        waitFor("the registration", register::isFinishing);
        // The backend stored the typed email under the new user.
        assertEquals("robert@example.com", backend.findUser("gina").getString("email"));
        assertEquals("gina", username());
        assertEquals("My account", firstMenuItem());
    }

    @Test
    public void myAccountShowsTheUserAndLogOutReturnsToTheGuestMenu() {
        logIn("bob");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waits for the account details to load before reading the other fields.
        waitFor("the account", () -> text(account, R.id.account_username).equals("bob"));
        assertEquals("bob@example.com", text(account, R.id.account_email));
        assertEquals("Basic", text(account, R.id.account_packages));
        assertEquals("0 of 2", text(account, R.id.account_devices));

        // OK clicks whichever view has focus when the screen opens; the test expects this to log
        // out and start the home screen.
        press(account, KeyEvent.KEYCODE_ENTER);
        assertEquals(WelcomeActivity.class.getName(), started("the home screen").getComponent().getClassName());
        assertFalse(Api.getInstance(app).isLoggedIn());
        assertEquals("Login", firstMenuItem());
    }

    @Test
    public void aLockedAccountOpensTheAccountLockedScreen() {
        logIn("erin");
        // A locked user's heartbeat opens the notice screen, whose type and texts are then checked
        // by building that screen from the same intent.
        Intent intent = heartbeat();
        assertEquals(258, intent.getIntExtra("TYPE", 0));
        DeviceNotifiedActivity screen = Robolectric.buildActivity(DeviceNotifiedActivity.class, intent).setup().get();
        assertEquals("Account Locked", text(screen, R.id.title));
        assertEquals("Your account has been locked: the last payment failed", text(screen, R.id.message));
    }

    @Test
    public void oneDeviceTooManyIsReplacedAndThisOneLetIn() throws Exception {
        logIn("dave");
        Intent intent = heartbeat();
        // A user past the device limit is sent to the replace screen.
        assertEquals(ReplaceDeviceActivity.class.getName(), intent.getComponent().getClassName());

        ReplaceDeviceActivity replace = Robolectric.buildActivity(ReplaceDeviceActivity.class, intent).setup().get();
        waitFor("the devices", () -> replace.findViewById(R.id.devices_scroll).isShown());
        assertEquals("Bedroom TV", ((TextView) replace.findViewById(R.id.device_name)).getText().toString());
        // OK on the focused device replaces it with this one and starts the home screen.
        press(replace, KeyEvent.KEYCODE_ENTER);
        assertEquals(WelcomeActivity.class.getName(), started("the home screen").getComponent().getClassName());

        JSONArray devices = backend.findUser("dave").getJSONArray("devices");
        assertEquals(1, devices.length());
        // The backend's only device is now this one, matched by the id the timer's notifier
        // reports.
        assertEquals(mTimer.getDeviceNotifier().getDeviceId(), devices.getJSONObject(0).getString("id"));
        // The next heartbeat lets this device in: the home screen stays.
        firstMenuItem();
        // Gives the new home screen's heartbeat time to answer; when no screen is started, the
        // device was let in.
        pump(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aGuestPastThePlaybackAllowanceGetsTheUpgradeText() throws Exception {
        // 300 s of playback pass on the system clock while the timer runs, with nobody logged in.
        mTimer.start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        mTimer.stop();

        Intent intent = heartbeat();
        assertEquals(260, intent.getIntExtra("TYPE", 0));
        DeviceNotifiedActivity screen = Robolectric.buildActivity(DeviceNotifiedActivity.class, intent).setup().get();
        // The message shown is the backend's upgrade text exactly.
        assertEquals(backend.data().getJSONObject("accounts").getString("upgrade"), text(screen, R.id.message));
        screen.findViewById(R.id.action).performClick();
        // The action opens the package choice screen.
        assertEquals(ChoosePackageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForcedLogoutLogsOutAndSaysSo() {
        logIn("frank");
        Intent intent = heartbeat();
        assertEquals(261, intent.getIntExtra("TYPE", 0));
        // The heartbeat itself logs out, before the notice screen is even built.
        assertFalse(Api.getInstance(app).isLoggedIn());

        DeviceNotifiedActivity screen = Robolectric.buildActivity(DeviceNotifiedActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.device_notified_forced_logout_title), text(screen, R.id.title));
        screen.findViewById(R.id.action).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDisabledDeviceIsForbiddenAndAReplacedOneDisconnected() throws Exception {
        String deviceId = mTimer.getDeviceNotifier().getDeviceId();
        JSONObject alice = backend.findUser("alice");
        // Puts this device on the user's list, marked disabled, before the heartbeat runs.
        alice.put("devices", new JSONArray().put(new JSONObject().put("id", deviceId).put("name", "Hall TV").put("disabled", true)));
        logIn("alice");
        Intent intent = heartbeat();
        assertEquals(259, intent.getIntExtra("TYPE", 0));
        assertEquals(app.getString(R.string.device_disabled_title), intent.getStringExtra("TITLE"));

        // Then moves it to the replaced devices, with another device in its place, and runs a
        // second heartbeat on a new home screen.
        alice.put("devices", new JSONArray().put(new JSONObject().put("id", "kitchen").put("name", "Kitchen TV")))
                .put("replaced_devices", new JSONArray().put(new JSONObject().put("id", deviceId).put("name", "Hall TV").put("replaced_by", "Kitchen TV")));
        intent = heartbeat();
        assertEquals(262, intent.getIntExtra("TYPE", 0));
        assertEquals("This device was replaced by Kitchen TV on the account.", intent.getStringExtra("MESSAGE"));
    }

    @Test
    public void theGuestLoginButtonLeadsToTheChannelOfThePackage() {
        // Opens the player directly on channel 3 as a guest.
        Intent intent = new Intent(app, ChannelActivity.class)
                .putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER)
                .putExtra(ChannelActivity.EXTRA_CHANNEL_ID, 3);
        ActivityController<ChannelActivity> channels = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        // The player's screen comes once the channels have loaded.
        waitFor("the subscription screen", () -> {
            View loginButton = channels.get().findViewById(R.id.subscription_required_actions_login);
            return loginButton != null && loginButton.isShown();
        });
        // The guest's login button starts the login screen.
        channels.get().findViewById(R.id.subscription_required_actions_login).performClick();

        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The channel screen goes to the background while the user logs in, as it would on a
        // device.
        channels.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wonderland");
        login.findViewById(R.id.login).performClick();
        waitFor("the login", login::isFinishing);

        // Coming back after the login must reload the channel as a subscriber.
        channels.restart().start().resume();
        // Only a subscriber's channel gets its stream URL; the guest had the preview.
        waitFor("the channel's stream", () -> ChannelProvider.getInstance().getCurrent().getUrl() != null
                && channels.get().getSimpleExoPlayer().getCurrentMediaItem() != null);
        // The subscription notice is gone once the stream plays.
        assertFalse(channels.get().findViewById(R.id.subscription_required).isShown());
        // Destroyed here so that the player does not outlive the test.
        channels.pause().stop().destroy();
    }
}
