/*
 * Hosts the Capacitor bridge and wires native behaviour around it. Startup runs the entitlement
 * migration and registers the plugin before the bridge boots, then sets up edge-to-edge drawing
 * and back handling. Launch extras from the first intent and from later intents are turned into
 * one action string, stored through LaunchActionPrefs, and then removed so they are not handled
 * twice. Each return to the foreground resyncs reminders, refreshes the widget and asks the
 * notification listener to rebind, and exceptions from these helpers are swallowed.
 */
package com.brinero.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ensure entitlement migration has run before the bridge boots.
        try {
            EntitlementStore.INSTANCE.ensureMigration(this);
        } catch (Exception ignored) { }

        // Register the native plugin before super.onCreate() so the
        // bridge picks it up while booting.
        registerPlugin(BrineroNativePlugin.class);
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge and apply the system-bar / cutout insets.
        applySafeArea();

        // Route the hardware back button through the JS dispatcher.
        registerBackCallback();

        // Re-bind our NotificationListener on launch when permission
        // is already granted.
        try {
            BrineroNotificationListener.requestRebindIfEnabled(this);
        } catch (Exception ignored) { }

        // Capture launch intent extras only on a fresh start, not on
        // activity recreation.
        if (savedInstanceState == null) captureLaunchAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the newest launch, and the
        // capture below then strips its extras.
        setIntent(intent);
        captureLaunchAction(intent);
    }

    /**
     * Read launch extras from the supplied intent (canonical
     * `brinero_action` first, legacy `open_profile` / `open_module` /
     * `quick_record` accepted as input) and persist them via
     * LaunchActionPrefs, together with an optional `messageId`.
     * The consumed extras are then removed from the intent.
     */
    private void captureLaunchAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("brinero_action");
        // A missing or an empty canonical extra both fall through to the legacy mapping.
        if (action == null || action.isEmpty()) {
            // Legacy compat — derive a canonical action from the older extras.
            action = workLaunchAction(intent);
        }
        // Even when no action is found, all four extras are removed, so a later read of this
        // intent sees no stale legacy flags.
        if (action == null || action.isEmpty()) {
            intent.removeExtra("brinero_action");
            intent.removeExtra("open_profile");
            intent.removeExtra("open_module");
            intent.removeExtra("quick_record");
            return;
        }
        // The default of -1 marks an absent id, and any negative value is passed to the store as
        // null rather than as a number.
        long messageId = intent.getLongExtra("messageId", -1L);
        LaunchActionPrefs.INSTANCE.write(this, action, messageId >= 0 ? messageId : null);
        intent.removeExtra("brinero_action");
        intent.removeExtra("open_profile");
        intent.removeExtra("open_module");
        intent.removeExtra("quick_record");
    }

    /**
     * Maps legacy extras to a canonical action. A quick_record flag, either a boolean or the
     * string "true" in any case, or an open_module of "record" gives open-work-record. Otherwise
     * an open_profile of "work" gives open-work, and anything else gives null. For example,
     * open_profile "work" together with open_module "record" yields open-work-record.
     */
    private String workLaunchAction(Intent intent) {
        boolean quickRecord = false;
        // A typed read that throws is treated as false instead of aborting the capture.
        try {
            quickRecord =
                intent.getBooleanExtra("quick_record", false)
                || "true".equalsIgnoreCase(intent.getStringExtra("quick_record"));
        } catch (Exception e) {
            quickRecord = false;
        }

        String openModule = intent.getStringExtra("open_module");
        if (quickRecord || "record".equals(openModule)) {
            return "open-work-record";
        }
        if ("work".equals(intent.getStringExtra("open_profile"))) {
            return "open-work";
        }
        return null;
    }

    private void applySafeArea() {
        final Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable the contrast scrim API 29+ adds over transparent bars.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // Night mode only affects the navigation-bar icon tint; the status-bar icons are always
        // set to the light style.
        final boolean isDark =
            (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(!isDark);

        View contentRoot = findViewById(android.R.id.content);
        // Without a content view there is nothing to pad, so inset handling is skipped, while the
        // bar styling above still applies.
        if (contentRoot == null) {
            return;
        }

        contentRoot.setBackgroundColor(Color.TRANSPARENT);

        // Pad left, right and bottom by the system-bar / cutout insets;
        // the top is left unpadded.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout()
            );
            // For example, a 48px gesture bar and a 32px left cutout give padding (32, 0, 0, 48).
            // Returning the insets unconsumed lets child views still see them.
            v.setPadding(bars.left, 0, bars.right, bars.bottom);
            return insets;
        });
        // This triggers an insets pass right away, so the padding applies without waiting for the
        // next layout change.
        ViewCompat.requestApplyInsets(contentRoot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuild notification reminders on app foreground.
        try {
            // Both calls share one try, so a resync failure also skips the widget refresh.
            NotificationScheduler.INSTANCE.resyncAll(this);
            // Re-paint the home-screen widget too.
            BrineroWidgetProvider.Companion.refresh(this);
        } catch (Exception ignored) { }
        try {
            BrineroNotificationListener.requestRebindIfEnabled(this);
        } catch (Exception ignored) { }
    }

    /**
     * Override the hardware back behaviour so a back press routes through
     * the JS dispatcher. If the dispatcher does not consume the press,
     * the activity is finished.
     */
    private void registerBackCallback() {
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    boolean consumed = BrineroNativePlugin.dispatchHardwareBack();
                    if (!consumed) {
                        finish();
                    }
                }
            }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
