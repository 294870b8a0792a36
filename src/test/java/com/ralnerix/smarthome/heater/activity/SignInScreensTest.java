/*
 * Walks the sign-up, email log-in, terms, password-reset and Google, Facebook and Apple log-in
 * screens, and checks each outcome at CloudStandIn as well as on screen. Each test makes its own
 * account from System.nanoTime() because accounts persist at CloudStandIn between tests. Remote
 * log-ins first link the account at CloudStandIn through the cloud client. They then give the app
 * the answer its sign-in path waits for: an activity result for Google, and a callback URL or a
 * posted page for the web-view flows. Every success ends at awaitHomes, and remote log-ins also
 * check the stored login type.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.fragments.FragLogin;
import com.ralnerix.smarthome.heater.fragments.FragLoginNative;
import com.ralnerix.smarthome.heater.fragments.FragLoginRemote;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePassword;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePasswordCode;
import com.ralnerix.smarthome.heater.fragments.FragResetNativePasswordNewPassword;
import com.ralnerix.smarthome.heater.fragments.FragSignupNative;
import com.ralnerix.smarthome.heater.fragments.FragTerms;
import com.ralnerix.smarthome.heater.views.InterceptingWebView;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

/** Signing up and in from the welcome screen, against the cloud stand-in. */
public class SignInScreensTest extends ScreenTestBase {

    @Test
    public void signUpWithEmailMakesTheAccountAndShowsItsHomes() {
        String email = "new" + System.nanoTime() + "@example.com";
        MainActivity activity = startAtWelcome();
        clickTo(activity, R.id.sign_up_button, FragSignupNative.class);
        type(activity, R.id.editFirstName, "Ola");
        type(activity, R.id.editLastName, "Nordmann");
        type(activity, R.id.editEmail, email);
        type(activity, R.id.editPass, "secret12");
        // The repeated password differs from the first one, so the form must refuse to submit
        // before any account exists.
        type(activity, R.id.editPass2, "secret21");
        click(activity, R.id.check_accept_terms);

        click(activity, R.id.button_ok);
        awaitText(activity, R.string.wrong_repeated_password);
        ClientErrorHolder error = new ClientErrorHolder();
        // A failing log-in with BadLoginOrPassword proves the refused form created no account at
        // CloudStandIn.
        assertNull(logInAtStandIn(email, "secret12", error));
        assertEquals(ClientErrorType.BadLoginOrPassword.getId(), error.getErrorTypeId());

        // Only the repeat field is corrected, so this second submit must create the account with
        // the names typed above and move on to the homes.
        type(activity, R.id.editPass2, "secret12");
        click(activity, R.id.button_ok);
        awaitHomes(activity);
        UserLoginData account = logInAtStandIn(email, "secret12", error);
        // The same holder is reused, and it must now hold the error type id 0 after a log-in that
        // returned the account.
        assertEquals(0L, error.getErrorTypeId());
        assertEquals("Ola", account.getFirstName());
        assertEquals("Nordmann", account.getLastName());
    }

    /**
     * Welcome, then the log-in choice, then the email form; each clickTo names the fragment that
     * step must reach.
     */
    private MainActivity startAtNativeLogin() {
        MainActivity activity = startAtWelcome();
        clickTo(activity, R.id.button_login, FragLogin.class);
        clickTo(activity, R.id.button_native, FragLoginNative.class);
        return activity;
    }

    @Test
    public void logInWithEmailGoesThroughTheTermsToTheHomes() {
        String email = "login" + System.nanoTime() + "@example.com";
        // Signed up with a null accept time. This test then passes through FragTerms, while the
        // reset test signs up with a time and reaches the homes without it.
        signUpAtStandIn(email, null);
        MainActivity activity = startAtNativeLogin();
        type(activity, R.id.editEmail, email);
        type(activity, R.id.editPass, "secret13");
        click(activity, R.id.button_login);
        awaitText(activity, R.string.invalid_login_or_password);
        // A wrong password keeps the email form shown, so the password can be retyped in place.
        assertTrue(shownFragment(activity) instanceof FragLoginNative);

        type(activity, R.id.editPass, "secret12");
        clickTo(activity, R.id.button_login, FragTerms.class);
        click(activity, R.id.check_accept_terms);
        click(activity, R.id.button_done);
        awaitHomes(activity);
    }

    @Test
    public void termsDoneFollowsTheBoxAndTheAcceptTimeIsStored() {
        // The login is stored on the device, so start() opens on the terms screen without the
        // log-in forms.
        UserLoginData user = storeNewLogin("terms" + System.nanoTime() + "@example.com", null);
        MainActivity activity = start();
        awaitShown(activity, FragTerms.class);
        // Done starts disabled and follows the checkbox both ways; after the third click the box
        // is checked again, ready for the submit.
        View done = findShown(activity.getWindow().getDecorView(), R.id.button_done);
        assertFalse(done.isEnabled());
        click(activity, R.id.check_accept_terms);
        assertTrue(done.isEnabled());
        click(activity, R.id.check_accept_terms);
        assertFalse(done.isEnabled());
        click(activity, R.id.check_accept_terms);

        // Taken before the click, so the accept time recorded on submit must fall between this and
        // the time read after the homes show.
        long before = System.currentTimeMillis();
        click(activity, R.id.button_done);
        awaitHomes(activity);
        ClientErrorHolder error = new ClientErrorHolder();
        long accepted = clientOf(user.getId(), user.getPrivateKey()).requestGetUserInfo(error).getTermsAcceptDate().getTime();
        assertTrue("accepted at " + accepted, accepted >= before && accepted <= System.currentTimeMillis());
    }

    @Test
    public void passwordResetByTheMailedCodeSetsTheNewPassword() {
        String email = "reset" + System.nanoTime() + "@example.com";
        // Signed up with an accept time already set, so after the reset the app goes to the homes
        // with no terms step.
        signUpAtStandIn(email, System.currentTimeMillis());
        MainActivity activity = startAtNativeLogin();
        type(activity, R.id.editEmail, email);
        clickTo(activity, R.id.button_lost_pass, FragResetNativePassword.class);
        clickTo(activity, R.id.button_ok, FragResetNativePasswordCode.class);
        // The code the reset mailed is read back from CloudStandIn, as the user would read it from
        // the email.
        String code = CloudStandIn.lastMailTo(email);

        // A wrong code must leave the code screen in place for another try.
        typeWrongCode(activity, code);
        assertTrue(shownFragment(activity) instanceof FragResetNativePasswordCode);

        type(activity, R.id.editCode, code);
        clickTo(activity, R.id.button_ok, FragResetNativePasswordNewPassword.class);
        type(activity, R.id.editPass, "newpass34");
        type(activity, R.id.editPass2, "newpass34");
        click(activity, R.id.button_ok);
        awaitHomes(activity);
        ClientErrorHolder error = new ClientErrorHolder();
        assertNotNull(logInAtStandIn(email, "newpass34", error));
        // The old password secret12 is refused once the reset has set the new one.
        assertNull(logInAtStandIn(email, "secret12", error));
    }

    @Test
    public void logInWithGoogleHandsTheAccountsIdTokenToTheService() throws Exception {
        String account = "g" + System.nanoTime();
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // An unsigned token in the JWT layout: a header with alg none, claims carrying sub and
        // email, and a fixed third part, each base64url without padding.
        String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + account + "\",\"email\":\"" + account + "@example.com\"}").getBytes(StandardCharsets.UTF_8))
                + ".c2ln";
        ClientErrorHolder error = new ClientErrorHolder();
        // The Google account is registered at CloudStandIn with this token first, so the app's
        // later log-in with the same token finds an existing account.
        assertNotNull("linked at the stand-in", clientOf(null, null)
                .requestRegisterWithRemoteLoginGoogle(idToken, System.currentTimeMillis(), 0, "UTC", "en", error));

        MainActivity activity = startAtWelcome();
        clickTo(activity, R.id.button_login, FragLogin.class);
        click(activity, R.id.layout_google);
        // The app's Google button started an activity for a result, and this intent is needed to
        // answer that same request.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the sign-in activity's answer, as Google's library writes it: the account and the status
        GoogleSignInAccount signedIn = GoogleSignInAccount.zab("{\"id\":\"" + account + "\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"" + account + "@example.com\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"" + account + "\",\"grantedScopes\":[\"email\"]}");
        // With RESULT_OK and a success status, the app is expected to take the account as signed
        // in and log in with its tokenId.
        Intent answer = new Intent().putExtra("googleSignInAccount", signedIn).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, answer);
        awaitHomes(activity);
        assertEquals(RemoteLoginType.Google, storedLogin(activity).getRemoteLoginType());
    }

    /** The stand-in's oauth page shown in the login's web view, and the account linked there. */
    private InterceptingWebView startRemoteLogin(MainActivity activity, RemoteLoginType type, String account) {
        ClientErrorHolder error = new ClientErrorHolder();
        // Linked through the same callback path the web flow ends on, with the account and the
        // accept time as query parameters; getOauthName() picks the path segment.
        assertNotNull("linked at the stand-in", clientOf(null, null).requestRegisterWithRemoteLogin(CloudStandIn.getBaseUrl()
                + "/rest/users/" + type.getOauthName() + "?account=" + account + "&termsAcceptTime=" + System.currentTimeMillis(), null, null, error));
        clickTo(activity, R.id.button_login, FragLogin.class);
        // Only two types are handled: any type other than Apple opens the Facebook row.
        clickTo(activity, type == RemoteLoginType.Apple ? R.id.layout_apple : R.id.layout_facebook, FragLoginRemote.class);
        InterceptingWebView webView = (InterceptingWebView) findShown(activity.getWindow().getDecorView(), R.id.webView);
        // The web view must have loaded CloudStandIn's oauth page for this type; the callback URLs
        // in the tests are built from that address.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(CloudStandIn.getBaseUrl() + "/oauth?type=" + type.getOauthName()));
        return webView;
    }

    @Test
    public void logInWithFacebookTakesTheCallbackTheWebViewIsSentTo() {
        String account = "f" + System.nanoTime();
        MainActivity activity = startAtWelcome();
        InterceptingWebView webView = startRemoteLogin(activity, RemoteLoginType.Facebook, account);
        // the page's form, sent by the browser: a GET of the callback with the account typed in
        String callback = shadowOf(webView).getLastLoadedUrl().replace("/oauth?type=facebook", "/rest/users/facebook?account=" + account);
        // True means the app's client takes over the callback instead of letting the web view load
        // it, and it must complete the log-in from that URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        awaitHomes(activity);
        assertEquals(RemoteLoginType.Facebook, storedLogin(activity).getRemoteLoginType());
    }

    @Test
    public void logInWithAppleReadsTheAnswerPostedToTheWebView() throws Exception {
        String account = "a" + System.nanoTime();
        MainActivity activity = startAtWelcome();
        InterceptingWebView webView = startRemoteLogin(activity, RemoteLoginType.Apple, account);
        // Apple's answer arrives as a form POST to this callback, which never reaches
        // shouldOverrideUrlLoading the way a GET does.
        String callback = CloudStandIn.getBaseUrl() + "/rest/users/apple";
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Null lets the POST go on to the network, so the client must not answer it itself.
        assertNull(client.shouldInterceptRequest(webView, new PostRequest(callback)));

        // the browser posts the page's form and shows the answer; the page-finished script hands it to the bridge
        HttpURLConnection post = (HttpURLConnection) new URL(callback).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("account=" + account + "&app=adax").getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the POST and returns the page body that the browser would
        // show.
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        client.onPageFinished(webView, callback);
        // On page finish the client loads a javascript: URL that calls the CaptureContent bridge
        // with the page's HTML.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:CaptureContent.captureContent("));
        Object bridge = shadowOf(webView).getJavascriptInterface("CaptureContent");
        // The bridge is only reachable as an Object here, so its method is found by reflection and
        // made accessible before the call.
        Method capture = bridge.getClass().getMethod("captureContent", String.class);
        capture.setAccessible(true);
        // The answer is wrapped in a whole HTML page, the form in which the page-finished script
        // passes the content on.
        capture.invoke(bridge, "<html><head></head><body>" + answer + "</body></html>");
        awaitHomes(activity);
        assertEquals(RemoteLoginType.Apple, storedLogin(activity).getRemoteLoginType());
    }

    /** A form POST as the web view reports it to its client. */
    private static final class PostRequest implements WebResourceRequest {
        private final Uri url;

        PostRequest(String url) {
            this.url = Uri.parse(url);
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        /**
         * Reported as a top-level load from a user's gesture with no redirect, as a submitted form
         * is.
         */
        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return true;
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            // A form-encoded body, which is how the page's form posts the account.
            return Map.of("Content-Type", "application/x-www-form-urlencoded");
        }
    }
}
