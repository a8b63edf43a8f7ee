/*
 * Reads a server language policy from JSON and works out whether an account sees Persian or
 * English. It stores the account's own choice and the resulting effective locale in one private
 * SharedPreferences file, and switches the whole app's locale through AppCompatDelegate. The usual
 * path runs in order: amnLanguagePolicy validates the payload, amnSyncLanguage records and returns
 * the effective tag, and amnApplyLanguage applies it. amnSavedLanguage and amnLocalizedContext
 * read the stored tag back later. The display helpers choose digit style and turn known Persian
 * server messages into English when a context's first locale is English. Any unknown tag falls
 * back to Persian.
 */
package com.belmeren.now.commercial

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.belmeren.now.portal.englishDigits
import com.belmeren.now.portal.ui.PortalActivity
import org.json.JSONObject
import java.util.Locale

const val AMN_LANG_FA = "fa"
const val AMN_LANG_EN = "en"
private const val AMN_DISPLAY_PREFS = "commercial_display"

/**
 * Throws PlayFailure 502 unless the policy holds together. defaultLocale must be fa or en, and
 * canChooseLanguage must be a JSON boolean. The lockedLocale key must be present even when its
 * value is null. If choosing is allowed, lockedLocale must be JSON null; if not, it must be fa or
 * en.
 */
@Throws(PlayFailure::class)
internal fun JSONObject.amnLanguagePolicy(): AmnLanguagePolicy {
    val defaultLocale = opt("defaultLocale") as? String
    val lockedLocale = opt("lockedLocale") as? String
    val canChoose = opt("canChooseLanguage") as? Boolean
    // For example, {"defaultLocale":"en","canChooseLanguage":false,"lockedLocale":null} is
    // rejected. opt returns JSONObject.NULL there, so the String cast yields null, and null is not
    // in the set.
    if (
        defaultLocale !in setOf(AMN_LANG_FA, AMN_LANG_EN) ||
        canChoose == null ||
        !has("lockedLocale") ||
        canChoose && !isNull("lockedLocale") ||
        !canChoose && lockedLocale !in setOf(AMN_LANG_FA, AMN_LANG_EN)
    ) {
        throw PlayFailure(
            502,
            "INVALID_LANGUAGE_POLICY",
            "تنظیمات زبان دریافت نشد . دوباره تلاش کنید .",
        )
    }
    // The check above makes sure defaultLocale is fa or en, so the !! cannot throw here.
    return AmnLanguagePolicy(defaultLocale!!, lockedLocale, canChoose)
}

/**
 * Only the exact string "en" gives English. null, "EN", "en-US" or any other value gives fa.
 */
internal fun amnNormalizeLanguage(value: String?): String =
    if (value == AMN_LANG_EN) AMN_LANG_EN else AMN_LANG_FA

/**
 * Priority runs lock, then the account's stored choice, then the default, and the first valid tag
 * wins. For example, (null, "en", "fa") gives en, and (null, "de", null) falls through to fa.
 */
internal fun amnResolveLanguage(lockedLocale: String?, localChoiceByAccount: String?, defaultLocale: String?): String =
    listOf(lockedLocale, localChoiceByAccount, defaultLocale).firstOrNull { it == AMN_LANG_FA || it == AMN_LANG_EN } ?: AMN_LANG_FA

/**
 * The tag is normalized first, so an invalid value applies Persian instead of being passed on.
 */
internal fun amnApplyLanguage(language: String) {
    AppCompatDelegate.setApplicationLocales(
        LocaleListCompat.forLanguageTags(amnNormalizeLanguage(language))
    )
}

/**
 * Reads the tag last written by amnSyncLanguage. A missing key normalizes to fa.
 */
internal fun amnSavedLanguage(context: Context): String =
    amnNormalizeLanguage(
        context.getSharedPreferences(AMN_DISPLAY_PREFS, Context.MODE_PRIVATE).getString("effectiveLocale", null)
    )

/**
 * Each account id gets its own key. All null-id (guest) callers share the single "guest" key.
 */
private fun amnChoiceKey(accountId: Long?): String =
    "language.account.${accountId ?: "guest"}"

/**
 * Returns the raw stored choice, not normalized, or null when this account never chose.
 */
internal fun amnSelectedLanguage(context: Context, accountId: Long?): String? =
    context.getSharedPreferences(AMN_DISPLAY_PREFS, Context.MODE_PRIVATE).getString(amnChoiceKey(accountId), null)

internal fun amnSyncLanguage(
    context: Context,
    policy: AmnLanguagePolicy,
    accountId: Long?,
    selectedLocale: String? = null,
): String {
    // One editor collects both writes so that the single apply below commits them together.
    val preferences = context.getSharedPreferences(AMN_DISPLAY_PREFS, Context.MODE_PRIVATE).edit()
    // A caller's selection counts only when the policy allows choosing. Otherwise the selection is
    // ignored and the result comes from the policy's own resolve for this account.
    val effective = if (policy.canChoose && selectedLocale != null) {
        // This throws IllegalArgumentException before apply is reached, so nothing is stored for a
        // bad tag.
        require(selectedLocale == AMN_LANG_FA || selectedLocale == AMN_LANG_EN)
        preferences.putString(amnChoiceKey(accountId), selectedLocale)
        selectedLocale
    } else {
        policy.resolve(context, accountId)
    }
    // effectiveLocale is written in both branches. This is the value amnSavedLanguage and
    // amnLocalizedContext read when given no explicit language.
    val changed = effective != amnSavedLanguage(context)
    preferences.putString("effectiveLocale", effective).apply()
    // A change relabels the notification channels that already exist in the new language.
    if (changed) {
        AmnSupportNotifications(context).refreshChannelName()
        if (context.getSystemService(NotificationManager::class.java).getNotificationChannel(AmnRentalNotifications.Channel) != null)
            AmnRentalNotifications(context).makeChannel()
    }
    return effective
}

/**
 * The default argument is evaluated at each call, so it reflects the latest saved tag. The
 * configuration is copied, so the caller's resources keep their locale. Only the returned context
 * uses the new language, and the app-wide setting is not changed.
 */
internal fun amnLocalizedContext(context: Context, language: String = amnSavedLanguage(context)): Context {
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(amnNormalizeLanguage(language)))
    return context.createConfigurationContext(configuration)
}

/**
 * Looks only at the first locale of this context's configuration. Every other language counts as
 * not English and gets Persian digits elsewhere.
 */
internal fun amnIsEnglish(context: Context): Boolean =
    context.resources.configuration.locales[0]?.language == AMN_LANG_EN

/**
 * Makes the same English-or-Persian decision as the Resources overload below, for callers that
 * hold a Context.
 */
internal fun amnFormatDigits(context: Context, value: String): String =
    if (amnIsEnglish(context)) value.englishDigits() else PortalActivity.persianDigits(value)

/**
 * Gives the same result as the Context version, for code that holds only Resources.
 */
internal fun Resources.amnFormatDigits(value: String): String =
    if (configuration.locales[0]?.language == AMN_LANG_EN) value.englishDigits()
    else PortalActivity.persianDigits(value)

internal fun amnNativeTranslate(context: Context, text: String): String {
    // Maps spelling variants onto the keys used in the message table.
    val normalized = when (text.trim()) {
        "موجودی تأییدشده را همراه درخواست ارسال کنید ." -> "موجودی تأیید شده را همراه درخواست ارسال کنید ."
        "زمان تأییدشده معتبر نیست ." -> "زمان تأیید شده معتبر نیست ."
        else -> text
    }
    // In Persian the text is returned as given, apart from the two rewritten spellings. Unmatched
    // text keeps its original surrounding whitespace.
    if (!amnIsEnglish(context)) return normalized
    // The lookup uses the trimmed text, but a miss returns the untrimmed text. For example, " نشست
    // یافت نشد ." becomes "Session not found .", while an unknown message passes through
    // unchanged.
    return amnNativeEnglishMessages[normalized.trim()] ?: normalized
}

/**
 * Keys must match the server text exactly, including the space before each period. Both spellings
 * of the request-ID message are listed so that either one translates.
 */
private val amnNativeEnglishMessages = mapOf(
    "زمان اجاره به پایان رسید ." to "Your rental time has ended .",
    "نشست بازی پایان یافت ." to "The game session has ended .",
    "اعتبار بازی به پایان رسید ." to "Your play credit has run out .",
    "نتیجه تمدید مشخص نیست . زمان اجاره را در مدیریت اجاره بررسی کنید ." to
        "The extension result is unclear . Check the rental time in Rental Management .",
    "مهلت ارتباط با سرور پایان یافت ." to "The connection to the server timed out .",
    "این اجاره دیگر فعال نیست ." to "This rental is no longer active .",
    "نشست بازی معتبر نیست ." to "The game session is not valid .",
    "پخش برای تعمیرات سرویس متوقف شد ." to "Streaming stopped for service maintenance .",
    "مدیر کنسول را آفلاین کرد ." to "An admin took the console offline .",
    "مدیر نشست بازی را پایان داد ." to "An admin ended the game session .",
    "حساب شما مسدود شده است . با پشتیبانی تماس بگیرید ." to
        "Your account has been blocked . Contact support .",
    "حساب کاربری شما مسدود شده است . برای اطلاعات بیشتر با پشتیبانی تماس بگیرید ." to
        "Your account has been blocked . Contact support for more information .",
    "مسیر مستقیم این اجاره در دسترس نیست ." to "The direct route for this rental is not available .",
    "مسیر اتصال با نشست سازگار نیست ." to "The connection method does not match this session .",
    "موجودی زمانی معتبر نیست ." to "The time balance is not valid .",
    "موجودی زمانی تغییر کرده است ." to "Your time balance has changed .",
    "تعداد ساعت باید یک عدد صحیح و مثبت باشد ." to "The number of hours must be a positive whole number .",
    "برای ادامه وارد حساب شوید ." to "Sign in to continue .",
    "پاسخ سرور بیش از حد بزرگ است ." to "The server response is too large .",
    "ارتباط با سرور انجام نشد ." to "Could not connect to the server .",
    "برای ادامه ، نسخه جدید را نصب کنید ." to "Install the new version to continue .",
    "سرویس در حال تعمیر است ." to "The service is under maintenance .",
    "سرویس در حال تعمیرات است . لطفا بعدا دوباره تلاش کنید ." to
        "The service is under maintenance . Please try again later .",
    "دوباره وارد حساب شوید ." to "Please sign in again .",
    "دسترسی لازم را ندارید ." to "You don't have the required permission .",
    "پردازش درخواست انجام نشد . دوباره تلاش کنید ." to "The request could not be processed . Please try again .",
    "درخواست معتبر نیست ." to "The request is not valid .",
    "اطلاعات ارسالی معتبر نیست ." to "The submitted information is not valid .",
    "شناسهٔ درخواست معتبر نیست ." to "The request ID is not valid .",
    "شناسه درخواست معتبر نیست ." to "The request ID is not valid .",
    "گروه فقط برای بازگرداندن زمان قابل انتخاب است ." to
        "A group can only be selected for returning time .",
    "فقط یک روش برای انتخاب زمان مشخص کنید ." to "Specify only one way to choose the time .",
    "موجودی تأیید شده را همراه درخواست ارسال کنید ." to
        "Send the confirmed balance with the request .",
    "زمان تأیید شده معتبر نیست ." to "The confirmed time is not valid .",
    "موجودی زمان قابل محاسبه نیست ." to "The time balance cannot be calculated .",
    "موجودی زمان تغییر کرده است . دوباره تأیید کنید ." to
        "Your time balance has changed . Please confirm again .",
    "این بسته در موجودی شما نیست ." to "This package is not in your balance .",
    "موجودی زمان برای این انتخاب کافی نیست ." to
        "Your time balance is not enough for this choice .",
    "مدت اجاره قابل ثبت نیست ." to "The rental duration cannot be recorded .",
    "فقط بسته ای که هنوز شروع نشده قابل بازگرداندن است ." to
        "Only a package that hasn't started yet can be returned .",
    "فقط یک زمان برای بازگرداندن انتخاب کنید ." to "Choose only one time to return .",
    "این درخواست قبلاً برای بسته یا اجارهٔ دیگری استفاده شده است ." to
        "This request has already been used for another package or rental .",
    "اجارهٔ مورد نظر در حال اجرا نیست ." to "The selected rental is not running .",
    "زمان اجاره پایان یافته است ." to "The rental time has ended .",
    "نشست یافت نشد ." to "Session not found .",
    "شروع اجاره نیاز به تأیید دارد ." to "Starting the rental requires confirmation .",
    "این شناسه برای شروع دیگری استفاده شده است ." to "This ID has been used for another start .",
    "این تلاش متعلق به دستگاه دیگری است ." to "This attempt belongs to another device .",
    "اجاره روی دستگاه دیگری فعال است ." to "The rental is active on another device .",
    "نشست دیگری برای این حساب باز است ." to "Another session is open for this account .",
    "کنسول آماده ای موجود نیست ." to "No ready console is available .",
    "دسترسی به این نشست مجاز نیست ." to "Access to this session is not allowed .",
    "دسترسی نشست پایان یافته است ." to "Session access has ended .",
    "کمی صبر کنید و دوباره تلاش کنید ." to "Please wait a moment and try again .",
    "این حساب غیر فعال است ." to "This account is inactive .",
    "انجام درخواست ممکن نشد . اتصال را بررسی و دوباره تلاش کنید ." to
        "The request could not be completed . Check your connection and try again .",
)
