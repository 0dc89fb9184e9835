/*
 * Tests login and registration by tapping through the screens from the splash screen to the
 * account screen. The helpers chain taps and return either a screen or the toast that an action
 * gave. login and register first reset ShadowToast and then wait for a toast, so the returned text
 * belongs to that tap. After each test, the static HttpApi.user and SpaceApplication.cache_user
 * are set to null, so a login never carries over to later tests.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;

import com.raldavan.kind52_295.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

/** Login and registration, from the start through the account screen. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /** From the home screen: the magazine's page (进入), then the screen of its bottom toolbar's button. */
    static <T extends Activity> T openFromMagazine(XKTJ_Activity home, int button) {
        // Waits for the carousel list to fill before 进入 is tapped.
        AppHost.waitUntil(() -> !SpaceApplication.tjbklistinfos.isEmpty());
        home.findViewById(R.id.enter_home).performClick();
        QKJS_Activity magazine = AppHost.follow();
        magazine.findViewById(button).performClick();
        return AppHost.follow();
    }

    /** From the home screen: the account screen (我的空间). */
    static Home_Activity openAccount(XKTJ_Activity home) {
        return openFromMagazine(home, R.id.daohang_home);
    }

    /** From the start, the anonymous account screen's 退出登录 opens the login screen. */
    static Login_Activity openLogin() {
        AppHost.open(Splash_Activity.class);
        // A fresh start has no user, so the account screen's 退出登录 entry is the way to the login
        // screen.
        openAccount(AppHost.follow()).findViewById(R.id.setting_exit_login_tag).performClick();
        return AppHost.follow();
    }

    /** Types the name and password and taps 登录; returns the toast it gives. */
    static String login(Login_Activity login, String name, String password) {
        // Resetting makes shownToastCount start at zero, so the wait below ends only on this tap's
        // toast.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in from the start and comes back to the account screen. */
    static Home_Activity loginAndOpenAccount(String name, String password) {
        // Successful login is asserted so a later failure on the account screen is not mistaken
        // for a failed login.
        assertEquals("登录成功", login(openLogin(), name, password));
        return openAccount(AppHost.follow());
    }

    /** Leaves no logged-in user to the tests after these (a process starts with none). */
    static void forgetUser() {
        // Both static fields must be cleared; keeping either one would let the next test start
        // logged in.
        HttpApi.user = null;
        SpaceApplication.cache_user = null;
    }

    @After
    public void anonymous() {
        forgetUser();
    }

    @Test
    public void aWrongPasswordFailsAndTheRightOneShowsTheUserOnTheAccountScreen() {
        Login_Activity login = openLogin();
        assertEquals("用户名或密码错误,请确认", login(login, "reader", "wrong"));
        // A failed login starts no activity, yet leaves a cache_user that is not valid and an
        // HttpApi.user with Uid "0".
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(SpaceApplication.cache_user.IsValid);
        assertEquals("0", HttpApi.user.Uid);

        assertEquals("登录成功", login(login, "reader", "reader123"));
        // A successful login finishes the login screen; the follow below is passed to openAccount
        // as the home screen.
        assertTrue(login.isFinishing());
        Home_Activity account = openAccount(AppHost.follow());
        assertEquals("reader", ((TextView) account.findViewById(R.id.home_person_name_value)).getText().toString());
        assertEquals("reader@example.com",
                ((TextView) account.findViewById(R.id.home_person_email_value)).getText().toString());
    }

    @Test
    public void registrationRefusesIncompleteFormsAndTakenNamesAndANewNameLogsIn() {
        Login_Activity login = openLogin();
        login.findViewById(R.id.btn_register).performClick();
        Register_Activity register = AppHost.follow();
        // nanoTime makes the name new on every run, so registration can succeed on a server that
        // keeps earlier accounts.
        String name = "reg" + System.nanoTime();
        // Each form fills one more field than the one before, so each refusal shows the next check
        // in order: name, password, matching passwords, email.
        assertEquals("用户名不能为空", register(register, "", "", "", ""));
        assertEquals("密码不能为空", register(register, name, "", "", ""));
        assertEquals("两次密码输入不相同", register(register, name, "pw1", "pw2", ""));
        assertEquals("邮箱地址不能为空", register(register, name, "pw1", "pw1", ""));
        // "reader" is an existing account, so a complete form with that name is refused.
        assertEquals("用户名不可用", register(register, "reader", "pw1", "pw1", "r@example.com"));
        // A refused form stays open; only the successful registration finishes the screen.
        assertFalse(register.isFinishing());
        assertEquals("注册成功", register(register, name, "pw1", "pw1", name + "@example.com"));
        assertTrue(register.isFinishing());

        // The login screen is still open below the finished registration screen, and the new name
        // logs in there.
        assertEquals("登录成功", login(login, name, "pw1"));
        assertEquals(name, SpaceApplication.cache_user.Username);
        assertEquals(name + "@example.com", SpaceApplication.cache_user.Email);
    }

    @Test
    public void aDeviceWithNeitherAnIdNorAMacAddressStartsLogsInAndRegisters() {
        // The connection info reports a null MAC address before the app starts, so start,
        // registration and login all run with it.
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(noMac);
        Login_Activity login = openLogin();
        login.findViewById(R.id.btn_register).performClick();
        String name = "nomac" + System.nanoTime();
        assertEquals("注册成功", register(AppHost.follow(), name, "pw1", "pw1", name + "@example.com"));
        assertEquals("登录成功", login(login, name, "pw1"));
    }

    /** Fills the form and taps 注册; returns the toast it gives. */
    private static String register(Register_Activity register, String name, String password, String again,
            String email) {
        // Resetting first lets the wait below end only on this tap's toast.
        ShadowToast.reset();
        ((EditText) register.findViewById(R.id.usernameedit)).setText(name);
        ((EditText) register.findViewById(R.id.passwordedit)).setText(password);
        ((EditText) register.findViewById(R.id.password2edit)).setText(again);
        ((EditText) register.findViewById(R.id.emailedit)).setText(email);
        register.findViewById(R.id.btn_reg).performClick();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }
}
