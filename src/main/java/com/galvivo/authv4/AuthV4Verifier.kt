/*
 * Detects whether the app was freshly installed or updated, and whether a set of device attributes
 * differs from a copy saved earlier, using the Property store as memory between launches.
 * checkDownload compares a saved app version with the current one and keeps the current one in
 * curVersion. saveCheckDownloadResult then stores that curVersion under the key chosen by the same
 * isPrepare flag, so the check must run first or null is stored. checkDeviceChanged reads fourteen
 * current values into the object's fields and compares each with its saved copy. saveDeviceInfo
 * writes those fields back on a background thread, running the check first if it has not run yet.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

internal object AuthV4Verifier {
	/**
	 * Set by checkDownload and checkDeviceChanged and persisted by saveCheckDownloadResult and
	 * saveDeviceInfo, so it is null until one of the checks has run.
	 */
	var curVersion: String? = null
		private set

	fun startSession() {
		AuthVerifier.startSession(true)
	}

	/**
	 * isPrepare selects which saved version key is compared; nothing is written to storage here,
	 * so repeated calls keep returning true until the result is saved.
	 */
	fun checkDownload(isPrepare: Boolean): Boolean {
		LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")

		var result = false
		var savedAppVersion: String?
		if (isPrepare) {
			savedAppVersion = Property.INSTANCE.getValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION)
		} else {
			savedAppVersion = Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)
		}

		curVersion = Android.getAppVersion()
		// Both sides are trimmed, so saved "1.2.0 " against current "1.2.0" gives false; if the
		// current version is null, any saved version counts as changed.
		if (savedAppVersion != null) {
			result =
				try {
					savedAppVersion.trim() != curVersion?.trim()
				} catch (e: Exception) {
					e.printStackTrace()
					false
				}
		} else {
			// A missing saved version is treated as a first run, and the funnel event is sent only
			// on the prepare path, on every call until saveCheckDownloadResult(true) stores a
			// version.
			if (isPrepare) {
				AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
			}
			result = true
		}

		if (result) { // true 면 새로 설치되거나 업데이트한 경우
			LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. " + curVersion)
		} else {
			LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is " + curVersion)
		}

		return result
	}

	@Synchronized
	fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
		LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")

		if (isPrepare) {
			Property.INSTANCE.setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion)
		} else {
			Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
		}

		return Property.INSTANCE.writeProperties()
	}

	@Deprecated("")
	private var isCheckDeviceChangedExecuted = false

	/**
	 * Current device values captured by checkDeviceChanged and written by saveDeviceInfo; each
	 * stays null until the check runs.
	 */
	var country: String? = null
		private set
	var language: String? = null
		private set
	var gameLanguage: String? = null
		private set
	var deviceModel: String? = null
		private set
	var osVersion: String? = null
		private set
	var osApiLevel: String? = null
		private set
	var isRooting: String? = null
		private set
	var advertisingId: String? = null
		private set
	var androidId: String? = null
		private set
	var mdn: String? = null
		private set
	var emulator: String? = null
		private set
	var did: String? = null
		private set
	var zone: String? = null
		private set

	@Synchronized
	@Deprecated("")
	fun checkDeviceChanged(): Boolean {
		LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")

		country = Android.getCountry() // 국가 코드
		language = Android.getLanguage() // 언어 코드
		gameLanguage = ConfigurationImpl.getHiveLanguage() //설정에서 변경한 게임 언어 코드
		deviceModel = Android.getDeviceModel()
		osVersion = Android.getOSVersion()
		osApiLevel = Android.getOSVersionCode().toString()
		isRooting = Android.isRooting().toString()
		advertisingId = Android.getAdvertisingId()
		androidId = Android.getAndroidId()
		mdn = Android.getMobileDeviceNumber()
		emulator = Android.isEmulator()
		zone = Configuration.getZone().name
		did = Property.INSTANCE.getValue(AuthV4Keys.DID)
		curVersion = Android.getAppVersion()

		// saveDeviceInfo 에서 이 검사를 다시 실행하지 않도록 표시한다
		isCheckDeviceChangedExecuted = true

		// These are the values saved by the last saveDeviceInfo; a null saved value compares equal
		// to an empty current one.
		var oldCountry = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
		var oldLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
		var oldGameLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
		var oldDeviceModel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
		var oldOsVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
		var oldOsApiLevel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
		var oldIsRooting = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
		var oldAdvertisingId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
		var oldAndroidId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
		var oldMdn = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
		var oldEmulator = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
		var oldZone = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
		var oldDid = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
		var oldCurVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)

		// Starts from the app version check on the non-prepare key, so an install or update alone
		// reports a change; each comparison below can only turn the result on, never off.
		var result = checkDownload(false)
		if (isNotEquals(country, oldCountry)) result = true
		if (isNotEquals(language, oldLanguage)) result = true
		if (isNotEquals(gameLanguage, oldGameLanguage)) result = true
		if (isNotEquals(deviceModel, oldDeviceModel)) result = true
		if (isNotEquals(osVersion, oldOsVersion)) result = true
		if (isNotEquals(osApiLevel, oldOsApiLevel)) result = true
		if (isNotEquals(isRooting, oldIsRooting)) result = true
		if (isNotEquals(advertisingId, oldAdvertisingId)) result = true
		if (isNotEquals(androidId, oldAndroidId)) result = true
		if (isNotEquals(mdn, oldMdn)) result = true
		if (isNotEquals(emulator, oldEmulator)) result = true
		if (isNotEquals(zone, oldZone)) result = true
		if (isNotEquals(did, oldDid)) result = true
		if (isNotEquals(curVersion, oldCurVersion)) result = true

		LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $result")
		return result
	}

	/**
	 * Null and empty are treated alike: ("", null) gives false, while ("KR", null) gives true.
	 */
	private fun isNotEquals(param1: String?, param2: String?): Boolean {
		var param1 = param1
		var param2 = param2
		if (param1 == null) param1 = ""
		if (param2 == null) param2 = ""
		return param1 != param2
	}

	@Synchronized
	@Deprecated("")
	fun saveDeviceInfo() {
		LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")

		// The saving runs on a new thread so the caller returns before storage is written; because
		// checkDeviceChanged is also synchronized, the thread waits if another caller holds the
		// object lock.
		Thread {
			// Ensures the fields are filled before they are written; once the flag is set, later
			// calls save the values captured by the earlier check instead of fresh readings.
			if (!isCheckDeviceChangedExecuted) checkDeviceChanged()

			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY, country)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, language)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, gameLanguage)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, deviceModel)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, osVersion)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, osApiLevel)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, isRooting)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, advertisingId)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, androidId)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN, mdn)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR, emulator)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID, did)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE, zone)
			Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION, curVersion)

			// A single write after all setValue calls persists the whole snapshot; its result is
			// not checked here.
			Property.INSTANCE.writeProperties()
		}.start()
	}
}
