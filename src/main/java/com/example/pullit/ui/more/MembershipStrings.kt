/*
 * Turns the app's chosen language setting into a paywall text bundle, or into a flag for whether
 * the app shows Chinese, for composables. Both composable helpers read the language flow from
 * AppSettings through collectAsState, so their callers recompose when the setting changes. The
 * three text bundles are fixed companion instances, and forLanguage returns one of them on each
 * call. For SYSTEM, the device default locale is read when the call runs, not stored.
 */
package com.example.pullit.ui.more

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

import com.example.pullit.data.AppLanguage
import com.example.pullit.data.AppSettings

import java.util.Locale

@Composable
fun rememberMembershipStrings(): MembershipStrings {
    val context = LocalContext.current
    // collectAsState subscribes to the language flow, so a change of setting recomposes the caller
    // and hands back a different bundle.
    val appLang by AppSettings.getInstance(context).language.collectAsState()
    return MembershipStrings.forLanguage(appLang)
}

@Composable
fun rememberAppIsChinese(): Boolean {
    val context = LocalContext.current
    val appLang by AppSettings.getInstance(context).language.collectAsState()
    return when (appLang) {
        AppLanguage.CHINESE, AppLanguage.TRADITIONAL_CHINESE -> true
        AppLanguage.ENGLISH -> false
        // SYSTEM counts as Chinese for any locale whose language is zh, Simplified or Traditional,
        // matching the Chinese branches of forLanguage; for example, zh-TW gives true here and
        // ZH_HANT there.
        AppLanguage.SYSTEM -> Locale.getDefault().language == "zh"
    }
}

/** Which section of the paywall a plan is listed in. */
enum class PaywallPlanAudience {
    INDIVIDUAL,
    GROUP
}

/**
 * Texts of the paywall. The plan names and prices themselves come from [PaywallPlanCatalog].
 */
class MembershipStrings(
    val title: String,
    val subtitle: String,
    val individualHeader: String,
    val bestValue: String,
    val statusActive: String,
    val statusFree: String,
    val purchaseNotCompleted: String,
    val close: String,
) {
    companion object {
        /**
         * Each bundle is built once, when the companion is first used, and the same instance is
         * returned to every caller.
         */
        private val EN = MembershipStrings(
            title = "Pullit Premium",
            subtitle = "Unlimited imports and every feature, on all your devices.",
            individualHeader = "Individual Plans",
            bestValue = "Best Value",
            statusActive = "Membership active",
            statusFree = "Free plan",
            purchaseNotCompleted = "The purchase was not completed.",
            close = "Close",
        )

        private val ZH = MembershipStrings(
            title = "Pullit 会员",
            subtitle = "无限导入，解锁全部功能，所有设备通用。",
            individualHeader = "个人方案",
            bestValue = "最超值",
            statusActive = "会员已生效",
            statusFree = "免费版",
            purchaseNotCompleted = "购买未完成。",
            close = "关闭",
        )

        private val ZH_HANT = MembershipStrings(
            title = "Pullit 會員",
            subtitle = "無限匯入，解鎖全部功能，所有裝置通用。",
            individualHeader = "個人方案",
            bestValue = "最超值",
            statusActive = "會員已生效",
            statusFree = "免費版",
            purchaseNotCompleted = "購買未完成。",
            close = "關閉",
        )

        /** SYSTEM follows the device locale by the same rule as PaywallPlanCatalog. */
        fun forLanguage(language: AppLanguage): MembershipStrings = when (language) {
            AppLanguage.CHINESE -> ZH
            AppLanguage.TRADITIONAL_CHINESE -> ZH_HANT
            AppLanguage.ENGLISH -> EN
            AppLanguage.SYSTEM -> {
                val locale = Locale.getDefault()
                when {
                    locale.language != "zh" -> EN
                    // Traditional text is picked by the Hant script or the TW, HK or MO region, so
                    // zh-HK gives ZH_HANT, while zh-CN or a bare zh locale gives ZH.
                    locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> ZH_HANT
                    else -> ZH
                }
            }
        }
    }
}
