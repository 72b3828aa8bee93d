/*
 * Decides what to show when the user tries to leave the app: a prepared exit ad if one is ready,
 * otherwise a dialog. Callers run setup() first, then prepare() to load up to two ads in advance,
 * then present() when the user asks to exit. Ads are held in a primary and a secondary slot:
 * showing an ad or failing to load it empties its slot, and prepare() fills only empty slots. The
 * result reaches the caller through Callback, either as onExit or as onCancelled.
 */
package com.common.android.app.exitad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import app.R;

public class ExitGuard {
    /**
     * One instance per process holds all state, so setup() also replaces the activity and
     * factories used by any earlier caller.
     */
    private static ExitGuard sharedInstance = new ExitGuard();

    public static ExitGuard getInstance() {
        return sharedInstance;
    }

    public enum Type {
        ConfirmDialog,
        AdMobSafe,
    }

    public interface ExitAdFactory {
        GenericExitAd newExitAd();
    }

    public interface Callback {
        void onExit();
        void onCancelled();
    }

    /**
     * When false, d() logs nothing.
     */
    public boolean loggingEnabled;
    private final String TAG = "ExitGuard";

    /**
     * Ad loaded ahead of time for the next present(); null means the slot is empty and the next
     * prepare() may fill it.
     */
    private GenericExitAd nextPrimaryAd;
    private GenericExitAd nextSecondaryAd;

    private ExitAdFactory primaryAdFactory;
    private ExitAdFactory secondaryAdFactory;

    private Activity activity;
    private Type type;

    private ExitGuard() {
    }

    public void setup(Activity activity, ExitAdFactory primaryAdFactory, ExitAdFactory secondaryAdFactory) {
        setup(Type.ConfirmDialog, activity, primaryAdFactory, secondaryAdFactory);
    }

    /**
     * Must run before prepare() or present(), because those read the stored activity and factories
     * and askToExit() switches on the stored type.
     */
    public void setup(Type type, Activity activity, ExitAdFactory primaryAdFactory, ExitAdFactory secondaryAdFactory) {
        this.type               = type;
        this.activity           = activity;
        this.primaryAdFactory   = primaryAdFactory;
        this.secondaryAdFactory = secondaryAdFactory;
    }

    /**
     * Fills only null slots, so calling this again keeps ads that are already loading or loaded.
     */
    public void prepare() {
        if (nextPrimaryAd == null)      nextPrimaryAd   = prepare(primaryAdFactory);
        if (nextSecondaryAd == null)    nextSecondaryAd = prepare(secondaryAdFactory);
    }

    /**
     * Returns null when the factory is null, when it makes no ad, or when ad.prepare() returns
     * false; an empty slot stays empty in each case.
     */
    private GenericExitAd prepare(ExitAdFactory adFactory) {
        GenericExitAd ad = null;
        if (adFactory != null) {
            ad = adFactory.newExitAd();
            if (ad != null) {
                boolean result = ad.prepare(getActivity(), new GenericExitAd.PrepareListener() {
                    @Override
                    public void onReceiveAd(@NonNull GenericExitAd ad) {
                        d("onReceiveAd: " + ad);
                    }

                    @Override
                    public void onFailedToReceiveAd(@NonNull GenericExitAd ad) {
                        d("onFailedToReceiveAd: " + ad);
                        // This compares by identity, so it only clears a slot if the ad passes
                        // itself (or its wrapper) to the listener.
                        if (nextPrimaryAd == ad) {
                            nextPrimaryAd = null;
                        }
                        else if (nextSecondaryAd == ad) {
                            nextSecondaryAd = null;
                        }
                    }
                });
                if (!result) {
                    ad = null;
                }
            }
        }
        return ad;
    }

    /**
     * Destroys both held ads and empties the slots; a later prepare() asks the factories for new
     * ones.
     */
    public void unload() {
        unload(nextPrimaryAd); nextPrimaryAd = null;
        unload(nextSecondaryAd); nextSecondaryAd = null;
    }

    private void unload(GenericExitAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    private Activity getActivity() { return activity; }

    /**
     * Used by present(null): Exit finishes the activity, and Cancel does nothing.
     */
    private Callback defaultCallback = new Callback() {
        @Override
        public void onExit() {
            getActivity().finish();
        }

        @Override
        public void onCancelled() {}
    };

    /**
     * Tries the primary ad, then the secondary, then a dialog. For example, if the primary is
     * still loading and the secondary is ready, only the secondary slot is emptied, and the
     * primary stays for the next call.
     */
    public void present(final Callback callback) {
        if (callback == null) {
            present(defaultCallback);
        }
        else if (present(nextPrimaryAd, callback)) {
            nextPrimaryAd = null;
        }
        else if (present(nextSecondaryAd, callback)) {
            nextSecondaryAd = null;
        }
        else {
            askToExit(callback);
        }
    }

    /**
     * Returns true only if the ad exists, reports ready and show() accepts it; a false result lets
     * the caller fall through to the next option.
     */
    private boolean present(GenericExitAd ad, final Callback callback) {
        d("present " + ad + " " + (ad == null ? "" : ad.isReadyToShow()));
        return ad != null
                && ad.isReadyToShow()
                && ad.show(getActivity(), new GenericExitAd.ShowListener() {
            @Override
            public void onDismiss(@NonNull GenericExitAd ad, @NonNull GenericExitAd.DismissState state) {
                // A null state is treated as Unknown, so the switch below always hits a case.
                if (state == null) {
                    state = GenericExitAd.DismissState.Unknown;
                }

                switch (state) {
                    case Exit:
                        callback.onExit();
                        break;
                    case Cancel:
                        callback.onCancelled();
                        break;
                    // The ad could not tell whether the user wants to leave, so the user is asked
                    // with a dialog.
                    case Unknown:
                        askToExit(callback);
                        break;
                }
            }
        });
    }

    /**
     * A null type is also treated as the confirmation dialog by the default branch.
     */
    private void askToExit(Callback callback) {
        switch (type) {
            case AdMobSafe: presentLeavingAppDialog(callback); break;
            default:        presentExitConfirmationDialog(callback); break;
        }
    }

    /**
     * Shows a non-cancelable leaving-app view. One second later it reports the exit, and half a
     * second after that it closes the dialog if it is still up. The Handler is bound to the
     * calling thread's Looper.
     */
    private void presentLeavingAppDialog(final Callback callback) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.exit_ad__leaving_app, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .show();
        final Handler handler = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onExit();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            // Any exception from dismiss() is ignored, since the activity may
                            // already be finishing after onExit.
                            try { dialog.dismiss(); } catch (Exception e) {}
                        }
                    }
                }, 500);
            }
        };
        handler.postDelayed(r, 1000);
    }

    private void presentExitConfirmationDialog(final Callback callback) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.exitad_confirm_message)
                .setCancelable(false)
                .setPositiveButton(R.string.exitad_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExit();
                    }
                })
                .setNegativeButton(R.string.exitad_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fills any empty ad slot again before reporting the cancel, so the next
                        // exit attempt has ads to try.
                        prepare();
                        callback.onCancelled();
                    }
                })
                .show();
    }

    private void d(String msg) {
        if (loggingEnabled) Log.d(TAG, msg);
    }
}
