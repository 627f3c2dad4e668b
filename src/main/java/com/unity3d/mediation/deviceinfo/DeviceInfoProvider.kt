package com.unity3d.mediation.deviceinfo

/**
 * What the SDK knows of the device and the app.
 */
interface DeviceInfoProvider {
    /** The SDK's version. */
    val sdkVersion: String

    /** The app's version. */
    val appVersion: String

    /** Whether the app may send cleartext HTTP. */
    val isCleartextAllowed: Boolean

    /** The screen's orientation. */
    fun getOrientation(): Orientation

    /** The screen's height in dp. */
    fun getHeightDp(): Int

    /** The screen's width in dp. */
    fun getWidthDp(): Int

    /** The pixels per dp. */
    fun getDensity(): Float

    /** Whether the app runs the Unity player. */
    fun isUnityPresent(): Boolean

    /** The device as the initialization request describes it. */
    fun createSnapshot(): DeviceSnapshot

    /** The device as diagnostics describe it. */
    fun getBasicInfo(): DeviceBasicInfo
}

/** The device's form. */
enum class DeviceType { PHONE, TABLET, TV, OTHER }

/** The screen's orientation. */
enum class Orientation { PORTRAIT, LANDSCAPE, OTHER }

/** The device's connection; diagnostics map ordinal 0 to cellular and 1 to wifi. */
enum class NetworkType { CELLULAR, WIFI, OTHER }

/** The device as diagnostics describe it. */
data class DeviceBasicInfo(
    val manufacturer: String,
    val model: String,
    val sdkVersion: Int,
    val osVersion: String,
    val networkType: NetworkType,
)

/** The device as the initialization request describes it. */
data class DeviceSnapshot(
    val manufacturer: String,
    val model: String,
    val apiLevel: Int,
    val osVersion: String,
    val networkType: NetworkType,
    val screenHeight: Int,
    val screenWidth: Int,
    val userAgent: String,
    val languageCode: String,
    val deviceType: DeviceType,
    val orientation: Orientation,
)
