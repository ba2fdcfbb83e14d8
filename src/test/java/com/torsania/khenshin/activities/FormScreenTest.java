/*
 * Checks the form screens' browser bar, continue style, terms dialog and remote image loading. One
 * MockWebServer, on the loopback address and started once for the class, answers every request
 * with the merchant PNG. Any image URL pointed at it therefore loads, and tests read its recorded
 * requests to check the headers the loader sent. Payments, pages and the other payment server come
 * from the Runs helpers.
 */
package com.torsania.khenshin.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.AsyncRemoteImageViewLoader;
import com.torsania.khenshin.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.torsania.khenshin.KhenshinConstants.EXTRA_PAYMENT_ID;
import com.torsania.khenshin.Runs;

import static com.torsania.khenshin.Runs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class FormScreenTest extends Runs {
    /**
     * Static, so one server and one request queue serve every test in the class. A test reading
     * takeRequest may first meet requests left over from an earlier test.
     */
    private static MockWebServer bank = new MockWebServer();

    @BeforeClass
    public static void up() throws Exception {
        // Read once, but each response gets a new Buffer, since an okio Buffer is emptied as it is
        // sent.
        final byte[] png = Files.readAllBytes(new File("stubs/standin/data/images/merchant.png").toPath());
        bank.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
            }
        });
        // Port 0 lets the system pick a free port; bank.url() gives the real address afterwards.
        bank.start(InetAddress.getLoopbackAddress(), 0);
    }

    @AfterClass
    public static void down() throws Exception {
        bank.shutdown();
    }

    private static AutomataFormActivity payWeb(ExampleHost host) {
        return form(host.start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-web")), AutomataFormActivity.class);
    }

    private static boolean loaded(View v) {
        // Loaded only once the view holds a BitmapDrawable; a null or any other drawable counts as
        // not loaded.
        return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void browserBarAndContinueStyleReachTheScreens() {
        // Both settings are made before any screen starts, and must then reach both the update
        // payment screen and the automaton form.
        khenshin().setShowBrowserBar(true);
        khenshin().setContinueButtonStyle(2);
        UpdatePaymentActivity update = new ExampleHost().start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-new")).runTo(UpdatePaymentActivity.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.lowerBarButton).getVisibility());
        AutomataFormActivity form = payWeb(new ExampleHost());
        assertEquals(View.VISIBLE, form.findViewById(R.id.lowerBarButton).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.nextButton).getVisibility());
        // pay-web shows no terms link; remember-web, in the next test, does.
        assertEquals(View.GONE, form.findViewById(R.id.acceptTermsView).getVisibility());
        TextView protocol = (TextView) form.findViewById(R.id.bankProtocol);
        assertEquals("https", protocol.getText().toString());
        assertEquals(form.getResources().getColor(R.color.secure), protocol.getCurrentTextColor());
        assertNotNull(protocol.getCompoundDrawables()[0]);
        assertEquals("bank.example", text(form, R.id.bankDomain));
        assertEquals("/login", text(form, R.id.bankPath));

        // Plain http with a port and a query: the port stays with the domain, the query stays with
        // the path, and the left drawable is removed.
        form.urlUpdated("http://bank.example:8443/a/b/c?x=1");
        assertEquals("http", protocol.getText().toString());
        assertNull(protocol.getCompoundDrawables()[0]);
        assertEquals("bank.example:8443", text(form, R.id.bankDomain));
        assertEquals("/a/b/c?x=1", text(form, R.id.bankPath));
    }

    @Test
    public void acceptTermsOpensContractInModalWebView() {
        // remember-web is the payment whose form shows the terms link. The merchant image URL
        // points at the payment server.
        AutomataFormActivity form = form(start(host(server.url() + "images/merchant.png"), "remember-web"), AutomataFormActivity.class);
        View terms = form.findViewById(R.id.acceptTermsView);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals("By continuing you accept the terms and conditions", ((TextView) terms).getText().toString());
        terms.performClick();
        // The click opens a dialog. Its WebView is found by walking the decor view, and must have
        // loaded the terms URL.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("https://shop.example/terms", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Depth-first search that checks the root view first and returns the first view of the type,
     * or null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void imagesLoadFromServersWithPageCookiesAndReferer() throws Exception {
        String image = bank.url("/card/images/challenge.png").toString();
        // The cookie is set for the image URL before the form starts, so the loader has to read it
        // from CookieManager itself.
        CookieManager.getInstance().setCookie(image, "sid=abc");
        ExampleHost host = start(host(image), "remember-web");
        AutomataFormActivity form = form(host, AutomataFormActivity.class);
        List<String> seen = new ArrayList<>();
        // Two requests are expected, for the challenge and the keyboard, each with a query naming
        // which. Their order is not fixed, so paths are gathered first and checked after the loop.
        for (int i = 0; i < 2; i++) {
            RecordedRequest r = bank.takeRequest(5, TimeUnit.SECONDS);
            seen.add(r.getPath());
            assertEquals("sid=abc", r.getHeader("Cookie"));
            // The Referer is the bank's login page, not the image URL.
            assertEquals("https://bank.example/card/login", r.getHeader("Referer"));
        }
        assertTrue(seen.contains("/card/images/challenge.png?challenge"));
        assertTrue(seen.contains("/card/images/challenge.png?keyboard"));
        // All four image views must end with a bitmap, including the merchant image and the one
        // from technologyInside.
        for (int id : new int[]{R.id.imageChallenge, R.id.imageKeyboard, R.id.merchantImage, R.id.technologyInside}) {
            assertTrue(until(host, () -> loaded(form.findViewById(id))));
        }
        // The merchant image is fetched from the payment server, not from bank.
        assertNotNull(server.last("images/merchant.png"));
    }

    private static int loaderThreads() {
        int n = 0;
        // Counts live threads whose names start with Picasso, the image loader's worker threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Picasso")) n++;
        return n;
    }

    @Test
    public void eachComplexImageLoaderEndsWithItsLoad() throws Exception {
        // Taken first, so only threads started by this test are counted against it.
        int before = loaderThreads();
        List<ImageView> views = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            views.add(new ImageView(khenshin()));
            // Three separate loads, each to its own path on bank, with no cookies and a null last
            // argument.
            AsyncRemoteImageViewLoader.downloadComplexImage(khenshin(), views.get(i), bank.url("/card/images/" + i + ".png").toString(), null, null);
        }
        // Up to 500 rounds of 50 ms on the main looper plus a real 10 ms sleep, giving the workers
        // time to end. The loop stops as soon as the count is back down.
        for (int i = 0; i < 500 && loaderThreads() > before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Each load's worker must be gone once its image is done.
        assertEquals(before, loaderThreads());
    }

    @Test
    public void repeatedCookieNamesGoUnderDeeperPathsSoAllAreSent() throws Exception {
        String url = bank.url("/card/images/rule.png").toString();
        // The cookie string repeats sid three times. All three values, and lang, must still reach
        // the request.
        AsyncRemoteImageViewLoader.downloadComplexImage(khenshin(), new ImageView(khenshin()), url, "sid=1; sid=2; sid=3; lang=es", null);
        RecordedRequest r;
        // Skips requests left by earlier tests until the one for this path arrives.
        do r = bank.takeRequest(5, TimeUnit.SECONDS); while (!r.getPath().equals("/card/images/rule.png"));
        // Each pair must appear somewhere in the Cookie header; the header itself is the failure
        // message.
        for (String c : new String[]{"sid=1", "sid=2", "sid=3", "lang=es"}) assertTrue(r.getHeader("Cookie"), r.getHeader("Cookie").contains(c));
    }
}
