/*
 * Exercises the start menu under Robolectric: the consent and news dialogs on first run, the
 * dialog shown every tenth session, and the buttons that open other screens. It also covers how
 * the ad-free state follows the store's answer or, when the store cannot answer, a countdown
 * stored under val in MeldetixConfigFILE. Each test sets the store's reply through
 * BillingClient.setStore, and the menu keeps its flags in the init preferences.
 */
package ixrabex.meldetix.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ixrabex.meldetix.R;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    /**
     * Product id that the store reports as bought and that the manage-subscription link must
     * carry.
     */
    private static final String SUBSCRIPTION = "meldetix.ixrabex.subs.quitar_anuncios";

    @After
    public void openTheStoreAgain() {
        // setStore is static, so the store is put back to answering with nothing bought; this
        // keeps one test's setting out of the next.
        BillingClient.setStore(true);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A user who has already given consent and seen the news. */
    private static void returningUser() {
        // commit writes synchronously, so both flags are in place before the activity reads them.
        prefs("init").edit().putBoolean("consentimiento", true).putBoolean("mostradoV11", true).commit();
    }

    private static InicioActivity startMenu() {
        InicioActivity menu = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Running the looper lets posted work, including any start-up dialog, finish before the
        // test looks.
        ShadowLooper.idleMainLooper();
        return menu;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog remains the latest one, so only a dialog that is showing is returned;
        // otherwise the result is null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the next dialog or started activity appear before the test
        // checks for it.
        ShadowLooper.idleMainLooper();
    }

    private static void click(InicioActivity menu, int id) {
        menu.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstRunAsksForConsentThenShowsTheNews() {
        // The looper has not run yet, so the screen can be checked in its waiting state before
        // billing replies.
        ActivityController<InicioActivity> controller = Robolectric.buildActivity(InicioActivity.class).setup();
        InicioActivity menu = controller.get();
        assertTrue(menu.getApplication() instanceof MeldetixApp);
        // The buttons wait behind the wait screen until billing answers.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_wait).getVisibility());
        assertFalse(menu.findViewById(R.id.boton_jugar).isEnabled());
        ShadowLooper.idleMainLooper();
        // Once the looper has run, start-up has scheduled 20 alarms with the AlarmManager.
        assertEquals(20, shadowOf((AlarmManager) menu.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // Declining explains why, then offers only exit or accept; exit leaves the app.
        assertEquals(string(R.string.tit_dar_consentimiento), title(dialog()));
        // In the consent dialog the positive button declines and brings up the explanation. The
        // negative button on that explanation leads to a dialog whose positive button is exit.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.info_no_consentimiento), String.valueOf(shadowOf(dialog()).getMessage()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(string(R.string.salir), String.valueOf(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        // Leaving without accepting stores no consent, so the next start asks again.
        assertFalse(prefs("init").getBoolean("consentimiento", false));

        // Next time the user declines, reads why, and accepts: the news follow, and the menu opens.
        menu = startMenu();
        // The user declines, goes on from the explanation, and then accepts with the negative
        // button of the exit-or-accept dialog.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs("init").getBoolean("consentimiento", false));
        assertEquals(string(R.string.titulo_novedades), title(dialog()));
        // The news dialog marks itself as shown, which is the flag returningUser sets to skip it.
        assertTrue(prefs("init").getBoolean("mostradoV11", false));
        assertTrue(menu.findViewById(R.id.boton_jugar).isEnabled());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.screen_wait).getVisibility());
    }

    @Test
    public void everyTenthSessionOffersOtherGamesAndOtherwiseNoDialogOpens() {
        returningUser();
        // With 8 stored, the first start counts as the ninth session and opens nothing; the second
        // counts as the tenth and offers the other games.
        prefs("init").edit().putInt("sesiones", 8).commit();
        startMenu();
        assertNull(dialog());
        startMenu();
        assertEquals(string(R.string.titulo_juegos_don_naipe), title(dialog()));
    }

    @Test
    public void menuButtonsOpenTheirScreensAndTheUnpaidStoreSellsNothing() {
        returningUser();
        InicioActivity menu = startMenu();

        click(menu, R.id.boton_jugar);
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), play.getComponent().getClassName());
        // The default passed here is true, so a false result proves the menu put the extra as
        // false.
        assertFalse(play.getBooleanExtra("ixrabex.meldetix.sin_anuncios", true));

        click(menu, R.id.boton_tut);
        assertEquals(TutorialActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        click(menu, R.id.boton_conectar);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that inner intent holds
        // the subject and text checked next.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.extra_compartir), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.mensaje_compartir), share.getStringExtra(Intent.EXTRA_TEXT));

        click(menu, R.id.boton_privacidad);
        assertEquals(string(R.string.tit_politica), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        click(menu, R.id.boton_novedades);
        assertEquals(string(R.string.titulo_novedades), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // With nothing bought the manage button stays hidden, and the ad-free button finds the
        // store unable to sell, so no val is stored.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.boton_subs).getVisibility());
        click(menu, R.id.boton_sin_anuncios);
        assertEquals(string(R.string.tienda_no_disponible), String.valueOf(shadowOf(dialog()).getMessage()));
        assertFalse(prefs("MeldetixConfigFILE").contains("val"));
    }

    @Test
    public void aBoughtSubscriptionTurnsAdsOff() {
        returningUser();
        BillingClient.setStore(true, SUBSCRIPTION);
        InicioActivity menu = startMenu();

        assertEquals(View.INVISIBLE, menu.findViewById(R.id.boton_sin_anuncios).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.boton_subs).getVisibility());
        // A confirmed subscription stores val as 4.
        assertEquals(4, prefs("MeldetixConfigFILE").getInt("val", 0));

        click(menu, R.id.boton_subs);
        Intent manage = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        // The manage link is a view intent whose data names this product as its sku.
        assertTrue(manage.getDataString().contains("sku=" + SUBSCRIPTION));

        click(menu, R.id.boton_jugar);
        // Here the default is false, so a true result proves the ad-free flag is passed on to
        // setup.
        assertTrue(shadowOf(menu).getNextStartedActivity().getBooleanExtra("ixrabex.meldetix.sin_anuncios", false));
    }

    @Test
    public void whileTheStoreCannotAnswerTheStoredCounterDecides() {
        returningUser();
        // The store cannot answer, so on each start only the stored counter decides.
        BillingClient.setStore(false);
        prefs("MeldetixConfigFILE").edit().putInt("val", 2).commit();

        InicioActivity menu = startMenu();
        // The first start reads 2, keeps ads off and saves 1.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.boton_subs).getVisibility());
        assertEquals(1, prefs("MeldetixConfigFILE").getInt("val", 0));

        menu = startMenu();
        // The second start reads 1, keeps ads off and saves 0.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.boton_subs).getVisibility());
        assertEquals(0, prefs("MeldetixConfigFILE").getInt("val", -1));

        // Used up: ads are back and the counter is gone.
        menu = startMenu();
        // The third start reads 0, so ads come back and the key is removed.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.boton_sin_anuncios).getVisibility());
        assertFalse(prefs("MeldetixConfigFILE").contains("val"));
    }
}
