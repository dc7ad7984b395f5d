/*
 * Runs the game's start screen: it counts launches, schedules reminder alarms, starts the ad SDK
 * and checks the ad-removal subscription before enabling the menu buttons. Every billing outcome
 * ends in syncAdState, which stores or uses up a launch counter in the config preferences and
 * posts checkStartupDialogs. onResume also schedules that check three seconds later, and each run
 * of checkStartupDialogs first clears every pending handler callback, including a delayed check
 * that has not run yet. checkStartupDialogs puts everything behind a consent dialog, then shows at
 * most one startup dialog and calls updateButtons, which keeps the buttons disabled while
 * resumePending or startupPending is set. Menu clicks either start another activity directly or go
 * through shouldShowAd and startWithAd so an interstitial can show first.
 */
package ixrabex.meldetix.actividades;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import ixrabex.meldetix.R;
import ixrabex.meldetix.util.PlanNotificacionService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import x0.c_2;
import x0.f_2;
import x0.g_2;

import z1.h_2;

public class InicioActivity extends Activity implements View.OnClickListener {

    /**
     * Every menu button that gets this activity as click listener and that updateButtons disables
     * or enables as one group.
     */
    private static final int[] buttonIds = {
        R.id.boton_sin_anuncios,
        R.id.boton_subs,
        R.id.boton_jugar,
        R.id.boton_conectar,
        R.id.boton_novedades,
        R.id.boton_tut,
        R.id.boton_privacidad
    };

    /**
     * Used to defer checkStartupDialogs and UI refreshes from billing callbacks; onStop and
     * checkStartupDialogs clear all of its pending messages.
     */
    private Handler handler;
    /**
     * Launch count read from and written back to the "sesiones" preference in onCreate;
     * shouldShowAd scales the chance of an ad with it.
     */
    private int sessionCount;
    /**
     * True when a subscription purchase was seen, or while the stored counter in syncAdState still
     * allows it; it hides the remove-ads button and suppresses interstitials.
     */
    private boolean adsRemoved = false;
    private InterstitialAd interstitialAd;
    /**
     * Set in onCreate until the billing check has settled the ad state; while true,
     * checkStartupDialogs restores the state from the stored counter and updateButtons shows the
     * wait screen.
     */
    private boolean resumePending;
    /**
     * Set in onCreate so that only the first checkStartupDialogs after consent shows a startup
     * dialog.
     */
    private boolean startupPending;
    private boolean showNews;
    /**
     * Keeps repeated checkStartupDialogs calls from stacking a second consent dialog while the
     * first is still open.
     */
    private boolean consentDialogShownSentinel;
    /**
     * True when the launch count is a multiple of 10, which picks the other-games dialog at
     * startup.
     */
    private boolean everyTenthSession;
    /**
     * Details of the ad-removal product, kept for building the purchase flow in onClick; null
     * until the product query finds a match.
     */
    private ProductDetails subscriptionDetails;
    /**
     * Time of the last successful interstitial load; loadInterstitial reloads once it is over
     * thirty minutes old.
     */
    private Date lastAdLoadTime;
    private FirebaseAnalytics analytics;
    private BillingClient billingClient;
    /**
     * True once a purchase query succeeds, whether or not a purchase was found; onClick requires
     * it before offering the subscription.
     */
    private boolean subscriptionActive = false;
    private boolean adsInitialized;

    /**
     * With restorePreviousIfNeeded false the current adsRemoved is written out, storing 4 when
     * set; with true the stored value is read back and decremented. Trace: after a verified
     * purchase "val" is 4, and four launches in a row that cannot verify step it 4, 3, 2, 1 with
     * ads still off; on the fifth it reads 0, which fails the 1 to 4 test, so ads return and the
     * key is removed.
     */
    private void syncAdState(boolean restorePreviousIfNeeded, boolean refreshUi) {
        SharedPreferences prefs = getSharedPreferences("MeldetixConfigFILE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!restorePreviousIfNeeded) {
            if (adsRemoved) {
                editor.putInt("val", 4);
            } else {
                editor.remove("val");
            }
        } else {
            // While the purchase cannot be verified, a stored counter keeps ads off for a few more launches
            int remainingLevel = prefs.getInt("val", -1);
            if (remainingLevel > 0 && remainingLevel < 5) {
                adsRemoved = true;
                editor.putInt("val", remainingLevel - 1);
            } else {
                adsRemoved = false;
                editor.remove("val");
            }
        }
        editor.apply();
        // Clearing resumePending before posting lets the posted checkStartupDialogs skip its own
        // restore, so one launch never uses up the counter twice.
        if (refreshUi) {
            resumePending = false;
            handler.post(this::checkStartupDialogs);
        }
    }

    /**
     * A saved game exists exactly when the "partida_grabada" string is present in the save-game
     * preferences.
     */
    private boolean hasSavedGame() {
        SharedPreferences prefs = getSharedPreferences("CabronSaveGameFILE", Context.MODE_PRIVATE);
        return prefs.getString("partida_grabada", null) != null;
    }

    /**
     * Builds the billing client with handlePurchases as its purchase listener, then chains
     * callbacks: product details, then the purchase list, then acknowledgement when needed. Any
     * nonzero result on the way clears subscriptionActive and falls back to the stored counter
     * through syncAdState(true, true), so the wait screen always ends.
     */
    private void queryPurchases() {
        f_2 purchasesUpdatedListener = this::handlePurchases;
        billingClient = BillingClient
                .e(this)
                .c(purchasesUpdatedListener)
                .b()
                .a();
        billingClient.h(new c_2() {
            @Override
            public void a(BillingResult billingResult) {
                // Only a result whose a() is 0 goes on to ask for the details of the single
                // ad-removal product of type "subs".
                if (billingResult.a() == 0) {
                    h_2 product = h_2
                            .o(QueryProductDetailsParams.Product
                                    .a()
                                    .b("meldetix.ixrabex.subs.quitar_anuncios")
                                    .c("subs")
                                    .a());
                    QueryProductDetailsParams productParams = QueryProductDetailsParams
                            .a()
                            .b(product)
                            .a();
                    billingClient.f(productParams, (result, productDetailsList) -> onSubscriptionDetails(result, productDetailsList));
                } else {
                    subscriptionActive = false;
                    syncAdState(true, true);
                }
            }

            // Only clears subscriptionActive; neither the ad state nor the wait screen is touched
            // here.
            @Override
            public void b() {
                subscriptionActive = false;
            }

            private void onSubscriptionDetails(BillingResult result, List<ProductDetails> productDetailsList) {
                if (result.a() != 0) {
                    subscriptionActive = false;
                    syncAdState(true, true);
                    return;
                }

                // The list is searched for the exact product id, so an answer that lacks it is
                // handled like a failed query.
                subscriptionDetails = null;
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.b().equals("meldetix.ixrabex.subs.quitar_anuncios")) {
                        subscriptionDetails = productDetails;
                        break;
                    }
                }
                if (subscriptionDetails != null) {
                    g_2 queryPurchasesParams = g_2
                            .a()
                            .b("subs")
                            .a();
                    billingClient.g(queryPurchasesParams, (billingResult, purchases) -> onPurchasesQueried(billingResult, purchases));
                } else {
                    subscriptionActive = false;
                    syncAdState(true, true);
                }
            }

            // Looks for a purchase whose c() is 1 and that lists the ad-removal product. An
            // unacknowledged one is acknowledged first and the ad state is settled in
            // onPurchaseAcknowledgedResult; an acknowledged one removes ads at once. The method
            // returns after the first match.
            private void onPurchasesQueried(BillingResult query, List<Purchase> purchases) {
                if (query.a() != 0) {
                    subscriptionActive = false;
                    syncAdState(true, true);
                    return;
                }

                for (Purchase purchase : purchases) {
                    if (purchase.c() == 1) {
                        for (String p : purchase.b()) {
                            if (p.equals("meldetix.ixrabex.subs.quitar_anuncios")) {
                                if (!purchase.f()) {
                                    x0.a_2 ack = x0.a_2.b().b(purchase.d()).a();
                                    billingClient.a(ack, (billingResult) -> onPurchaseAcknowledgedResult(billingResult));
                                } else {
                                    adsRemoved = true;
                                    subscriptionActive = true;
                                    syncAdState(false, true);
                                }
                                return;
                            }
                        }
                    }
                }
                // No matching purchase: the store answered, so the subscription offer stays
                // available, and the false adsRemoved is written out, which removes the stored
                // counter.
                subscriptionActive = true;
                syncAdState(false, true);
            }

            // Only a result of 0 from the acknowledgement removes ads; any other result falls back
            // to the stored counter.
            private void onPurchaseAcknowledgedResult(BillingResult result) {
                if (result.a() == 0) {
                    adsRemoved = true;
                    subscriptionActive = true;
                    syncAdState(false, true);
                } else {
                    subscriptionActive = false;
                    syncAdState(true, true);
                }
            }

        });
    }
    
    /**
     * Cancels the notifications currently shown, then sets 20 alarms that start
     * PlanNotificacionService, each with its index as request code and notification id extra. Gaps
     * are 3 to 8 days, since nextInt(6) gives 0 to 5, so the last alarm falls 60 to 160 days
     * ahead. Only the hour is set to 14, so a launch at 09:37 gives alarms at 14:37. Because the
     * request codes repeat on each launch, the new alarms take the place of the earlier ones.
     */
    private void scheduleNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Random rn = new Random();
        int diasDesdeHoy = 0;
        for (int i=0; i < 20; i++) {
            diasDesdeHoy = diasDesdeHoy + (rn.nextInt(6) + 3);
            AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), PlanNotificacionService.class);
            intent.putExtra("ixrabex.meldetix.notificationId", i);
            PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, diasDesdeHoy);
            calendar.set(Calendar.HOUR_OF_DAY, 14);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }
    
    /**
     * The result is not read; ads are removed and the buttons refreshed on the main thread through
     * the handler.
     */
    private void onPurchaseAcknowledged(BillingResult result) {
        adsRemoved = true;
        handler.post(() -> updateButtons());
    }

    /**
     * Listener for purchase updates after a purchase flow. A result of 0 with a list removes ads
     * for an acknowledged matching purchase or acknowledges an unacknowledged one. A result of 1
     * shows nothing, and any other result shows the store-unavailable message unless the activity
     * is finishing.
     */
    private void handlePurchases(BillingResult result, List<Purchase> purchases) {
        if (result.a() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.c() == 1) {
                    for (String p : purchase.b()) {
                        if (p.equals("meldetix.ixrabex.subs.quitar_anuncios")) {
                            if (!purchase.f()) {
                                x0.a_2 ack = x0.a_2.b().b(purchase.d()).a();
                                billingClient.a(ack, (billingResult) -> onPurchaseAcknowledged(billingResult));
                            } else {
                                adsRemoved = true;
                                handler.post(() -> updateButtons());
                            }
                        }
                    }
                }
            }
        } else if (result.a() != 1) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.tienda_no_disponible)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    private void openOtherGames(View v) {
        Intent otherGamesIntent = new Intent(Intent.ACTION_VIEW);
        otherGamesIntent.setData(Uri.parse(getResources().getString(R.string.url_juegos_don_naipe)));
        startActivity(otherGamesIntent);
    }

    private static void dismissNews(DialogInterface dialog, int which) {
    }

    private static void dismissPolicy(DialogInterface dialog, int which) {
    }

    /**
     * Runs when the ad SDK has finished starting: it registers the listed devices as test devices,
     * marks the SDK ready so loadInterstitial stops returning early, and starts the first load.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        List<String> testDeviceIds = Arrays.asList("4364A00270F93E3CFC71A9F8872666EB", "05B3A0E5E699390C60EA4EFF87752FBE", "F3F26C672695FCF39D176134FD71F0C9");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        adsInitialized = true;
        loadInterstitial();
    }

    /**
     * Removing the key makes hasSavedGame false, so later launches do not ask again.
     */
    private void discardSavedGame(DialogInterface dialogInterface, int i) {
        SharedPreferences prefs = getSharedPreferences("CabronSaveGameFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("partida_grabada");
        editor.apply();
    }

    /**
     * Passes the ad-removal flag on to the game screen, and shows an interstitial first only when
     * shouldShowAd allows it.
     */
    private void resumeSavedGame(DialogInterface dialogInterface, int i) {
        Intent nextActivity = new Intent(this, MeldetixActivity.class);
        nextActivity.putExtra("ixrabex.meldetix.sin_anuncios", adsRemoved);
        if (shouldShowAd()) {
            startWithAd(nextActivity);
        } else {
            startActivity(nextActivity);
        }
    }

    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Same steps as onConsentGiven: it stores consent, logs it and runs the startup check again,
     * which now gets past the consent gate.
     */
    private void onConsentAccepted(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("init", Context.MODE_PRIVATE).edit();
        editor.putBoolean("consentimiento", true);
        editor.apply();
        analytics.logEvent("consentimiento", null);
        checkStartupDialogs();
    }

    /**
     * Second chance after a decline: the consent layout is shown again with an exit button that
     * finishes the activity and an accept button that stores consent. It cannot be cancelled, so
     * one of the two must be picked.
     */
    private void showConsentDetails(ViewGroup root, String title, DialogInterface dialog, int which) {
        View layout =
                LayoutInflater.from(getBaseContext())
                        .inflate(
                                R.layout.layout_dar_consentimiento,
                                root,
                                false);
        TextView tv = layout.findViewById(R.id.enlace_privacidad);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(layout)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.salir,
                        (dialogInterface, i) ->
                                exitApp(dialogInterface, i))
                .setNegativeButton(
                        R.string.aceptar,
                        (dialogInterface, i) ->
                                onConsentAccepted(dialogInterface, i))
                .create()
                .show();
    }

    /**
     * Explains what declining means, then leads back to showConsentDetails; there is no path that
     * stores a refusal.
     */
    private void confirmDeclineConsent(String title, ViewGroup root, DialogInterface dialog, int which) {
        String info = getResources().getString(R.string.info_no_consentimiento);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(info)
                .setCancelable(false)
                .setNegativeButton(
                        R.string.ok,
                        (dialogInterface, i) ->
                                showConsentDetails(root, title, dialogInterface, i))
                .create()
                .show();
    }

    private void onConsentGiven(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("init", Context.MODE_PRIVATE).edit();
        editor.putBoolean("consentimiento", true);
        editor.apply();
        analytics.logEvent("consentimiento", null);
        checkStartupDialogs();
    }

    /**
     * Shows the loaded interstitial and starts the next activity only after the ad is dismissed or
     * fails to show, so the user always arrives. Without a loaded ad, or with ads removed, the
     * activity starts at once.
     */
    private void startWithAd(Intent nextActivity) {
        if ((!adsRemoved) && (interstitialAd != null)) {
            interstitialAd.setFullScreenContentCallback((new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad object is dropped once used, so the next loadInterstitial fetches a
                    // new one.
                    interstitialAd = null;
                    startActivity(nextActivity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitialAd = null;
                    startActivity(nextActivity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The show time is saved so shouldShowAd can enforce its 45-second gap, even
                    // across launches.
                    SharedPreferences prefs = getSharedPreferences("MeldetixConfigFILE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    long tiempoActual = new Date().getTime();
                    editor.putLong("timestamp_anuncio", tiempoActual);
                    editor.apply();
                }
            }));
            interstitialAd.show(this);
        } else {
            startActivity(nextActivity);
        }
    }

    /**
     * Shows a scrollable promotional image; tapping it opens the other-games link through
     * ACTION_VIEW.
     */
    private void showOtherGamesDialog()
    {
        if (!isFinishing()) {
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.otros_juegos);
            image.setOnClickListener((view) -> openOtherGames(view));
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(image);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.titulo_juegos_don_naipe)
                    .setView(scrollView)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void showNewsDialog()
    {
        if (!isFinishing()) {
            ScrollView scrollView = new ScrollView(this);
            TextView messageText = new TextView(this);
            messageText.setText(getResources().getString(R.string.mensaje_novedades));
            messageText.setPadding(25, 0, 25, 0);
            scrollView.addView(messageText);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.titulo_novedades))
                    .setView(scrollView)
                    .setPositiveButton(R.string.ok, (dial, i) -> dismissNews(dial, i))
                    .create()
                    .show();

            // Saving "mostradoV11" stops onCreate from setting showNews on later launches; the
            // news button can still open this dialog.
            showNews = false;
            SharedPreferences.Editor editor = getSharedPreferences("init", Context.MODE_PRIVATE).edit();
            editor.putBoolean("mostradoV11", true);
            editor.apply();
        }
    }

    private void askResumeGame()
    {
        if (!isFinishing()) {
            String mensaje = getResources().getString(R.string.mensaje_recuperar_partida);
            String tit = getResources().getString(R.string.titulo_recuperar_partida);
            // The positive slot carries the "no" label and discards the save, and the negative
            // slot carries "yes" and resumes the game. The dialog cannot be cancelled.
            new AlertDialog.Builder(this)
                    .setTitle(tit)
                    .setMessage(mensaje)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.no,
                            (dialogInterface, i) -> discardSavedGame(dialogInterface, i))
                    .setNegativeButton(
                            R.string.si,
                            (dialogInterface, i) -> resumeSavedGame(dialogInterface, i))
                    .create()
                    .show();
        }
    }

    private void checkStartupDialogs()
    {
        // Drops pending callbacks, such as the delayed call from onResume, so this check does not
        // run again for the same event.
        handler.removeCallbacksAndMessages(null);
        SharedPreferences prefs = getSharedPreferences("init",
                Context.MODE_PRIVATE);
        boolean consentimiento = prefs.getBoolean("consentimiento", false);
        // Without stored consent only the consent dialog is shown and the method returns, leaving
        // the buttons in their current state; the accept handlers call this method again.
        if (consentimiento == false) {
            if ((!isFinishing()) && (consentDialogShownSentinel == false)) {
                consentDialogShownSentinel = true;
                // The consent layout is inflated against the buttons' parent so its layout
                // parameters fit, without being attached to it.
                ViewGroup root = (ViewGroup) findViewById(R.id.boton_jugar).getParent();
                View layout = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.layout_dar_consentimiento, root, false);
                TextView tv = layout.findViewById(R.id.enlace_privacidad);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                String tit = getResources().getString(R.string.tit_dar_consentimiento);
                new AlertDialog.Builder(this)
                        .setTitle(tit)
                        .setView(layout)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.no,
                                (dialogInterface, i) ->
                                        confirmDeclineConsent(tit, root, dialogInterface, i))
                        .setNegativeButton(
                                R.string.aceptar,
                                (dialogInterface, i) -> onConsentGiven(dialogInterface, i))
                        .create()
                        .show();
            }
            return;
        }

        // If the billing answer has not arrived yet, the stored counter decides the ad state for
        // now; a later billing callback overwrites it.
        if (resumePending) {
            syncAdState(true, false);
        }

        // Only one startup dialog is shown per launch, in order of priority: a saved game, then
        // every tenth launch, then unseen news, and otherwise u2.d_2.d is called.
        if (startupPending && !isFinishing()) {
            startupPending = false;
            if (hasSavedGame()) {
                askResumeGame();
            } else if (everyTenthSession) {
                showOtherGamesDialog();
            } else if (showNews) {
                showNewsDialog();
            } else {
                u2.d_2.d(this);
            }
        }

        resumePending = false;
        updateButtons();
    }

    /**
     * Never with ads removed, nor within 45 seconds (45000 ms) of the last shown ad. After that
     * the chance depends on launch count: up to 20 launches probabilidad stays -1, so never; 21 to
     * 50 give nextInt(2) > 0, so 1 in 2; 51 to 100 give 2 in 3; above 100 give 3 in 4.
     */
    private boolean shouldShowAd()
    {
        if (adsRemoved) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences("MeldetixConfigFILE",
                Context.MODE_PRIVATE);
        long tiempoUltimoAnuncio = prefs.getLong("timestamp_anuncio", 0);
        long tiempoActual = new Date().getTime();
        if ((tiempoActual - tiempoUltimoAnuncio) <= 45000) {
            return false;
        }
        int probabilidad = -1;
        if (sessionCount > 100) {
            Random rn = new Random();
            probabilidad = rn.nextInt(4);
        } else if (sessionCount > 50) {
            Random rn = new Random();
            probabilidad = rn.nextInt(3);
        } else if (sessionCount > 20) {
            Random rn = new Random();
            probabilidad = rn.nextInt(2);
        }
        return probabilidad > 0;
    }

    /**
     * While either pending flag is set, the wait screen covers the menu and every button is
     * disabled. Otherwise the buttons are enabled and exactly one of the remove-ads button and the
     * subscription-management button stays visible and enabled, chosen by adsRemoved.
     */
    private void updateButtons()
    {
        if (resumePending || startupPending) {
            findViewById(R.id.screen_wait).setVisibility(View.VISIBLE);
            for (int buttonId : buttonIds) {
                findViewById(buttonId).setEnabled(false);
            }
        } else {
            for (int buttonId : buttonIds) {
                findViewById(buttonId).setEnabled(true);
            }
            if (adsRemoved) {
                findViewById(R.id.boton_sin_anuncios).setEnabled(false);
                findViewById(R.id.boton_sin_anuncios).setVisibility(View.INVISIBLE);
                findViewById(R.id.boton_subs).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.boton_sin_anuncios).setVisibility(View.VISIBLE);
                findViewById(R.id.boton_subs).setEnabled(false);
                findViewById(R.id.boton_subs).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.screen_wait).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until the SDK is ready or once ads are removed. A new ad is requested only when
     * none is held or the held one is over 30 minutes (1,800,000 ms) old; lastAdLoadTime is always
     * set when an ad is held, so the second test is never reached with it null.
     */
    private void loadInterstitial()
    {
        if (!adsInitialized || adsRemoved) {
            return;
        }
        if ((interstitialAd == null)
                || ((new Date()).getTime() - lastAdLoadTime.getTime() > 1000 * 60 * 30)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                    this,
                    getResources().getString(R.string.ad_inicio_int_unit_id),
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            lastAdLoadTime = new Date();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Branches that return handle the click themselves; the others leave nextActivity set for the
     * startActivity call at the end.
     */
    @Override
    public void onClick(View view)
    {
        Intent nextActivity;
        int buttonId = view.getId();
        // Opens the store's subscription-management page for this product and package through
        // ACTION_VIEW.
        if (buttonId == R.id.boton_subs) {
            nextActivity = new Intent(Intent.ACTION_VIEW);
            nextActivity.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=meldetix.ixrabex.subs.quitar_anuncios&package=ixrabex.meldetix"));
        } else if (buttonId == R.id.boton_sin_anuncios) {
            // The purchase flow is offered only after the store answered the purchase query and
            // the product was found; otherwise the store-unavailable message is shown.
            if (subscriptionActive && subscriptionDetails != null) {
                if (billingClient.c("subscriptions")
                        .a()
                        == 0) {
                    // The loop keeps the token of the last listed offer; with no offers the empty
                    // string is passed on.
                    String offerToken = "";
                    if (subscriptionDetails.d() != null) {
                        for (ProductDetails.SubscriptionOfferDetails offer : subscriptionDetails.d()) {
                            offerToken = offer.a();
                        }
                    }
                    h_2 productDetailsParams = h_2.o(BillingFlowParams.ProductDetailsParams
                            .a()
                            .c(subscriptionDetails)
                            .b(offerToken)
                            .a());
                    // The product and offer token go into a BillingFlowParams, which is passed
                    // with this activity to the client's d; the outcome comes back through
                    // handlePurchases.
                    BillingFlowParams flow = BillingFlowParams
                            .a()
                            .b(productDetailsParams)
                            .a();
                    billingClient.d(this, flow);
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.subscripcion_no_disponible)
                                .setNeutralButton(android.R.string.ok, null)
                                .show();
                    }
                }
            } else {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.tienda_no_disponible)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
            }
            return;
        } else if (buttonId == R.id.boton_jugar) {
            nextActivity = new Intent(this, ConfigActivity.class);
            nextActivity.putExtra("ixrabex.meldetix.sin_anuncios", adsRemoved);
            // With an ad due, startWithAd starts the settings activity itself after the ad, so the
            // method returns here.
            if (shouldShowAd()) {
                startWithAd(nextActivity);
                return;
            }
        } else if (buttonId == R.id.boton_tut) {
            analytics.logEvent("tutorial_begin", null);
            nextActivity = new Intent(this, TutorialActivity.class);
        } else if (buttonId == R.id.boton_novedades) {
            showNewsDialog();
            return;
        } else if (buttonId == R.id.boton_conectar) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.extra_compartir));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mensaje_compartir));
            nextActivity = Intent.createChooser(shareIntent, getResources().getString(R.string.titulo_compartir));
        } else if (buttonId == R.id.boton_privacidad) {
            String tit = getResources().getString(R.string.tit_politica);
            ViewGroup root = (ViewGroup) findViewById(R.id.boton_jugar).getParent();
            View layout = LayoutInflater.from(getBaseContext())
                    .inflate(R.layout.layout_ver_politica, root, false);
            TextView tv = layout.findViewById(R.id.enlace_privacidad);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(tit)
                        .setView(layout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dial, i) -> dismissPolicy(dial, i))
                        .create()
                        .show();
                return;
            }
            return;
        } else {
            return;
        }
        startActivity(nextActivity);
    }

    /**
     * Reads and updates the launch count and news flag, and schedules notifications on API level
     * 23 and up. Both pending flags are set before updateButtons so the menu stays locked until
     * queryPurchases has settled the ad state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        analytics = FirebaseAnalytics.getInstance(this);
        handler = new Handler();

        for (int buttonId : buttonIds) {
            findViewById(buttonId).setOnClickListener(this);
        }

        MobileAds.initialize(this, (initializationStatus) -> onAdsInitialized(initializationStatus));

        SharedPreferences initPrefs = getSharedPreferences("init", Context.MODE_PRIVATE);
        if (!initPrefs.getBoolean("mostradoV11", false)) {
            showNews = true;
        }
        sessionCount = initPrefs.getInt("sesiones", 0) + 1;
        SharedPreferences.Editor editor = initPrefs.edit();
        editor.putInt("sesiones", sessionCount);
        editor.apply();
        // Example: a stored count of 9 becomes 10 on this launch, 10 % 10 is 0, so the other-games
        // dialog may be picked.
        if ((sessionCount % 10) == 0) {
            everyTenthSession = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scheduleNotifications();
        }

        startupPending = true;
        resumePending = true;
        updateButtons();
        queryPurchases();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        billingClient.b();
    }

    /**
     * When the billing check is still pending, the startup check waits 3000 ms to give it time; a
     * billing callback that runs checkStartupDialogs earlier clears this delayed call.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        loadInterstitial();
        updateButtons();
        if (resumePending) {
            handler.postDelayed(() -> checkStartupDialogs(), 3000);
        } else {
            checkStartupDialogs();
        }
    }

    /**
     * Clearing the handler keeps a delayed startup check from opening dialogs after the activity
     * has stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        updateButtons();
        handler.removeCallbacksAndMessages(null);
    }
}
