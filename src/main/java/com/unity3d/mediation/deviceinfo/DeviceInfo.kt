/*
 * Gathers device, screen, locale, network and app facts for the mediation SDK. Model, pixel sizes,
 * density, device type and Unity presence are read once during construction, in declaration order,
 * while orientation, network type and cleartext policy are queried on each call. createSnapshot
 * merges both kinds with a lazily cached user agent, and getBasicInfo returns a smaller subset.
 */
package com.unity3d.mediation.deviceinfo

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.util.ULocale
import android.net.ConnectivityManager
import android.os.Build
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.unity3d.mediation.logger.Logger
import java.util.Locale

internal class DeviceInfo(private val context: Context) : DeviceInfoProvider {
    private val model = Build.MODEL ?: ""
    private val manufacturer = Build.MANUFACTURER ?: ""
    private val apiLevel: Int = Build.VERSION.SDK_INT
    private val osVersion = Build.VERSION.RELEASE ?: ""
    /**
     * If display metrics are missing, density falls back to 1.0 and screen sizes to 1 pixel, so dp
     * sizes then equal pixel sizes.
     */
    private val density: Float = Resources.getSystem()?.displayMetrics?.density ?: 1.0f
    private val screenHeight = Resources.getSystem()?.displayMetrics?.heightPixels ?: 1
    private val screenWidth = Resources.getSystem()?.displayMetrics?.widthPixels ?: 1
    private var userAgent: String = ""
    /**
     * Order matters: a TV wins over a large screen, and a large screen wins over telephony.
     */
    private val deviceType = when {
        isTvUiMode() -> DeviceType.TV
        isTablet() -> DeviceType.TABLET
        isPhone() -> DeviceType.PHONE
        else -> DeviceType.OTHER
    }
    private val unityPresent = try {
        Class.forName("com.unity3d.player.UnityPlayer")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
    override val sdkVersion: String = "0.5.1"

    /**
     * Runs after sdkVersion is set because that property is declared above this block; moving the
     * property below it would log null.
     */
    init {
        Logger.info("Mediation SDK version: $sdkVersion")
    }

    override val appVersion: String = try {
        context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        Logger.fine("Failed to find package name for current application: $e")
        ""
    }

    override fun getOrientation(): Orientation {
        return when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.OTHER
        }
    }

    override fun getHeightDp(): Int {
        // Divides pixels by density and truncates, e.g. 1080 px at 2.625 gives 411 dp; a zero
        // density returns raw pixels instead of dividing.
        return if (density != 0f) {
            (screenHeight / density).toInt()
        } else {
            screenHeight
        }
    }

    override fun getWidthDp(): Int {
        return if (density != 0f) {
            (screenWidth / density).toInt()
        } else {
            screenWidth
        }
    }

    override fun createSnapshot(): DeviceSnapshot {
        // The user agent is fetched once and cached in the field. An empty result stays empty, so
        // the lookup repeats on the next snapshot. If WebView throws, the http.agent system
        // property is used instead.
        if (this.userAgent.isEmpty()) {
            this.userAgent = try {
                WebSettings.getDefaultUserAgent(context) ?: ""
            } catch (e: RuntimeException) {
                System.getProperty("http.agent") ?: ""
            }
        }
        var languageCode: String? = null
        // ICU language tags are preferred on API 24 and above. A null or empty tag falls back to
        // java.util.Locale, and a final null becomes an empty string.
        if (Build.VERSION.SDK_INT >= 24) {
            languageCode = ULocale.getDefault()?.toLanguageTag()
        }
        if (languageCode.isNullOrEmpty()) {
            languageCode = Locale.getDefault().toLanguageTag()
        }
        languageCode = languageCode ?: ""
        return DeviceSnapshot(
            manufacturer,
            model,
            apiLevel,
            osVersion,
            getNetworkType(),
            screenHeight,
            screenWidth,
            userAgent,
            languageCode,
            deviceType,
            getOrientation()
        )
    }

    fun getNetworkType(): NetworkType {
        // Wi-Fi is checked first. Any other connected active network is reported as CELLULAR, and
        // a missing service or no connected network gives OTHER.
        return if (isWifiConnected) {
            NetworkType.WIFI
        } else {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager?.activeNetworkInfo?.isConnected == true) {
                NetworkType.CELLULAR
            } else {
                NetworkType.OTHER
            }
        }
    }

    override fun getDensity(): Float {
        return density
    }

    override fun isUnityPresent(): Boolean {
        return unityPresent
    }

    /**
     * Here sdkVersion carries the Android API level, not the mediation SDK version string.
     */
    override fun getBasicInfo() = DeviceBasicInfo(
        manufacturer = manufacturer,
        model = model,
        sdkVersion = apiLevel,
        osVersion = osVersion,
        networkType = getNetworkType(),
    )

    override val isCleartextAllowed: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkSecurityPolicy.getInstance()?.isCleartextTrafficPermitted ?: false
        } else {
            true
        }

    private fun isTvUiMode(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    private fun isPhone(): Boolean {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephonyManager?.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    private fun isTablet(): Boolean {
        // The masked size is compared against LARGE, so LARGE and XLARGE count as tablets. A
        // missing configuration gives -1 and therefore false.
        val screenLayout = context.resources?.configuration?.screenLayout
            ?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            ?: -1

        @Suppress("DEPRECATION")
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    val isWifiConnected: Boolean
        get() {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            @Suppress("DEPRECATION")
            if (cm != null) {
                val activeNetwork = cm.activeNetworkInfo
                if (activeNetwork != null) {
                    // Only a connected active network of Wi-Fi type counts. A missing service or
                    // no active network returns false.
                    return (activeNetwork.isConnected &&
                        activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                }
            }

            return false
        }
}
