/*
 * Opens a settings screen where the user can let this app autostart or run without battery
 * restrictions. It walks a fixed list of vendor activities in order, then falls back to generic
 * screens. openSettings reports how close it got: "exact" for a vendor screen or the system
 * battery-optimization list, "app" for this app's details page, and "none" when nothing could be
 * started.
 */
package app.notify

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Shortcuts into vendor autostart and battery settings. The target lists are
 * explicit component names that may be absent on a given device; the first
 * one that starts wins, and the app-details screen is the final fallback.
 */
object DeviceSettingsHelper {
    /**
     * Order is priority: the first entry whose activity starts ends the search, and entries
     * sharing a package name list alternative classes in that package.
     */
    private val autostartTargets = listOf(
        // Transsion
        "com.transsion.phonemaster" to "com.cyin.himgr.autostart.AutoStartActivity",
        "com.transsion.phonemanager" to "com.itel.autobootmanager.activity.AutoBootMgrActivity",
        // Xiaomi
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        // OPPO / ColorOS
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        // vivo / iQOO
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        // Huawei
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        // Honor
        "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
    )

    /**
     * Tried in order for "battery", before the system battery-optimization settings screen.
     */
    private val batteryTargets = listOf(
        // Xiaomi
        "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
        // Samsung
        "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.sm" to "com.samsung.android.sm.battery.ui.BatteryActivity",
        // Transsion
        "com.transsion.phonemaster" to "com.cyin.himgr.powermanager.views.activity.PowerManagerActivity",
        // OPPO / ColorOS
        "com.coloros.oppoguardelf" to "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
        "com.coloros.oppoguardelf" to "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
        // vivo
        "com.vivo.abe" to "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
    )

    /**
     * NEW_TASK lets a non-activity context start the screen; any failure, such as a missing
     * component or a SecurityException, returns false instead of throwing, and the passed intent
     * keeps the added flag.
     */
    private fun startIfResolvable(context: Context, intent: Intent): Boolean = runCatching {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    }.getOrDefault(false)

    /**
     * any() stops at the first target that starts, so later entries are never attempted once one
     * succeeds; each intent carries this app's package name and a fixed label as extras.
     */
    private fun tryTargets(context: Context, targets: List<Pair<String, String>>): Boolean =
        targets.any { (pkg, cls) ->
            startIfResolvable(
                context,
                Intent()
                    .setComponent(ComponentName(pkg, cls))
                    .putExtra("package_name", context.packageName)
                    .putExtra("package_label", "eNotif"),
            )
        }

    // Whether the app is exempt from battery optimizations.
    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    fun openSettings(context: Context, what: String): String {
        // Any value other than "autostart" or "battery" goes straight to the app-details fallback.
        if (what == "autostart") {
            if (tryTargets(context, autostartTargets)) {
                return "exact"
            }
        } else if (what == "battery") {
            if (tryTargets(context, batteryTargets)) {
                return "exact"
            }
            // The system battery-optimization settings screen also counts as "exact".
            if (startIfResolvable(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                return "exact"
            }
        }
        // Reached when no targeted screen started; opening this app's details page returns "app",
        // and if even that fails the result is "none".
        if (startIfResolvable(
                context,
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        ) {
            return "app"
        }
        return "none"
    }
}
