/*
 * Checks what the exit screen shows and what it hands back. It reaches the screen two ways:
 * through a full payment run in the example host, or by starting ExitActivity directly with title,
 * message, layout, result code, return URL and payment id extras. The exit helper builds the
 * activity, icon finds the layout's picture in its view tree, and assertResult checks how the
 * activity finished. Settings on khenshin(), such as continue style, skip, timeout and retry, are
 * set before the activity they should affect is built.
 */
package com.torsania.khenshin.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.example.ExampleApplication;
import com.torsania.example.ExampleHost;
import com.torsania.khenshin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.security.MessageDigest;

import standin.StandInPaymentServer;

import static com.torsania.khenshin.KhenshinConstants.*;
import com.torsania.khenshin.Runs;

import static com.torsania.khenshin.Runs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleHost.BankPage.class)
public class ExitScreenTest extends Runs {
    private static ExitActivity exit(String paymentId, int layout, int code) {
        Intent i = new Intent(khenshin(), ExitActivity.class)
                .putExtra(EXTRA_TITLE, "Banco caído").putExtra(EXTRA_MESSAGE, "Intenta más tarde")
                .putExtra(EXTRA_LAYOUT_RESOURCE, layout).putExtra(EXTRA_RESULT_CODE, code)
                .putExtra(EXTRA_INTENT_URL, "https://shop.example/cancel/1").putExtra(EXTRA_PAYMENT_ID, paymentId);
        // setup() takes the activity through create, start and resume, so its views, action bar
        // and options menu exist before the test reads them.
        return Robolectric.buildActivity(ExitActivity.class, i).setup().get();
    }

    /** The drawable resource of the layout's own icon (0 for none). */
    private static int icon(View v) {
        // The merchant logo is also an ImageView, so it is skipped. Any other ImageView answers
        // with the resource id its drawable was created from.
        if (v instanceof ImageView && v.getId() != R.id.merchantImage) return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
        int found = 0;
        // Depth-first, stopping at the first child that gives a nonzero id. A tree with no
        // ImageView, or only the merchant logo, yields 0.
        for (int i = 0; found == 0 && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found = icon(((ViewGroup) v).getChildAt(i));
        return found;
    }

    /**
     * Every way out (the next button, the lower bar, the finish item, back and the skip setting)
     * must end here. Even with RESULT_OK, the result intent carries the cancel URL taken from the
     * extras.
     */
    private static void assertResult(Activity a, int code) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        assertEquals("https://shop.example/cancel/1", shadowOf(a).getResultIntent().getStringExtra(EXTRA_INTENT_URL));
    }

    @Test
    public void successRunEndsOnExitScreenWithHeaderAndReturnUrl() {
        ExampleHost host = new ExampleHost().start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-web"));
        FormActivity form = form(host, AutomataFormActivity.class);
        // Every field gets the same RUT-shaped value so the form passes validation and the run
        // goes on to the exit screen.
        for (EditText field : fields(form)) field.setText("12345678-5");
        form.next();
        ExitActivity exit = host.runTo(ExitActivity.class);
        assertEquals("Payment completed", text(exit, R.id.title));
        // The success screen reached through a run shows no status icon, only the merchant header
        // checked below.
        assertEquals(0, icon(exit.findViewById(android.R.id.content)));
        assertEquals("Pedido 1001", text(exit, R.id.subject));
        assertEquals("Tienda Ejemplo", text(exit, R.id.merchantName));
        assertEquals("$1,500.50", text(exit, R.id.amount));
        exit.findViewById(R.id.nextButton).performClick();
        // Lets the work queued by the click run, so the host has a result code and URL to read.
        host.run(2000);
        assertEquals(Activity.RESULT_OK, (int) host.resultCode);
        assertEquals("https://shop.example/return/pay-web", host.resultUrl);
    }

    @Test
    public void directStartShowsExtrasAndGroupsTwelveCharacterId() {
        // A twelve-character id is shown as three groups of four joined by hyphens, after a blank
        // line: ABCDEFGHIJKL becomes ABCD-EFGH-IJKL.
        ExitActivity exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_failure, Activity.RESULT_CANCELED);
        assertEquals("Banco caído", text(exit, R.id.title));
        assertEquals(R.drawable.ic_transfer_error, icon(exit.findViewById(android.R.id.content)));
        assertEquals("Intenta más tarde\n\nTransaction id: ABCD-EFGH-IJKL", text(exit, R.id.message));
        assertEquals(View.VISIBLE, exit.findViewById(R.id.nextButton).getVisibility());
        exit.findViewById(R.id.nextButton).performClick();
        assertResult(exit, Activity.RESULT_CANCELED);
    }

    /**
     * NATIVE graphics mode makes draw() paint real pixels, so the bar's colour can be sampled from
     * a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleIsReadableOnItsBar() {
        ExitActivity exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_success, Activity.RESULT_OK);
        TextView title = (TextView) exit.getSupportActionBar().getCustomView();
        // Climbs from the title to the first ancestor with a background, which is the surface the
        // title is drawn on.
        View bar = title;
        while (bar.getBackground() == null) bar = (View) bar.getParent();
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // Pixel (1,1) is near the corner, away from the title's glyphs, so it gives the bar
        // colour.
        int text = title.getCurrentTextColor(), background = drawn.getPixel(1, 1);
        // The contrast ratio must be above 3. The failure message shows both colours in hex.
        assertTrue(Integer.toHexString(text) + " on " + Integer.toHexString(background), ColorUtils.calculateContrast(text, background) > 3);
    }

    @Test
    public void otherIdsShowTheirSha1Prefix() throws Exception {
        // Any id that is not twelve characters is shown through its SHA-1: the first twelve hex
        // digits of the digest of pay-web, in groups of four.
        byte[] d = MessageDigest.getInstance("SHA-1").digest("pay-web".getBytes());
        // %040x pads the 20-byte digest, read as a positive number, to 40 digits. Leading zero
        // bytes stay, so substring(0, 12) is always the digest's start.
        String hex = String.format("%040x", new java.math.BigInteger(1, d));
        ExitActivity exit = exit("pay-web", R.layout.khenshin_process_success, Activity.RESULT_OK);
        assertTrue(text(exit, R.id.message).endsWith("Transaction id: " + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12)));
    }

    @Test
    public void everyContinueStyleAndBackReturnUrlAndCode() {
        // Style 0 moves continue into the options menu as the finish item and hides the next
        // button.
        khenshin().setContinueButtonStyle(0);
        ExitActivity exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_warning, Activity.RESULT_OK);
        assertEquals(R.drawable.ic_transfer_warning, icon(exit.findViewById(android.R.id.content)));
        assertNotNull(shadowOf(exit).getOptionsMenu().findItem(R.id.finish));
        assertEquals(View.GONE, exit.findViewById(R.id.nextButton).getVisibility());
        shadowOf(exit).clickMenuItem(R.id.finish);
        assertResult(exit, Activity.RESULT_OK);

        khenshin().setContinueButtonStyle(2);
        // Style 2 uses the lower bar button. Code 7 shows that any result code is passed back as
        // given, not only the standard ones.
        exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_warning, 7);
        exit.findViewById(R.id.lowerBarButton).performClick();
        assertResult(exit, 7);

        // A fresh screen, because the previous one has already finished.
        exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_warning, 7);
        exit.onBackPressed();
        assertResult(exit, 7);
    }

    @Test
    public void skipExitPageReturnsAtOnce() {
        // With skip set, the activity finishes during setup itself, without any click.
        khenshin().setSkipExitPage(true);
        ExitActivity exit = exit("ABCDEFGHIJKL", R.layout.khenshin_process_success, Activity.RESULT_OK);
        assertResult(exit, Activity.RESULT_OK);
    }

    @Test
    public void hostTimeoutAndRetrySettingsReachTheAutomaton() {
        // A timeout of 1 with retry off, and a page that answers false to every element check, so
        // no test passes and the run times out.
        khenshin().setAutomatonTimeout(1);
        khenshin().setRetryEnabled(false);
        ExampleHost host = new ExampleHost();
        host.page = new ExampleHost.Page() {
            public String answer(String js) {
                return js.contains("getElementById") ? "false" : ExampleHost.bankPage(js);
            }
        };
        host.start(new Intent().putExtra(EXTRA_PAYMENT_ID, "pay-web"));
        // At most 80 steps; the failure screen must have appeared by then.
        for (int i = 0; i < 80 && !(host.screen() instanceof ExitActivity); i++) host.step();
        assertTrue(host.screen() instanceof ExitActivity);
        assertEquals("Payment failed", text(host.screen(), R.id.title));
        int starts = 0;
        // Only one start event may reach the payment server, so the automaton was never started
        // again.
        for (StandInPaymentServer.Call c : server.calls()) if ("start".equals(c.fields.get("state"))) starts++;
        assertEquals(1, starts);
    }
}
