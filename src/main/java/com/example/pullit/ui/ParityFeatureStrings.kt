/*
 * Picks one of three fixed, in-memory sets of UI texts for several feature screens: English,
 * Simplified Chinese or Traditional Chinese. rememberParityFeatureStrings reads the language
 * setting from AppSettings as Compose state and passes it to ParityFeatureStrings.forLanguage,
 * which maps it to one of the three private sets. The SYSTEM choice is resolved from the JVM
 * default locale each time it is asked for. Each set bundles five per-feature holders. Text that
 * embeds a runtime value, such as an invite code or a count, is stored as a function rather than a
 * string, so each language can place the value in its own word order.
 */
package com.example.pullit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.example.pullit.data.AppLanguage
import com.example.pullit.data.AppSettings
import java.util.Locale

/**
 * Groups the five per-feature text holders so a screen can take one object for every feature.
 * Because the holders contain lambda fields, data-class equality compares those lambdas by
 * identity. Two separately built sets with identical wording would therefore be unequal; only the
 * same shared instance compares equal.
 */
data class ParityFeatureStrings(
    val scope: ScopeStrings,
    val sharedSpace: SharedSpaceStrings,
    val membershipSeats: MembershipSeatStrings,
    val cookingLog: CookingLogStrings,
    val officialCookbooks: OfficialCookbookStrings
) {
    /**
     * Holds the three text sets as private values, built once when the companion is first used.
     * Callers can reach them only through forLanguage, so every caller shares the same three
     * instances.
     */
    companion object {
        /**
         * The when has no else branch and must be exhaustive over AppLanguage. A new enum constant
         * will not compile until it gets a branch here. Each branch returns one of the shared
         * instances rather than building a new object.
         */
        fun forLanguage(language: AppLanguage): ParityFeatureStrings = when (language) {
            AppLanguage.CHINESE -> ZH
            AppLanguage.TRADITIONAL_CHINESE -> ZH_HANT
            AppLanguage.ENGLISH -> EN
            // Resolves SYSTEM from Locale.getDefault() on every call rather than caching it. A
            // change to the default locale is therefore seen the next time this runs, for example
            // on the next recomposition.
            AppLanguage.SYSTEM -> {
                val locale = Locale.getDefault()
                when {
                    // Any language other than Chinese falls back to English, including ones with
                    // no set of their own. For example, fr-FR gives EN.
                    locale.language != "zh" -> EN
                    // Traditional text is chosen when the script is explicitly Hant or the country
                    // is TW, HK or MO, even with no script set. Worked cases: zh-TW has no script
                    // but matches the country test, so it gives ZH_HANT. zh-Hant-CN matches on
                    // script and gives ZH_HANT. zh-Hans-HK also gives ZH_HANT, because the country
                    // test is OR'd and a Hans script does not override it. zh-CN and bare zh give
                    // ZH.
                    locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> ZH_HANT
                    else -> ZH
                }
            }
        }

        /**
         * English set. The lambdas substitute their arguments directly. recipesCount(12, 3, 2,
         * true) yields "12 recipes · 3 imported · 2 selected". With false it yields "12 recipes ·
         * 2 selected", ignoring the imported count. photoPick(0) returns the fixed "Choose 0-3
         * photos" prompt, and any other count returns the count text. The sharedSpace shareMessage
         * puts the link on its own line after the code.
         */
        private val EN = ParityFeatureStrings(
            scope = ScopeStrings(personal = "Personal", shared = "Shared"),
            sharedSpace = SharedSpaceStrings(
                cancel = "Cancel",
                ok = "OK",
                title = "Shared Space",
                description = "Share meal plans, recipes, and grocery lists with family or friends.",
                operationFailed = "Operation failed",
                createTitle = "Create shared space",
                joinTitle = "Have an invite code?",
                join = "Join",
                inviteCodeHint = "Invite code",
                codeCopied = "Copied",
                copy = "Copy",
                share = "Share",
                shareMessage = { code, link -> "Join my Pullit shared space with invite code: $code\n$link" },
                members = "Members",
                owner = "Owner",
                member = "Member",
                duo = "Duo",
                family = "Family",
                leaveTitle = "Leave shared space?",
                leaveMessage = "Shared local plan data will be removed from this device.",
                leaveConfirm = "Leave shared space",
                dissolveTitle = "Dissolve shared space?",
                dissolveMessage = "All members will lose access to this shared space.",
                dissolveConfirm = "Dissolve shared space"
            ),
            membershipSeats = MembershipSeatStrings(
                cancel = "Cancel",
                ok = "OK",
                title = "Membership Seats",
                subtitle = "Duo / Family Membership",
                description = "Invite members to share paid membership entitlement. Shared cookbooks and plans stay separate.",
                operationFailed = "Operation failed",
                purchaseRequired = "Buy a Duo or Family plan, or join with an invite code from the buyer.",
                joinTitle = "Enter membership invite code",
                join = "Join",
                inviteCodeHint = "Invite code",
                codeCopied = "Copied",
                copy = "Copy",
                share = "Share",
                shareMessage = { code -> "Join my Pullit Duo/Family membership with invite code: $code" },
                members = "Members",
                remove = "Remove",
                leaveMembership = "Leave membership group",
                duo = "Duo",
                family = "Family",
                month = "Monthly",
                year = "Annual",
                lifetime = "Lifetime",
                buyer = "Buyer",
                member = "Member"
            ),
            cookingLog = CookingLogStrings(
                title = "Cooking Log",
                entryCta = "Log this cook",
                entryDescription = "After cooking this recipe, save photos, notes, and adjustments for next time.",
                entryHistory = "View full history",
                photoPick = { selected -> if (selected == 0) "Choose 0-3 photos" else "$selected photos selected" },
                maxThree = "You can select up to 3 photos",
                note = "Notes, what failed, or flavor adjustments",
                reminder = "Reminder for next time",
                actualTime = "Actual time (minutes, optional)",
                actualServings = { servings -> "Actual servings: $servings" },
                save = "Save",
                cancel = "Cancel",
                done = "Done",
                historyEmpty = "No cooking logs yet",
                failed = "Failed",
                normal = "OK",
                success = "Success",
                minutes = { value -> "$value min" },
                servings = { value -> "$value servings" }
            ),
            officialCookbooks = OfficialCookbookStrings(
                hubTitle = "Official Picks",
                emptyManifest = "No official picks yet",
                loadFailed = "Load failed",
                importFailed = "Import failed",
                selectAtLeastOne = "Select at least one recipe",
                open = "Open",
                addSelected = "Add selected",
                importSelected = "Import selected",
                deselectAll = "Deselect all",
                selectAll = "Select all",
                imported = "Imported",
                recipesCount = { total, importedCount, selected, showImported ->
                    if (showImported) "$total recipes · $importedCount imported · $selected selected" else "$total recipes · $selected selected"
                }
            )
        )

        /**
         * Simplified Chinese set, filling the same fields as EN. The holders' constructors have no
         * default values, so every field must be given here. Adding a field to any holder means
         * adding it to all three sets or the code will not compile. The lambdas place values in
         * Chinese word order. For example, recipesCount(12, 3, 2, false) yields "12 道菜 · 已选 2".
         */
        private val ZH = ParityFeatureStrings(
            scope = ScopeStrings(personal = "个人", shared = "共享"),
            sharedSpace = SharedSpaceStrings(
                cancel = "取消",
                ok = "好",
                title = "共享计划",
                description = "和家人朋友共享膳食计划、菜谱和采购清单。",
                operationFailed = "操作失败",
                createTitle = "创建共享计划",
                joinTitle = "有邀请码？",
                join = "加入",
                inviteCodeHint = "邀请码",
                codeCopied = "已复制",
                copy = "复制",
                share = "分享",
                shareMessage = { code, link -> "加入我的谱提共享计划，邀请码：$code\n$link" },
                members = "成员",
                owner = "创建者",
                member = "成员",
                duo = "双人",
                family = "家庭",
                leaveTitle = "退出共享计划？",
                leaveMessage = "退出后会移除本机共享计划数据。",
                leaveConfirm = "退出共享计划",
                dissolveTitle = "解散共享计划？",
                dissolveMessage = "所有成员都会失去这个共享计划。",
                dissolveConfirm = "解散共享计划"
            ),
            membershipSeats = MembershipSeatStrings(
                cancel = "取消",
                ok = "好",
                title = "会员席位",
                subtitle = "双人/家庭会员",
                description = "邀请成员共享付费会员权益；共享食谱书和共享计划彼此独立。",
                operationFailed = "操作失败",
                purchaseRequired = "购买双人/家庭会员，或使用购买者给你的邀请码加入。",
                joinTitle = "输入会员邀请码",
                join = "加入",
                inviteCodeHint = "邀请码",
                codeCopied = "已复制",
                copy = "复制",
                share = "分享",
                shareMessage = { code -> "用邀请码加入我的谱提双人/家庭会员：$code" },
                members = "成员",
                remove = "移除",
                leaveMembership = "退出会员组",
                duo = "双人",
                family = "家庭",
                month = "月会员",
                year = "年会员",
                lifetime = "终身",
                buyer = "购买者",
                member = "成员"
            ),
            cookingLog = CookingLogStrings(
                title = "料理记录",
                entryCta = "记录这次",
                entryDescription = "做完这道菜后，记录成品照、心得和下次调整。",
                entryHistory = "查看完整历史",
                photoPick = { selected -> if (selected == 0) "选择 0-3 张照片" else "已选择 $selected 张" },
                maxThree = "最多只能选择 3 张照片",
                note = "心得、失败原因、口味调整",
                reminder = "下次提醒",
                actualTime = "实际耗时（分钟，可选）",
                actualServings = { servings -> "实际份量 $servings 人份" },
                save = "保存",
                cancel = "取消",
                done = "完成",
                historyEmpty = "还没有料理记录",
                failed = "翻车",
                normal = "一般",
                success = "成功",
                minutes = { value -> "$value 分钟" },
                servings = { value -> "$value 人份" }
            ),
            officialCookbooks = OfficialCookbookStrings(
                hubTitle = "官方推荐",
                emptyManifest = "暂无官方推荐",
                loadFailed = "加载失败",
                importFailed = "导入失败",
                selectAtLeastOne = "请至少选择一道食谱",
                open = "打开",
                addSelected = "添加选中",
                importSelected = "导入选中",
                deselectAll = "取消全选",
                selectAll = "全选",
                imported = "已导入",
                recipesCount = { total, importedCount, selected, showImported ->
                    if (showImported) "$total 道菜 · 已导入 $importedCount · 已选 $selected" else "$total 道菜 · 已选 $selected"
                }
            )
        )

        /**
         * Traditional Chinese set, mirroring ZH field by field with the same lambda shapes and
         * argument positions. Only the wording differs. recipesCount(12, 3, 2, true) yields "12 道菜
         * · 已匯入 3 · 已選 2".
         */
        private val ZH_HANT = ParityFeatureStrings(
            scope = ScopeStrings(personal = "個人", shared = "共享"),
            sharedSpace = SharedSpaceStrings(
                cancel = "取消",
                ok = "好",
                title = "共享計劃",
                description = "和家人朋友共享膳食計劃、食譜和採購清單。",
                operationFailed = "操作失敗",
                createTitle = "建立共享計劃",
                joinTitle = "有邀請碼？",
                join = "加入",
                inviteCodeHint = "邀請碼",
                codeCopied = "已複製",
                copy = "複製",
                share = "分享",
                shareMessage = { code, link -> "加入我的譜提共享計劃，邀請碼：$code\n$link" },
                members = "成員",
                owner = "建立者",
                member = "成員",
                duo = "雙人",
                family = "家庭",
                leaveTitle = "退出共享計劃？",
                leaveMessage = "退出後會移除本機共享計劃資料。",
                leaveConfirm = "退出共享計劃",
                dissolveTitle = "解散共享計劃？",
                dissolveMessage = "所有成員都會失去這個共享計劃。",
                dissolveConfirm = "解散共享計劃"
            ),
            membershipSeats = MembershipSeatStrings(
                cancel = "取消",
                ok = "好",
                title = "會員席位",
                subtitle = "雙人/家庭會員",
                description = "邀請成員共享付費會員權益；共享食譜書和共享計劃彼此獨立。",
                operationFailed = "操作失敗",
                purchaseRequired = "購買雙人/家庭會員，或使用購買者給你的邀請碼加入。",
                joinTitle = "輸入會員邀請碼",
                join = "加入",
                inviteCodeHint = "邀請碼",
                codeCopied = "已複製",
                copy = "複製",
                share = "分享",
                shareMessage = { code -> "用邀請碼加入我的譜提雙人/家庭會員：$code" },
                members = "成員",
                remove = "移除",
                leaveMembership = "退出會員組",
                duo = "雙人",
                family = "家庭",
                month = "月會員",
                year = "年會員",
                lifetime = "終身",
                buyer = "購買者",
                member = "成員"
            ),
            cookingLog = CookingLogStrings(
                title = "料理記錄",
                entryCta = "記錄這次",
                entryDescription = "做完這道菜後，記錄成品照、心得和下次調整。",
                entryHistory = "查看完整歷史",
                photoPick = { selected -> if (selected == 0) "選擇 0-3 張照片" else "已選擇 $selected 張" },
                maxThree = "最多只能選擇 3 張照片",
                note = "心得、失敗原因、口味調整",
                reminder = "下次提醒",
                actualTime = "實際耗時（分鐘，可選）",
                actualServings = { servings -> "實際份量 $servings 人份" },
                save = "儲存",
                cancel = "取消",
                done = "完成",
                historyEmpty = "還沒有料理記錄",
                failed = "翻車",
                normal = "一般",
                success = "成功",
                minutes = { value -> "$value 分鐘" },
                servings = { value -> "$value 人份" }
            ),
            officialCookbooks = OfficialCookbookStrings(
                hubTitle = "官方推薦",
                emptyManifest = "暫無官方推薦",
                loadFailed = "載入失敗",
                importFailed = "匯入失敗",
                selectAtLeastOne = "請至少選擇一道食譜",
                open = "開啟",
                addSelected = "新增選取",
                importSelected = "匯入選取",
                deselectAll = "取消全選",
                selectAll = "全選",
                imported = "已匯入",
                recipesCount = { total, importedCount, selected, showImported ->
                    if (showImported) "$total 道菜 · 已匯入 $importedCount · 已選 $selected" else "$total 道菜 · 已選 $selected"
                }
            )
        )
    }
}

/** Labels of the personal / shared scope switch. */
data class ScopeStrings(
    val personal: String,
    val shared: String
)

/**
 * Texts of the shared space screen. shareMessage takes the invite code and the app link.
 */
data class SharedSpaceStrings(
    val cancel: String,
    val ok: String,
    val title: String,
    val description: String,
    val operationFailed: String,
    val createTitle: String,
    val joinTitle: String,
    val join: String,
    val inviteCodeHint: String,
    val codeCopied: String,
    val copy: String,
    val share: String,
    val shareMessage: (String, String) -> String,
    val members: String,
    val owner: String,
    val member: String,
    val duo: String,
    val family: String,
    val leaveTitle: String,
    val leaveMessage: String,
    val leaveConfirm: String,
    val dissolveTitle: String,
    val dissolveMessage: String,
    val dissolveConfirm: String
)

/**
 * Texts of the membership seat group. shareMessage takes the invite code.
 */
data class MembershipSeatStrings(
    val cancel: String,
    val ok: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val operationFailed: String,
    val purchaseRequired: String,
    val joinTitle: String,
    val join: String,
    val inviteCodeHint: String,
    val codeCopied: String,
    val copy: String,
    val share: String,
    val shareMessage: (String) -> String,
    val members: String,
    val remove: String,
    val leaveMembership: String,
    val duo: String,
    val family: String,
    val month: String,
    val year: String,
    val lifetime: String,
    val buyer: String,
    val member: String
)

/**
 * Texts of the cooking log section and its dialogs. photoPick takes the number of photos chosen;
 * actualServings, minutes and servings take the value to show.
 */
data class CookingLogStrings(
    val title: String,
    val entryCta: String,
    val entryDescription: String,
    val entryHistory: String,
    val photoPick: (Int) -> String,
    val maxThree: String,
    val note: String,
    val reminder: String,
    val actualTime: String,
    val actualServings: (Int) -> String,
    val save: String,
    val cancel: String,
    val done: String,
    val historyEmpty: String,
    val failed: String,
    val normal: String,
    val success: String,
    val minutes: (Int) -> String,
    val servings: (Int) -> String
)

/**
 * Texts of the official cookbooks sheet. recipesCount takes the total, imported and selected
 * counts and whether to show the imported count.
 */
data class OfficialCookbookStrings(
    val hubTitle: String,
    val emptyManifest: String,
    val loadFailed: String,
    val importFailed: String,
    val selectAtLeastOne: String,
    val open: String,
    val addSelected: String,
    val importSelected: String,
    val deselectAll: String,
    val selectAll: String,
    val imported: String,
    val recipesCount: (Int, Int, Int, Boolean) -> String
)

/**
 * Must be called from composition, because it reads a CompositionLocal and collects state. The
 * caller recomposes whenever the stored language changes and then receives the matching set.
 */
@Composable
fun rememberParityFeatureStrings(): ParityFeatureStrings {
    // The context is used only to reach the AppSettings instance through getInstance.
    val context = LocalContext.current
    // collectAsState with no initial value is the StateFlow overload, so the first composition
    // already sees the flow's current language rather than a placeholder. Reading .value here
    // subscribes this composition, so a new language triggers recomposition of the caller.
    val language = AppSettings.getInstance(context).language.collectAsState().value
    // No remember is needed around this call. forLanguage only selects one of the prebuilt
    // instances, so each recomposition returns an existing object instead of building new texts.
    return ParityFeatureStrings.forLanguage(language)
}
