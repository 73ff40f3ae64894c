/*
 * Builds the paywall's plan cards and group heading text from hard-coded product ids, titles and
 * prices in three text variants. Each public function first resolves the AppLanguage to one
 * variant through variant, then picks every string with a when on that variant. With SYSTEM the
 * variant follows the JVM default locale at call time, so results can change between calls.
 * Nothing is cached; every call builds a fresh list.
 */
package com.example.pullit.ui.more

import com.example.pullit.data.AppLanguage
import java.util.Locale

internal object PaywallPlanCatalog {
    /**
     * Each when over this enum is used as an expression with no else branch, so adding a constant
     * will not compile until every title, price and header branch covers it.
     */
    private enum class TextVariant {
        EN,
        ZH_HANS,
        ZH_HANT
    }

    /**
     * Returns the three single-person plans in the order monthly, annual, lifetime. Only the
     * annual card sets isBestValue, and none sets originalPrice.
     */
    fun individualPlans(language: AppLanguage): List<PaywallPlanCardInfo> {
        // The variant is resolved once per call, so every title and price in the list share one
        // language even if the default locale changes mid-build.
        val text = variant(language)
        return listOf(
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.monthly",
                title = when (text) {
                    TextVariant.EN -> "Monthly"
                    TextVariant.ZH_HANS -> "月付"
                    TextVariant.ZH_HANT -> "月付"
                },
                price = when (text) {
                    TextVariant.EN -> "$0.99 / mo"
                    TextVariant.ZH_HANS -> "¥8 / 月"
                    TextVariant.ZH_HANT -> "¥8 / 月"
                },
                audience = PaywallPlanAudience.INDIVIDUAL,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.annual",
                title = when (text) {
                    TextVariant.EN -> "Annual"
                    TextVariant.ZH_HANS -> "年付"
                    TextVariant.ZH_HANT -> "年付"
                },
                price = when (text) {
                    TextVariant.EN -> "$11.99 / yr"
                    TextVariant.ZH_HANS -> "¥88 / 年"
                    TextVariant.ZH_HANT -> "¥88 / 年"
                },
                isBestValue = true,
                audience = PaywallPlanAudience.INDIVIDUAL,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.lifetime",
                title = when (text) {
                    TextVariant.EN -> "Lifetime"
                    TextVariant.ZH_HANS -> "永久"
                    TextVariant.ZH_HANT -> "永久"
                },
                price = when (text) {
                    TextVariant.EN -> "$17.99 one-time"
                    TextVariant.ZH_HANS -> "¥128 · 永久"
                    TextVariant.ZH_HANT -> "¥128 · 永久"
                },
                audience = PaywallPlanAudience.INDIVIDUAL,
            )
        )
    }

    /**
     * Returns the six duo and family plans, all with the GROUP audience: duo monthly, duo annual,
     * family monthly, family annual, then duo lifetime and family lifetime. None is marked
     * isBestValue.
     */
    fun groupPlans(language: AppLanguage): List<PaywallPlanCardInfo> {
        val text = variant(language)
        return listOf(
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.duoMonthly",
                title = when (text) {
                    TextVariant.EN -> "Duo Monthly Membership"
                    TextVariant.ZH_HANS -> "双人月会员"
                    // From here on the Traditional titles use different character forms from the
                    // Simplified ones, while most prices stay identical across both.
                    TextVariant.ZH_HANT -> "雙人月會員"
                },
                price = when (text) {
                    TextVariant.EN -> "$1.99 / mo"
                    TextVariant.ZH_HANS -> "¥12 / 月"
                    TextVariant.ZH_HANT -> "¥12 / 月"
                },
                audience = PaywallPlanAudience.GROUP,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.duoAnnual",
                title = when (text) {
                    TextVariant.EN -> "Duo Annual Membership"
                    TextVariant.ZH_HANS -> "双人年会员"
                    TextVariant.ZH_HANT -> "雙人年會員"
                },
                price = when (text) {
                    TextVariant.EN -> "$17.99 / yr"
                    TextVariant.ZH_HANS -> "¥128 / 年"
                    TextVariant.ZH_HANT -> "¥128 / 年"
                },
                audience = PaywallPlanAudience.GROUP,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.familyMonthly",
                title = when (text) {
                    TextVariant.EN -> "Family Monthly Membership (up to 6 people)"
                    TextVariant.ZH_HANS -> "家庭月会员（最多6人）"
                    TextVariant.ZH_HANT -> "家庭月會員（最多6人）"
                },
                price = when (text) {
                    TextVariant.EN -> "$2.99 / mo"
                    TextVariant.ZH_HANS -> "¥18 / 月"
                    TextVariant.ZH_HANT -> "¥18 / 月"
                },
                audience = PaywallPlanAudience.GROUP,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.familyYearly",
                title = when (text) {
                    TextVariant.EN -> "Family Annual Membership (up to 6 people)"
                    TextVariant.ZH_HANS -> "家庭年会员（最多6人）"
                    TextVariant.ZH_HANT -> "家庭年會員（最多6人）"
                },
                price = when (text) {
                    TextVariant.EN -> "$27.99 / yr"
                    TextVariant.ZH_HANS -> "¥198 / 年"
                    TextVariant.ZH_HANT -> "¥198 / 年"
                },
                audience = PaywallPlanAudience.GROUP,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.duoLifetime",
                title = when (text) {
                    TextVariant.EN -> "Duo Lifetime Membership"
                    TextVariant.ZH_HANS -> "双人终身会员"
                    TextVariant.ZH_HANT -> "雙人終身會員"
                },
                price = when (text) {
                    TextVariant.EN -> "$37.99 one-time"
                    TextVariant.ZH_HANS -> "¥268 一次性买断"
                    TextVariant.ZH_HANT -> "¥268 一次性買斷"
                },
                audience = PaywallPlanAudience.GROUP,
            ),
            PaywallPlanCardInfo(
                productId = "com.pullit.recipes.familyLifetime",
                title = when (text) {
                    TextVariant.EN -> "Family Lifetime Membership (up to 6 people)"
                    TextVariant.ZH_HANS -> "家庭终身会员（最多6人）"
                    TextVariant.ZH_HANT -> "家庭終身會員（最多6人）"
                },
                price = when (text) {
                    TextVariant.EN -> "$82.99 launch price"
                    TextVariant.ZH_HANS -> "¥588 首发价"
                    TextVariant.ZH_HANT -> "¥588 首發價"
                },
                originalPrice = when (text) {
                    TextVariant.EN -> "Was $96.99"
                    TextVariant.ZH_HANS -> "原价 ¥688"
                    TextVariant.ZH_HANT -> "原價 ¥688"
                },
                audience = PaywallPlanAudience.GROUP,
            )
        )
    }

    /**
     * Goes through the same variant mapping as the cards, so the heading and the cards always come
     * out in the same language.
     */
    fun groupHeader(language: AppLanguage): String =
        when (variant(language)) {
            TextVariant.EN -> "Family / Duo Plans"
            TextVariant.ZH_HANS -> "家庭/双人 方案"
            TextVariant.ZH_HANT -> "家庭/雙人 方案"
        }

    /**
     * Explicit language choices map straight to a variant; only SYSTEM consults the device locale.
     */
    private fun variant(language: AppLanguage): TextVariant =
        when (language) {
            AppLanguage.CHINESE -> TextVariant.ZH_HANS
            AppLanguage.TRADITIONAL_CHINESE -> TextVariant.ZH_HANT
            AppLanguage.ENGLISH -> TextVariant.EN
            AppLanguage.SYSTEM -> {
                // Read on every call rather than stored, so a locale change takes effect on the
                // next request.
                val locale = Locale.getDefault()
                when {
                    // Chinese counts as Traditional when the locale names the Hant script or the
                    // TW, HK or MO region. For example, zh-Hant-CN matches on the script, zh-TW
                    // matches on the region, and zh-CN falls through to the next branch.
                    locale.language == "zh" && (locale.script == "Hant" || locale.country == "TW" || locale.country == "HK" || locale.country == "MO") -> TextVariant.ZH_HANT
                    // Any other Chinese locale gets Simplified, and every non-Chinese language,
                    // such as fr-FR, gets English.
                    locale.language == "zh" -> TextVariant.ZH_HANS
                    else -> TextVariant.EN
                }
            }
        }
}
