/*
 * Holds every piece of user-visible text the app shows, one AppStrings value per language, and
 * chooses which value the UI reads. AppStrings keeps most texts as its own constructor fields. It
 * moves the rest into a MoreAppStrings held in moreTexts and exposes each of those again as a
 * read-only property, so screens reach every text the same way, e.g. strings.cookTime. Smaller
 * groups (filters, recipe menu, selection, import errors) are their own data classes nested
 * inside. appStringsFor maps an AppLanguage to one of three prebuilt sets. LocalStrings carries
 * the chosen set to composables.
 */
package com.example.pullit.ui

import androidx.compose.runtime.compositionLocalOf
import com.example.pullit.data.AppLanguage
import java.util.Locale

/**
 * A flat bag of UI texts for one language, built by naming each argument. Every field defaults to
 * empty text, or to an empty list for groceryCategories, so a set that leaves a field out shows
 * nothing there. The fields are var and the sets below are single shared instances. Assigning a
 * field at run time therefore changes that text for every reader of the set, yet Compose does not
 * see the write, because these are plain properties and not snapshot state. As a data class,
 * equals compares every constructor field, including moreTexts and, through it, its lambdas by
 * reference.
 */
data class AppStrings(
    var cancel: String = "",
    var delete: String = "",
    var remove: String = "",
    var create: String = "",
    var save: String = "",
    var back: String = "",
    var add: String = "",
    var done: String = "",
    var processing: String = "",
    var tryAgain: String = "",
    
    var filters: FilterStrings = FilterStrings(),
    
    var goodMorning: String = "",
    var goodAfternoon: String = "",
    var goodEvening: String = "",
    var allRecipes: String = "",
    var cookbooks: String = "",
    var mealPlan: String = "",
    var more: String = "",
    var searchRecipes: String = "",
    var newestFirst: String = "",
    val moreTexts: MoreAppStrings = MoreAppStrings(),
    
    
    
    
    
    
    
    var nutrition: String = "",
    var collapse: String = "",
    var expand: String = "",
    var calories: String = "",
    var protein: String = "",
    var fat: String = "",
    var carbs: String = "",
    var name: String = "",
    var amount: String = "",
    var section: String = "",
    var sectionOptional: String = "",
    var addIngredientRow: String = "",
    var addStep: String = "",
    var moveStepUp: String = "",
    var moveStepDown: String = "",
    
    var recipeRoulette: String = "",
    var noRecipesToSpin: String = "",
    var addSomeRecipes: String = "",
    var viewRecipe: String = "",
    var spinAgain: String = "",
    var tapToSpin: String = "",
    var spinToPick: String = "",
    var setTimer: String = "",
    var minutes: String = "",
    var hours: String = "",
    var seconds: String = "",
    var start: String = "",
    var pause: String = "",
    var play: String = "",
    var reset: String = "",
    
    var yourRecipeCompanion: String = "",
    var emailPlaceholder: String = "",
    var password: String = "",
    var signUp: String = "",
    var signIn: String = "",
    var alreadyHaveAccount: String = "",
    var dontHaveAccount: String = "",
    var forgotPassword: String = "",
    var resetPasswordTitle: String = "",
    var resetPasswordMessage: String = "",
    var resetSent: String = "",
    var resetSentMessage: String = "",
    var sendResetLink: String = "",
    var checkYourEmail: String = "",
    var verificationSent: String = "",
    var backToLogin: String = "",

    var authErrorInvalidCredentials: String = "",
    var authErrorUserAlreadyRegistered: String = "",
    var authErrorEmailNotConfirmed: String = "",
    var authErrorInvalidEmail: String = "",
    var authErrorWeakPassword: String = "",
    var authErrorRateLimited: String = "",
    var authErrorNetwork: String = "",
    var authErrorUnknown: String = "",
    
    var deleteAccount: String = "",
    var deleteAccountConfirmTitle: String = "",
    var deleteAccountConfirmMessage: String = "",
    var deleting: String = "",
    
    var whatShouldWeCallYou: String = "",
    var pickDisplayName: String = "",
    var displayNamePlaceholder: String = "",
    var atLeast2Chars: String = "",
    var continueBtn: String = "",

    var addAnItem: String = "",
    var noItemsYet: String = "",
    var noItemsHint: String = "",
    var toBuy: String = "",
    var bought: String = "",
    var clearBought: String = "",
    var fromMealPlan: String = "",

    var groceryOtherCategory: String = "",
    var groceryMoveToCategory: String = "",
    var groceryCategorizing: String = "",
    var groceryConfirmClearBought: String = "",
    var groceryConfirmClearAll: String = "",
    var groceryFromRecipesLabel: String = "",
    var groceryCategories: List<String> = emptyList(),
    var mealBreakfast: String = "",
    var mealLunch: String = "",
    var mealDinner: String = "",
    var mealSnack: String = "",
    var addNote: String = "",
    var syncToCalendar: String = "",

    var recipeDetail: String = "",
    var savedToRecipes: String = "",
    var saveToRecipes: String = "",
    var kcal: String = "",
    var step: String = "",

    var privacyTitle: String = "",
    var privacySubtitle: String = "",
    var privacyLocalStorageTitle: String = "",
    var privacyLocalStorageDetail: String = "",
    var privacyDataSentTitle: String = "",
    var privacyDataSentDetail: String = "",
    var privacyThirdPartyTitle: String = "",
    var privacyThirdPartyDetail: String = "",
    var privacyDataDeletionTitle: String = "",
    var privacyDataDeletionDetail: String = "",
    var privacyEncryptionTitle: String = "",
    var privacyEncryptionDetail: String = "",
    var privacyPolicyLink: String = "",
    var privacyAgreeButton: String = "",

    var cookbookRecommendTitle: String = "",
    var cookbookRecommendSubtitle: String = "",
    var recipeLabelsTitle: String = "",
    var addTagPlaceholder: String = "",
    var matchingCookbooksTitle: String = "",
    var allCookbooksTitle: String = "",
    var noMatchingCookbooks: String = "",
    var createNewCookbook: String = "",

    var updateAvailable: String = "",
    var updateMessage: String = "",
    var updateNow: String = "",
    var updateLater: String = "",
    var updateDownloading: String = "",
    var updateDownloadFailed: String = "",
    var updateInstallPermission: String = "",
    var updateOpenSettings: String = "",

    var instructionStep: String = "",
    var cuisineLabel: String = "",
    var mealTypeLabel: String = "",
    var previousStep: String = "",
    var nextStep: String = "",
    var readAloud: String = "",
    var timerDone: String = ""
) {
    // The JVM allows at most 255 constructor parameters, so part of the texts live in
    // MoreAppStrings and are read through these properties.
    val oldestFirst: String get() = moreTexts.oldestFirst
    // Each of these getters reads moreTexts on every access, so a later write to a var of
    // moreTexts shows up here too. They are not constructor parameters, so copy() cannot set them.
    // To change one, pass a new group, e.g. copy(moreTexts = moreTexts.copy(byName = "A–Z")). A
    // plain copy() shares the same moreTexts instance between original and copy, so writing a
    // field through one is visible through the other.
    val byName: String get() = moreTexts.byName
    // A fixed word with no number in it. The counted form, which inserts the number, is
    // selection.selectedCount.
    val selected: String get() = moreTexts.selected
    // Holds the same text as addToCookbookBtn in all three sets, but it is a separate field. A
    // wording change meant for both has to be made in both, in every set.
    val addToCookbook: String get() = moreTexts.addToCookbook
    val noSavedRecipes: String get() = moreTexts.noSavedRecipes
    // Like the other ...Hint fields, this pairs a short title (noSavedRecipes) with a second line
    // of guidance. Each set fills both halves.
    val noSavedRecipesHint: String get() = moreTexts.noSavedRecipesHint
    val noRecipesFound: String get() = moreTexts.noRecipesFound
    val noRecipesFoundHint: String get() = moreTexts.noRecipesFoundHint
    val noRecipes: String get() = moreTexts.noRecipes
    // The text in every set names the add control by the literal symbol "+", so it stays accurate
    // only while that control shows that symbol.
    val noRecipesHint: String get() = moreTexts.noRecipesHint
    val generatingRecipe: String get() = moreTexts.generatingRecipe
    val tapToViewRecipe: String get() = moreTexts.tapToViewRecipe
    val noCookbooks: String get() = moreTexts.noCookbooks
    val noCookbooksHint: String get() = moreTexts.noCookbooksHint
    val createCookbook: String get() = moreTexts.createCookbook
    val newCookbook: String get() = moreTexts.newCookbook
    val cookbookName: String get() = moreTexts.cookbookName
    val emptyCookbook: String get() = moreTexts.emptyCookbook
    val addRecipesFromCollection: String get() = moreTexts.addRecipesFromCollection
    val manageRecipes: String get() = moreTexts.manageRecipes
    // Holds only the words that follow a count ("recipes", "个食谱", "個食譜"), not a pattern with a
    // placeholder. The caller supplies the number and places it in front.
    val recipeCount: String get() = moreTexts.recipeCount
    // A question used as a title; the detail sentence is cannotUndo. selection.deleteConfirmBody
    // repeats that same sentence inline for the many-recipe case. Keep the two in step when
    // editing either.
    val deleteRecipe: String get() = moreTexts.deleteRecipe
    val cannotUndo: String get() = moreTexts.cannotUndo
    val ingredients: String get() = moreTexts.ingredients
    val steps: String get() = moreTexts.steps
    // A heading word ("Servings", "份量"), not the unit after a number; that unit is servingsUnit
    // further down.
    val servings: String get() = moreTexts.servings
    // Duplicates addToCookbook's text in all three sets; see the note there.
    val addToCookbookBtn: String get() = moreTexts.addToCookbookBtn
    val addToMealPlan: String get() = moreTexts.addToMealPlan
    val added: String get() = moreTexts.added
    val startCooking: String get() = moreTexts.startCooking
    // shareAsText and its hint follow the same title-plus-hint pattern as recipeMenu.shareAsImage
    // and shareAsImageHint. The other share actions in recipeMenu have only a title.
    val shareRecipe: String get() = moreTexts.shareRecipe
    val shareAsText: String get() = moreTexts.shareAsText
    val shareAsTextHint: String get() = moreTexts.shareAsTextHint
    // Returns the nested group object, not a string, so screens write recipeMenu.shareAsImage.
    // That group's fields are val, so one menu text can only be changed by assigning a new
    // RecipeMenuStrings to moreTexts.recipeMenu.
    val recipeMenu: RecipeMenuStrings get() = moreTexts.recipeMenu
    // The multi-select group; two of its members are functions of the selected count rather than
    // strings.
    val selection: SelectionStrings get() = moreTexts.selection
    // Keeps the same Latin text in all three sets, and the version text repeats the same name.
    val pullitRecipes: String get() = moreTexts.pullitRecipes
    val personalAssistant: String get() = moreTexts.personalAssistant
    val recipes: String get() = moreTexts.recipes
    val favorites: String get() = moreTexts.favorites
    val general: String get() = moreTexts.general
    val language: String get() = moreTexts.language
    val followSystem: String get() = moreTexts.followSystem
    val appearance: String get() = moreTexts.appearance
    val lightMode: String get() = moreTexts.lightMode
    val darkMode: String get() = moreTexts.darkMode
    val autoDetectClipboard: String get() = moreTexts.autoDetectClipboard
    val autoCookbookRecommend: String get() = moreTexts.autoCookbookRecommend
    val showGreeting: String get() = moreTexts.showGreeting
    val content: String get() = moreTexts.content
    val importExport: String get() = moreTexts.importExport
    val exportRecipes: String get() = moreTexts.exportRecipes
    val importRecipes: String get() = moreTexts.importRecipes
    // A plain string for the empty case. The success messages below take a count, while this one
    // and exportFailed do not.
    val noRecipesToExport: String get() = moreTexts.noRecipesToExport
    val exportFailed: String get() = moreTexts.exportFailed
    // A function type, not a string: call it with the number of recipes. exportRecipesSuccess(3)
    // gives "Exported 3 recipes" in the English set. The default in MoreAppStrings returns empty
    // text for any count.
    val exportRecipesSuccess: (Int) -> String get() = moreTexts.exportRecipesSuccess
    // Works like exportRecipesSuccess: importRecipesSuccess(12) gives "已导入 12 个食谱" in the
    // Simplified Chinese set. Each language places the number inside its own sentence.
    val importRecipesSuccess: (Int) -> String get() = moreTexts.importRecipesSuccess
    val support: String get() = moreTexts.support
    val privacyInfo: String get() = moreTexts.privacyInfo
    val privacyPolicy: String get() = moreTexts.privacyPolicy
    val feedbackGroup: String get() = moreTexts.feedbackGroup
    val rateUs: String get() = moreTexts.rateUs
    val aboutPullit: String get() = moreTexts.aboutPullit
    val account: String get() = moreTexts.account
    val email: String get() = moreTexts.email
    val displayName: String get() = moreTexts.displayName
    val signOut: String get() = moreTexts.signOut
    // A question used as a dialog title; signOutMessage is the body beneath it. Like deleteRecipe
    // and cannotUndo, title and body are separate fields.
    val signOutConfirm: String get() = moreTexts.signOutConfirm
    val signOutMessage: String get() = moreTexts.signOutMessage
    // The version number is part of the literal text, identical in all three sets. It must be
    // edited in every set by hand, since nothing here derives it from the build.
    val version: String get() = moreTexts.version
    val importRecipe: String get() = moreTexts.importRecipe
    val supportedPlatforms: String get() = moreTexts.supportedPlatforms
    // Platform names. The English set uses romanized names and the Chinese sets use native names,
    // while pinterest keeps the same Latin text in all three sets.
    val xiaohongshu: String get() = moreTexts.xiaohongshu
    val douyin: String get() = moreTexts.douyin
    val xiachufang: String get() = moreTexts.xiachufang
    val pinterest: String get() = moreTexts.pinterest
    // The two Chinese sets use different names here ("B站" and "嗶哩嗶哩"), not merely different
    // scripts of one name.
    val bilibili: String get() = moreTexts.bilibili
    val recipeSource: String get() = moreTexts.recipeSource
    // Short badge text: "NEW" in English and a single character in both Chinese sets, so its width
    // varies with the set.
    val newBadge: String get() = moreTexts.newBadge
    val shareSource: String get() = moreTexts.shareSource
    val pasteLink: String get() = moreTexts.pasteLink
    val paste: String get() = moreTexts.paste
    val orImportFrom: String get() = moreTexts.orImportFrom
    val photo: String get() = moreTexts.photo
    val text: String get() = moreTexts.text
    val link: String get() = moreTexts.link
    // In both Chinese sets photo and image hold the same text ("图片" / "圖片"). A screen that shows
    // both labels together cannot tell them apart in Chinese.
    val image: String get() = moreTexts.image
    val pasteRecipeText: String get() = moreTexts.pasteRecipeText
    val changeImage: String get() = moreTexts.changeImage
    val chooseImage: String get() = moreTexts.chooseImage
    val selectedImage: String get() = moreTexts.selectedImage
    val joinSharedCookbook: String get() = moreTexts.joinSharedCookbook
    // Returns the import-error group. Its fields are val, so changes go through a new
    // ImportErrorStrings assigned to moreTexts.importErrors.
    val importErrors: ImportErrorStrings get() = moreTexts.importErrors
    val weeklyPlan: String get() = moreTexts.weeklyPlan
    val groceryList: String get() = moreTexts.groceryList
    val startPlanning: String get() = moreTexts.startPlanning
    val startPlanningHint: String get() = moreTexts.startPlanningHint
    val addRecipes: String get() = moreTexts.addRecipes
    val generateGroceryList: String get() = moreTexts.generateGroceryList
    // Same text as filters.clearAll in all three sets but stored separately; strings.clearAll and
    // strings.filters.clearAll are two fields.
    val clearAll: String get() = moreTexts.clearAll
    val inPlan: String get() = moreTexts.inPlan
    val serving: String get() = moreTexts.serving
    // A unit written after a number. In the Simplified set it equals serving ("份"); the
    // Traditional set uses "份" for serving and "人份" here; English uses "serving" and "servings".
    val servingsUnit: String get() = moreTexts.servingsUnit
    val aiRecommend: String get() = moreTexts.aiRecommend
    val aiIngredientRecognition: String get() = moreTexts.aiIngredientRecognition
    val aiIngredientHint: String get() = moreTexts.aiIngredientHint
    val choosePhoto: String get() = moreTexts.choosePhoto
    val aiAnalyzing: String get() = moreTexts.aiAnalyzing
    val foundIngredients: String get() = moreTexts.foundIngredients
    val addIngredient: String get() = moreTexts.addIngredient
    val getAiSuggestions: String get() = moreTexts.getAiSuggestions
    val newPhoto: String get() = moreTexts.newPhoto
    val yourMatchingRecipes: String get() = moreTexts.yourMatchingRecipes
    val aiSuggestions: String get() = moreTexts.aiSuggestions
    val generatingSuggestions: String get() = moreTexts.generatingSuggestions
    // One of three similar fallbacks. somethingWentWrong has no retry sentence, while
    // importErrors.generic and authErrorUnknown both add "Please try again." Pick the one that
    // belongs to the feature showing the error.
    val somethingWentWrong: String get() = moreTexts.somethingWentWrong
    val confirmIngredients: String get() = moreTexts.confirmIngredients
    val retake: String get() = moreTexts.retake
    val aiGenerating: String get() = moreTexts.aiGenerating
    val aiRecipeRecommend: String get() = moreTexts.aiRecipeRecommend
    val matchesFromCollection: String get() = moreTexts.matchesFromCollection
    // Only the word that goes with a percentage ("match", "匹配"). Neither the number nor the
    // percent sign is in it; the caller adds them.
    val matchPercent: String get() = moreTexts.matchPercent
    val editRecipe: String get() = moreTexts.editRecipe
    val createRecipe: String get() = moreTexts.createRecipe
    val writeRecipeManually: String get() = moreTexts.writeRecipeManually
    val coverImage: String get() = moreTexts.coverImage
    val addCoverPhoto: String get() = moreTexts.addCoverPhoto
    val basicInfo: String get() = moreTexts.basicInfo
    // Shares its name with filters.title but holds different text ("Title" here, "Filters" there).
    // strings.title reads this one and strings.filters.title the other.
    val title: String get() = moreTexts.title
    val description: String get() = moreTexts.description
    // Same text as filters.cookTime in all three sets but a separate field, so a wording change
    // there has to be repeated here.
    val cookTime: String get() = moreTexts.cookTime
}

/** The part of [AppStrings] that its constructor has no room for. */
data class MoreAppStrings(
    var oldestFirst: String = "",
    var byName: String = "",
    var selected: String = "",
    var addToCookbook: String = "",
    var noSavedRecipes: String = "",
    var noSavedRecipesHint: String = "",
    var noRecipesFound: String = "",
    var noRecipesFoundHint: String = "",
    var noRecipes: String = "",
    var noRecipesHint: String = "",
    var generatingRecipe: String = "",
    var tapToViewRecipe: String = "",
    var noCookbooks: String = "",
    var noCookbooksHint: String = "",
    var createCookbook: String = "",
    var newCookbook: String = "",
    var cookbookName: String = "",
    var emptyCookbook: String = "",
    var addRecipesFromCollection: String = "",
    var manageRecipes: String = "",
    var recipeCount: String = "",
    var deleteRecipe: String = "",
    var cannotUndo: String = "",
    var ingredients: String = "",
    var steps: String = "",
    var servings: String = "",
    var addToCookbookBtn: String = "",
    var addToMealPlan: String = "",
    var added: String = "",
    var startCooking: String = "",
    var shareRecipe: String = "",
    var shareAsText: String = "",
    var shareAsTextHint: String = "",
    var recipeMenu: RecipeMenuStrings = RecipeMenuStrings(),
    var selection: SelectionStrings = SelectionStrings(),
    var pullitRecipes: String = "",
    var personalAssistant: String = "",
    var recipes: String = "",
    var favorites: String = "",
    var general: String = "",
    var language: String = "",
    var followSystem: String = "",
    var appearance: String = "",
    var lightMode: String = "",
    var darkMode: String = "",
    var autoDetectClipboard: String = "",
    var autoCookbookRecommend: String = "",
    var showGreeting: String = "",
    var content: String = "",
    var importExport: String = "",
    var exportRecipes: String = "",
    var importRecipes: String = "",
    var noRecipesToExport: String = "",
    var exportFailed: String = "",
    var exportRecipesSuccess: (Int) -> String = { "" },
    var importRecipesSuccess: (Int) -> String = { "" },
    var support: String = "",
    var privacyInfo: String = "",
    var privacyPolicy: String = "",
    var feedbackGroup: String = "",
    var rateUs: String = "",
    var aboutPullit: String = "",
    var account: String = "",
    var email: String = "",
    var displayName: String = "",
    var signOut: String = "",
    var signOutConfirm: String = "",
    var signOutMessage: String = "",
    var version: String = "",
    var importRecipe: String = "",
    var supportedPlatforms: String = "",
    var xiaohongshu: String = "",
    var douyin: String = "",
    var xiachufang: String = "",
    var pinterest: String = "",
    var bilibili: String = "",
    var recipeSource: String = "",
    var newBadge: String = "",
    var shareSource: String = "",
    var pasteLink: String = "",
    var paste: String = "",
    var orImportFrom: String = "",
    var photo: String = "",
    var text: String = "",
    var link: String = "",
    var image: String = "",
    var pasteRecipeText: String = "",
    var changeImage: String = "",
    var chooseImage: String = "",
    var selectedImage: String = "",
    var joinSharedCookbook: String = "",
    var importErrors: ImportErrorStrings = ImportErrorStrings(),
    var weeklyPlan: String = "",
    var groceryList: String = "",
    var startPlanning: String = "",
    var startPlanningHint: String = "",
    var addRecipes: String = "",
    var generateGroceryList: String = "",
    var clearAll: String = "",
    var inPlan: String = "",
    var serving: String = "",
    var servingsUnit: String = "",
    var aiRecommend: String = "",
    var aiIngredientRecognition: String = "",
    var aiIngredientHint: String = "",
    var choosePhoto: String = "",
    var aiAnalyzing: String = "",
    var foundIngredients: String = "",
    var addIngredient: String = "",
    var getAiSuggestions: String = "",
    var newPhoto: String = "",
    var yourMatchingRecipes: String = "",
    var aiSuggestions: String = "",
    var generatingSuggestions: String = "",
    var somethingWentWrong: String = "",
    var confirmIngredients: String = "",
    var retake: String = "",
    var aiGenerating: String = "",
    var aiRecipeRecommend: String = "",
    var matchesFromCollection: String = "",
    var matchPercent: String = "",
    var editRecipe: String = "",
    var createRecipe: String = "",
    var writeRecipeManually: String = "",
    var coverImage: String = "",
    var addCoverPhoto: String = "",
    var basicInfo: String = "",
    var title: String = "",
    var description: String = "",
    var cookTime: String = "",
)

/**
 * Labels for the recipe filter controls. Unlike AppStrings its fields are val, so a built set is
 * fixed and changes go through copy(). The time options (under15, under30, under1h, over1h) and
 * calorie options (under300 to over800) carry their limits only inside the text, e.g. "Under 15
 * min" or "800千卡以上". No number lives in this class, so rewording a label does not move a
 * threshold. The option any means no restriction ("Any", "不限").
 */
data class FilterStrings(
    val any: String = "",
    val under15: String = "",
    val under30: String = "",
    val under1h: String = "",
    val over1h: String = "",
    val under300: String = "",
    val under500: String = "",
    val under800: String = "",
    val over800: String = "",
    val cookTime: String = "",
    val calories: String = "",
    val tags: String = "",
    val sort: String = "",
    val clearAll: String = "",
    val title: String = ""
)

/**
 * Texts for the recipe action menu, reached through AppStrings.recipeMenu. Only shareAsImage has a
 * companion hint field; every other action has a title only. Defaults are empty text, as in the
 * other groups.
 */
data class RecipeMenuStrings(
    val shareAsImage: String = "",
    val shareAsImageHint: String = "",
    val openSourceUrl: String = "",
    val regenerate: String = "",
    val shareAsLink: String = "",
    val generatePoster: String = ""
)

/**
 * Multi-select texts. selectedCount and deleteConfirmBody are functions, so each language can
 * place the count where its grammar needs it: deleteConfirmBody(2) gives "Delete 2 recipes? This
 * cannot be undone." in English and "确定删除 2 个食谱？此操作无法撤销。" in Simplified Chinese. The defaults
 * return empty text for any count. Lambdas compare by reference, so two SelectionStrings with the
 * same wording but separately written lambdas are not equal.
 */
data class SelectionStrings(
    val selectedCount: (Int) -> String = { "" },
    val deleteConfirmBody: (Int) -> String = { "" },
    val deleteSelected: String = "",
    val exitSelection: String = "",
    val undo: String = ""
)

/**
 * Texts for a failed recipe import. importFailed is a general title. notAnyRecipe and
 * quotaExceeded each come with a ...Body detail text, and networkProblem, timedOut and generic are
 * single messages. pasteText and uploadPhoto label the two alternatives that notAnyRecipeBody
 * suggests. Which message a given failure shows is not decided in this class.
 */
data class ImportErrorStrings(
    val importFailed: String = "",
    val notAnyRecipe: String = "",
    val notAnyRecipeBody: String = "",
    val networkProblem: String = "",
    val timedOut: String = "",
    val generic: String = "",
    val quotaExceeded: String = "",
    val quotaExceededBody: String = "",
    val pasteText: String = "",
    val uploadPhoto: String = ""
)

/**
 * The English set, and the value LocalStrings falls back to. It is built once with the file's
 * top-level properties and shared, so every reader gets the same instance and any write to its var
 * fields is seen app-wide. The MoreAppStrings part is built inline because its fields cannot go to
 * AppStrings directly. Every argument is named, so order does not matter. instructionStep carries
 * a %d placeholder for String.format, e.g. "Step 3". groceryCategories lists five names whose
 * positions line up across all three sets, with groceryOtherCategory kept apart from the list.
 */
val EnglishStrings = AppStrings(
    cancel = "Cancel",
    delete = "Delete",
    remove = "Remove",
    create = "Create",
    save = "Save",
    back = "Back",
    add = "Add",
    done = "Done",
    processing = "Processing...",
    tryAgain = "Try Again",
    
    filters = FilterStrings(
        any = "Any",
        under15 = "Under 15 min",
        under30 = "Under 30 min",
        under1h = "Under 1 hour",
        over1h = "Over 1 hour",
        under300 = "Under 300 kcal",
        under500 = "Under 500 kcal",
        under800 = "Under 800 kcal",
        over800 = "Over 800 kcal",
        cookTime = "Cook Time",
        calories = "Calories",
        tags = "Tags",
        sort = "Sort",
        clearAll = "Clear All",
        title = "Filters"
    ),
    
    goodMorning = "Good morning",
    goodAfternoon = "Good afternoon",
    goodEvening = "Good evening",
    allRecipes = "All Recipes",
    cookbooks = "Cookbooks",
    mealPlan = "Meal Plan",
    more = "More",
    searchRecipes = "Search recipes...",
    newestFirst = "Newest first",
    moreTexts = MoreAppStrings(
    oldestFirst = "Oldest first",
    byName = "By name",
    selected = "selected",
    addToCookbook = "Add to Cookbook",
    noSavedRecipes = "No saved recipes",
    noSavedRecipesHint = "Tap the heart to save recipes you like",
    noRecipesFound = "No recipes found",
    noRecipesFoundHint = "Try other keywords",
    noRecipes = "No recipes yet",
    noRecipesHint = "Tap + to import your first recipe",
    generatingRecipe = "Generating recipe...",
    tapToViewRecipe = "Tap to view recipe",
    noCookbooks = "No cookbooks yet",
    noCookbooksHint = "Create cookbooks to organize your recipes",
    createCookbook = "Create Cookbook",
    newCookbook = "New Cookbook",
    cookbookName = "Cookbook name",
    emptyCookbook = "Empty Cookbook",
    addRecipesFromCollection = "Add recipes from your collection",
    manageRecipes = "Manage Recipes",
    recipeCount = "recipes",
    deleteRecipe = "Delete recipe?",
    cannotUndo = "This cannot be undone.",
    ingredients = "Ingredients",
    steps = "Steps",
    servings = "Servings",
    addToCookbookBtn = "Add to Cookbook",
    addToMealPlan = "Add to Meal Plan",
    added = "Added",
    startCooking = "Start Cooking",
    shareRecipe = "Share Recipe",
    shareAsText = "Share as Text",
    shareAsTextHint = "Copy recipe text content",
    recipeMenu = RecipeMenuStrings(
        shareAsImage = "Share as Image",
        shareAsImageHint = "Generate recipe card image",
        openSourceUrl = "Open Source URL",
        regenerate = "Regenerate",
        shareAsLink = "Share Link",
        generatePoster = "Generate Poster"
    ),
    selection = SelectionStrings(
        selectedCount = { count -> "$count selected" },
        deleteConfirmBody = { count -> "Delete $count recipes? This cannot be undone." },
        deleteSelected = "Delete selected",
        exitSelection = "Exit selection mode",
        undo = "Undo"
    ),
    pullitRecipes = "Pullit Recipes",
    personalAssistant = "Your personal recipe assistant",
    recipes = "Recipes",
    favorites = "Favorites",
    general = "General",
    language = "Language",
    followSystem = "Follow System",
    appearance = "Appearance",
    lightMode = "Light Mode",
    darkMode = "Dark Mode",
    autoDetectClipboard = "Auto-detect Clipboard",
    autoCookbookRecommend = "Auto-recommend Cookbook",
    showGreeting = "Show Home Greeting",
    content = "Content",
    importExport = "Import / Export",
    exportRecipes = "Export recipes",
    importRecipes = "Import recipes",
    noRecipesToExport = "No recipes to export",
    exportFailed = "Export failed",
    exportRecipesSuccess = { count -> "Exported $count recipes" },
    importRecipesSuccess = { count -> "Imported $count recipes" },
    support = "Support",
    privacyInfo = "Privacy Info",
    privacyPolicy = "Privacy Policy",
    feedbackGroup = "Feedback Group",
    rateUs = "Rate Us",
    aboutPullit = "About Pullit",
    account = "Account",
    email = "Email",
    displayName = "Display Name",
    signOut = "Sign Out",
    signOutConfirm = "Sign Out?",
    signOutMessage = "You can sign back in anytime.",
    version = "Pullit Recipes v1.3.7",
    importRecipe = "Import Recipe",
    supportedPlatforms = "Supported Platforms",
    xiaohongshu = "Xiaohongshu",
    douyin = "Douyin",
    xiachufang = "Xiachufang",
    pinterest = "Pinterest",
    bilibili = "Bilibili",
    recipeSource = "Recipe",
    newBadge = "NEW",
    shareSource = "Source",
    pasteLink = "Paste link or share text here...",
    paste = "Paste",
    orImportFrom = "Or Import From",
    photo = "Photo",
    text = "Text",
    link = "Link",
    image = "Image",
    pasteRecipeText = "Paste recipe text here...",
    changeImage = "Change Image",
    chooseImage = "Choose Image",
    selectedImage = "Selected image",
    joinSharedCookbook = "Join Shared Cookbook",
    importErrors = ImportErrorStrings(
        importFailed = "Import failed",
        notAnyRecipe = "Doesn't look like a recipe",
        notAnyRecipeBody = "The content at this link isn't a recipe. Try pasting the text directly or uploading a photo instead.",
        networkProblem = "Connection failed. Please check your internet and try again.",
        timedOut = "This is taking too long. Please try again.",
        generic = "Something went wrong. Please try again.",
        quotaExceeded = "Daily limit reached",
        quotaExceededBody = "You've used today's import allowance. Please try again tomorrow.",
        pasteText = "Paste Text",
        uploadPhoto = "Upload Photo"
    ),
    weeklyPlan = "Weekly Plan",
    groceryList = "Grocery List",
    startPlanning = "Start Planning",
    startPlanningHint = "Add recipes to plan your meals for the week",
    addRecipes = "Add Recipes",
    generateGroceryList = "Generate Grocery List",
    clearAll = "Clear All",
    inPlan = "In plan",
    serving = "serving",
    servingsUnit = "servings",
    aiRecommend = "AI Recommend",
    aiIngredientRecognition = "AI Ingredient Recognition",
    aiIngredientHint = "Take a photo of your ingredients and we'll suggest recipes you can make",
    choosePhoto = "Choose Photo",
    aiAnalyzing = "AI Analyzing...",
    foundIngredients = "Found Ingredients",
    addIngredient = "Add ingredient...",
    getAiSuggestions = "Get AI Suggestions",
    newPhoto = "New Photo",
    yourMatchingRecipes = "Your Matching Recipes",
    aiSuggestions = "AI Suggestions",
    generatingSuggestions = "Generating suggestions...",
    somethingWentWrong = "Something went wrong",
    confirmIngredients = "Confirm & Get Suggestions",
    retake = "Retake",
    aiGenerating = "Generating recipes...",
    aiRecipeRecommend = "AI Recipe Recommendations",
    matchesFromCollection = "Matches from Collection",
    matchPercent = "match",
    editRecipe = "Edit Recipe",
    createRecipe = "Create Recipe",
    writeRecipeManually = "Write recipe manually",
    coverImage = "Cover Image",
    addCoverPhoto = "Add Cover Photo",
    basicInfo = "Basic Info",
    title = "Title",
    description = "Description",
    cookTime = "Cook Time",
    ),
    
    
    
    
    
    
    
    nutrition = "Nutrition",
    collapse = "Collapse",
    expand = "Expand",
    calories = "Calories",
    protein = "Protein",
    fat = "Fat",
    carbs = "Carbs",
    name = "Name",
    amount = "Amount",
    section = "+ Section",
    sectionOptional = "Section (optional)",
    addIngredientRow = "Add Ingredient",
    addStep = "Add Step",
    moveStepUp = "Move step up",
    moveStepDown = "Move step down",
    
    recipeRoulette = "Recipe Roulette",
    noRecipesToSpin = "No recipes to spin",
    addSomeRecipes = "Add some recipes first!",
    viewRecipe = "View Recipe",
    spinAgain = "Spin Again",
    tapToSpin = "Tap to Spin",
    spinToPick = "Spin to pick!",
    setTimer = "Set Timer",
    minutes = "min",
    hours = "hr",
    seconds = "Seconds",
    start = "Start",
    pause = "Pause",
    play = "Play",
    reset = "Reset",
    
    yourRecipeCompanion = "Your recipe companion",
    emailPlaceholder = "you@example.com",
    password = "Password",
    signUp = "Sign Up",
    signIn = "Sign In",
    alreadyHaveAccount = "Already have an account? Sign In",
    dontHaveAccount = "Don't have an account? Sign Up",
    forgotPassword = "Forgot Password?",
    resetPasswordTitle = "Reset Password",
    resetPasswordMessage = "Enter your email to receive a reset link",
    resetSent = "Reset Link Sent",
    resetSentMessage = "Check your email for a password reset link",
    sendResetLink = "Send Reset Link",
    checkYourEmail = "Check Your Email",
    verificationSent = "We've sent a verification link to your email. Please verify to continue.",
    backToLogin = "Back to Login",

    authErrorInvalidCredentials = "Incorrect email or password. Please try again.",
    authErrorUserAlreadyRegistered = "This email is already registered. Try signing in instead.",
    authErrorEmailNotConfirmed = "Please verify your email before signing in.",
    authErrorInvalidEmail = "Please enter a valid email address.",
    authErrorWeakPassword = "Password must be at least 6 characters.",
    authErrorRateLimited = "Too many attempts. Please wait a moment and try again.",
    authErrorNetwork = "Unable to connect. Please check your internet connection.",
    authErrorUnknown = "Something went wrong. Please try again.",
    
    deleteAccount = "Delete Account",
    deleteAccountConfirmTitle = "Delete Account?",
    deleteAccountConfirmMessage = "This will permanently delete your account and all data. This cannot be undone.",
    deleting = "Deleting...",
    
    whatShouldWeCallYou = "What should we call you?",
    pickDisplayName = "Pick a display name for your profile.\nYou can change it later.",
    displayNamePlaceholder = "Display name",
    atLeast2Chars = "At least 2 characters",
    continueBtn = "Continue",

    addAnItem = "Add an item...",
    noItemsYet = "No items yet",
    noItemsHint = "Add items or generate from your meal plan",
    toBuy = "To Buy",
    bought = "Bought",
    clearBought = "Clear Bought",
    fromMealPlan = "From meal plan",

    groceryOtherCategory = "Other",
    groceryMoveToCategory = "Move to category",
    groceryCategorizing = "Sorting ingredients…",
    groceryConfirmClearBought = "Clear all bought items?",
    groceryConfirmClearAll = "Clear the entire grocery list?",
    groceryFromRecipesLabel = "From recipes",
    groceryCategories = listOf("Produce", "Meat & Seafood", "Dairy & Eggs", "Pantry", "Frozen"),
    mealBreakfast = "Breakfast",
    mealLunch = "Lunch",
    mealDinner = "Dinner",
    mealSnack = "Snack",
    addNote = "Add Note",
    syncToCalendar = "Sync to Calendar",

    recipeDetail = "Recipe Detail",
    savedToRecipes = "Saved to Recipes",
    saveToRecipes = "Save to Recipes",
    kcal = "kcal",
    step = "Step",

    privacyTitle = "Data & Privacy",
    privacySubtitle = "Here's how Pullit handles your data when you use AI-powered features",
    privacyLocalStorageTitle = "Local Storage",
    privacyLocalStorageDetail = "Your recipes, cookbooks, meal plans, and images are stored on your device and, when you are signed in, synced through Supabase for cross-device access.",
    privacyDataSentTitle = "Data Sent for AI Features",
    privacyDataSentDetail = "When you import via link, recognize ingredients by photo, or use AI recommendations, the relevant data (links or images) is sent to our server for processing.",
    privacyThirdPartyTitle = "Third-Party AI Services",
    privacyThirdPartyDetail = "Our server uses Groq (groq.com) and OpenRouter (openrouter.ai) to process your data for recipe generation and ingredient recognition.",
    privacyDataDeletionTitle = "Immediate Deletion",
    privacyDataDeletionDetail = "Temporary AI processing files are deleted after processing. Synced account and recipe data remains until you delete it or delete your account.",
    privacyEncryptionTitle = "Encrypted Transmission",
    privacyEncryptionDetail = "All data is transmitted via HTTPS encryption between your device and our servers.",
    privacyPolicyLink = "View Full Privacy Policy",
    privacyAgreeButton = "Agree & Continue",

    cookbookRecommendTitle = "Organize Recipe",
    cookbookRecommendSubtitle = "Add tags and select a cookbook",
    recipeLabelsTitle = "Recipe Labels",
    addTagPlaceholder = "Add tag...",
    matchingCookbooksTitle = "Matching Cookbooks",
    allCookbooksTitle = "All Cookbooks",
    noMatchingCookbooks = "No matching cookbooks found",
    createNewCookbook = "Create New Cookbook",

    updateAvailable = "Update Available",
    updateMessage = "A new version is available. Download and install it directly from the app.",
    updateNow = "Update Now",
    updateLater = "Later",
    updateDownloading = "Downloading update…",
    updateDownloadFailed = "The update could not be downloaded. Check your connection and try again.",
    updateInstallPermission = "Allow Pullit to install this update in Android settings, then return to the app.",
    updateOpenSettings = "Open Settings",

    instructionStep = "Step %d",
    cuisineLabel = "Cuisine",
    mealTypeLabel = "Meal type",
    previousStep = "Previous step",
    nextStep = "Next step",
    readAloud = "Read aloud",
    timerDone = "Timer done"
)

/**
 * The Simplified Chinese set, returned for AppLanguage.CHINESE and for zh device locales that do
 * not meet the Traditional rule. It keeps the %d placeholder in instructionStep, so format("步骤
 * %d", 3) gives "步骤 3", just as the English set does. Several texts stay identical to English,
 * such as pullitRecipes, pinterest, emailPlaceholder and the version line. Its count lambdas put a
 * space on both sides of the number, e.g. "已选择 5 项".
 */
val ChineseStrings = AppStrings(
    cancel = "取消",
    delete = "删除",
    remove = "移除",
    create = "创建",
    save = "保存",
    back = "返回",
    add = "添加",
    done = "完成",
    processing = "处理中...",
    tryAgain = "重试",
    
    filters = FilterStrings(
        any = "不限",
        under15 = "15分钟以内",
        under30 = "30分钟以内",
        under1h = "1小时以内",
        over1h = "1小时以上",
        under300 = "300千卡以下",
        under500 = "500千卡以下",
        under800 = "800千卡以下",
        over800 = "800千卡以上",
        cookTime = "烹饪时间",
        calories = "热量",
        tags = "标签",
        sort = "排序",
        clearAll = "清除全部",
        title = "筛选"
    ),
    
    goodMorning = "早上好",
    goodAfternoon = "下午好",
    goodEvening = "晚上好",
    allRecipes = "所有食谱",
    cookbooks = "食谱集",
    mealPlan = "膳食计划",
    more = "更多",
    searchRecipes = "搜索食谱...",
    newestFirst = "最新优先",
    moreTexts = MoreAppStrings(
    oldestFirst = "最旧优先",
    byName = "按名称",
    selected = "已选择",
    addToCookbook = "加入食谱集",
    noSavedRecipes = "还没有收藏的食谱",
    noSavedRecipesHint = "点击爱心收藏你喜欢的食谱",
    noRecipesFound = "没有找到相关食谱",
    noRecipesFoundHint = "试试其他关键词",
    noRecipes = "还没有食谱",
    noRecipesHint = "点击 + 导入你的第一个食谱",
    generatingRecipe = "正在生成食谱...",
    tapToViewRecipe = "点击查看食谱",
    noCookbooks = "还没有食谱集",
    noCookbooksHint = "创建食谱集来整理你的食谱",
    createCookbook = "创建食谱集",
    newCookbook = "新建食谱集",
    cookbookName = "食谱集名称",
    emptyCookbook = "空的食谱集",
    addRecipesFromCollection = "从你的食谱中添加",
    manageRecipes = "管理食谱",
    recipeCount = "个食谱",
    deleteRecipe = "删除食谱？",
    cannotUndo = "此操作无法撤销。",
    ingredients = "食材",
    steps = "步骤",
    servings = "份量",
    addToCookbookBtn = "加入食谱集",
    addToMealPlan = "加入膳食计划",
    added = "已添加",
    startCooking = "开始烹饪",
    shareRecipe = "分享食谱",
    shareAsText = "以文字分享",
    shareAsTextHint = "复制食谱文字内容",
    recipeMenu = RecipeMenuStrings(
        shareAsImage = "以图片分享",
        shareAsImageHint = "生成食谱卡片图片",
        openSourceUrl = "打开来源链接",
        regenerate = "重新生成",
        shareAsLink = "分享链接",
        generatePoster = "生成海报"
    ),
    selection = SelectionStrings(
        selectedCount = { count -> "已选择 $count 项" },
        deleteConfirmBody = { count -> "确定删除 $count 个食谱？此操作无法撤销。" },
        deleteSelected = "删除所选",
        exitSelection = "退出多选模式",
        undo = "撤销"
    ),
    pullitRecipes = "Pullit Recipes",
    personalAssistant = "你的私人食谱助手",
    recipes = "食谱",
    favorites = "收藏",
    general = "通用",
    language = "语言",
    followSystem = "跟随系统",
    appearance = "外观",
    lightMode = "浅色模式",
    darkMode = "深色模式",
    autoDetectClipboard = "自动检测剪贴板",
    autoCookbookRecommend = "自动推荐食谱集",
    showGreeting = "显示主页问候语",
    content = "内容",
    importExport = "导入 / 导出",
    exportRecipes = "导出食谱",
    importRecipes = "导入食谱",
    noRecipesToExport = "没有可导出的食谱",
    exportFailed = "导出失败",
    exportRecipesSuccess = { count -> "已导出 $count 个食谱" },
    importRecipesSuccess = { count -> "已导入 $count 个食谱" },
    support = "支持",
    privacyInfo = "隐私信息",
    privacyPolicy = "隐私政策",
    feedbackGroup = "反馈群组",
    rateUs = "给我们评分",
    aboutPullit = "关于 Pullit",
    account = "账户",
    email = "邮箱",
    displayName = "显示名称",
    signOut = "退出登录",
    signOutConfirm = "退出登录？",
    signOutMessage = "你可以随时重新登录。",
    version = "Pullit Recipes v1.3.7",
    importRecipe = "导入食谱",
    supportedPlatforms = "支持的平台",
    xiaohongshu = "小红书",
    douyin = "抖音",
    xiachufang = "下厨房",
    pinterest = "Pinterest",
    bilibili = "B站",
    recipeSource = "食谱",
    newBadge = "新",
    shareSource = "来源",
    pasteLink = "粘贴链接或分享文字...",
    paste = "粘贴",
    orImportFrom = "或从以下导入",
    photo = "图片",
    text = "文字",
    link = "链接",
    image = "图片",
    pasteRecipeText = "粘贴食谱文字...",
    changeImage = "更换图片",
    chooseImage = "选择图片",
    selectedImage = "已选图片",
    joinSharedCookbook = "加入共享食谱书",
    importErrors = ImportErrorStrings(
        importFailed = "导入失败",
        notAnyRecipe = "该内容不像是食谱",
        notAnyRecipeBody = "这个链接的内容不是食谱。试试直接粘贴文字，或者上传一张图片。",
        networkProblem = "网络连接失败，请检查网络后重试。",
        timedOut = "请求超时，请稍后重试。",
        generic = "出了点问题，请重试。",
        quotaExceeded = "今日额度已用完",
        quotaExceededBody = "你已经用完今天的导入额度，请明天再试。",
        pasteText = "粘贴文字",
        uploadPhoto = "上传图片"
    ),
    weeklyPlan = "每周计划",
    groceryList = "购物清单",
    startPlanning = "开始计划",
    startPlanningHint = "添加食谱来规划你一周的膳食",
    addRecipes = "添加食谱",
    generateGroceryList = "生成购物清单",
    clearAll = "清除全部",
    inPlan = "已计划",
    serving = "份",
    servingsUnit = "份",
    aiRecommend = "AI 推荐",
    aiIngredientRecognition = "AI 食材识别",
    aiIngredientHint = "拍一张你的食材照片，我们会推荐你能做的食谱",
    choosePhoto = "选择照片",
    aiAnalyzing = "AI 分析中...",
    foundIngredients = "识别到的食材",
    addIngredient = "添加食材...",
    getAiSuggestions = "获取 AI 建议",
    newPhoto = "新照片",
    yourMatchingRecipes = "匹配的食谱",
    aiSuggestions = "AI 建议",
    generatingSuggestions = "生成建议中...",
    somethingWentWrong = "出了点问题",
    confirmIngredients = "确认并获取建议",
    retake = "重新拍摄",
    aiGenerating = "正在生成食谱...",
    aiRecipeRecommend = "AI 食谱推荐",
    matchesFromCollection = "收藏中的匹配",
    matchPercent = "匹配",
    editRecipe = "编辑食谱",
    createRecipe = "创建食谱",
    writeRecipeManually = "手动写食谱",
    coverImage = "封面图片",
    addCoverPhoto = "添加封面",
    basicInfo = "基本信息",
    title = "标题",
    description = "描述",
    cookTime = "烹饪时间",
    ),
    
    
    
    
    
    
    
    nutrition = "营养成分",
    collapse = "收起",
    expand = "展开",
    calories = "热量",
    protein = "蛋白质",
    fat = "脂肪",
    carbs = "碳水",
    name = "名称",
    amount = "用量",
    section = "+ 分组",
    sectionOptional = "分组（可选）",
    addIngredientRow = "添加食材",
    addStep = "添加步骤",
    moveStepUp = "上移步骤",
    moveStepDown = "下移步骤",
    
    recipeRoulette = "食谱转盘",
    noRecipesToSpin = "没有可转的食谱",
    addSomeRecipes = "先添加一些食谱吧！",
    viewRecipe = "查看食谱",
    spinAgain = "再转一次",
    tapToSpin = "点击旋转",
    spinToPick = "转一转选食谱！",
    setTimer = "设置计时器",
    minutes = "分钟",
    hours = "小时",
    seconds = "秒",
    start = "开始",
    pause = "暂停",
    play = "继续",
    reset = "重置",
    
    yourRecipeCompanion = "你的食谱伴侣",
    emailPlaceholder = "you@example.com",
    password = "密码",
    signUp = "注册",
    signIn = "登录",
    alreadyHaveAccount = "已有账户？登录",
    dontHaveAccount = "没有账户？注册",
    forgotPassword = "忘记密码？",
    resetPasswordTitle = "重置密码",
    resetPasswordMessage = "输入你的邮箱以接收重置链接",
    resetSent = "重置链接已发送",
    resetSentMessage = "请查看邮箱中的密码重置链接",
    sendResetLink = "发送重置链接",
    checkYourEmail = "请查看邮箱",
    verificationSent = "我们已向你的邮箱发送验证链接，请验证后继续。",
    backToLogin = "返回登录",

    authErrorInvalidCredentials = "邮箱或密码不正确，请重试。",
    authErrorUserAlreadyRegistered = "该邮箱已注册，请直接登录。",
    authErrorEmailNotConfirmed = "请先验证邮箱后再登录。",
    authErrorInvalidEmail = "请输入有效的邮箱地址。",
    authErrorWeakPassword = "密码至少需要6个字符。",
    authErrorRateLimited = "操作过于频繁，请稍后再试。",
    authErrorNetwork = "无法连接网络，请检查你的网络连接。",
    authErrorUnknown = "出了点问题，请重试。",
    
    deleteAccount = "删除账户",
    deleteAccountConfirmTitle = "删除账户？",
    deleteAccountConfirmMessage = "这将永久删除你的账户和所有数据，此操作无法撤销。",
    deleting = "删除中...",
    
    whatShouldWeCallYou = "我们怎么称呼你？",
    pickDisplayName = "为你的个人资料选一个显示名称。\n你可以之后再修改。",
    displayNamePlaceholder = "显示名称",
    atLeast2Chars = "至少2个字符",
    continueBtn = "继续",

    addAnItem = "添加项目...",
    noItemsYet = "还没有项目",
    noItemsHint = "添加项目或从膳食计划生成",
    toBuy = "待购",
    bought = "已购",
    clearBought = "清除已购",
    fromMealPlan = "来自膳食计划",

    groceryOtherCategory = "其他",
    groceryMoveToCategory = "移动到分类",
    groceryCategorizing = "正在整理食材…",
    groceryConfirmClearBought = "清除所有已购项目？",
    groceryConfirmClearAll = "清空整个购物清单？",
    groceryFromRecipesLabel = "来自食谱",
    groceryCategories = listOf("蔬果", "肉类海鲜", "乳品蛋类", "干货调料", "冷冻食品"),
    mealBreakfast = "早餐",
    mealLunch = "午餐",
    mealDinner = "晚餐",
    mealSnack = "加餐",
    addNote = "添加备注",
    syncToCalendar = "同步到日历",

    recipeDetail = "食谱详情",
    savedToRecipes = "已保存到食谱",
    saveToRecipes = "保存到食谱",
    kcal = "千卡",
    step = "步骤",

    privacyTitle = "数据与隐私",
    privacySubtitle = "以下是 Pullit 在你使用 AI 功能时如何处理你的数据",
    privacyLocalStorageTitle = "本地存储",
    privacyLocalStorageDetail = "你的食谱、食谱集、膳食计划和图片会存储在设备上；登录后还会通过 Supabase 同步，以便跨设备使用。",
    privacyDataSentTitle = "AI 功能数据传输",
    privacyDataSentDetail = "当你通过链接导入、拍照识别食材或使用 AI 推荐时，相关数据（链接或图片）会发送至我们的服务器进行处理。",
    privacyThirdPartyTitle = "第三方 AI 服务",
    privacyThirdPartyDetail = "我们的服务器使用 Groq (groq.com) 和 OpenRouter (openrouter.ai) 处理你的数据，用于食谱生成和食材识别。",
    privacyDataDeletionTitle = "即时删除",
    privacyDataDeletionDetail = "AI 处理产生的临时文件会在处理后删除；已同步的账户和食谱数据会保留，直到你删除数据或删除账户。",
    privacyEncryptionTitle = "加密传输",
    privacyEncryptionDetail = "你的设备与我们服务器之间的所有数据传输均通过 HTTPS 加密。",
    privacyPolicyLink = "查看完整隐私政策",
    privacyAgreeButton = "同意并继续",

    cookbookRecommendTitle = "整理食谱",
    cookbookRecommendSubtitle = "添加标签并选择食谱集",
    recipeLabelsTitle = "食谱标签",
    addTagPlaceholder = "添加标签...",
    matchingCookbooksTitle = "匹配的食谱集",
    allCookbooksTitle = "所有食谱集",
    noMatchingCookbooks = "没有匹配的食谱集",
    createNewCookbook = "新建食谱集",

    updateAvailable = "发现新版本",
    updateMessage = "有新版本可用，可直接在应用内下载并安装。",
    updateNow = "立即更新",
    updateLater = "稍后",
    updateDownloading = "正在下载更新…",
    updateDownloadFailed = "更新下载失败，请检查网络后重试。",
    updateInstallPermission = "请在 Android 设置中允许谱提安装此更新，然后返回应用。",
    updateOpenSettings = "打开设置",

    instructionStep = "步骤 %d",
    cuisineLabel = "菜系",
    mealTypeLabel = "餐次",
    previousStep = "上一步",
    nextStep = "下一步",
    readAloud = "朗读",
    timerDone = "计时结束"
)

/**
 * The Traditional Chinese set, returned for AppLanguage.TRADITIONAL_CHINESE and for zh locales
 * with the Hant script or a TW, HK or MO country. It follows the Simplified set field by field in
 * traditional characters, but some wording is its own, not a character conversion. Examples are
 * goodEvening "晚安", servingsUnit "人份", selection.undo "撤回" and the full bilibili name. Like the
 * other sets it is one shared instance whose var fields are visible app-wide.
 */
val TraditionalChineseStrings = AppStrings(
    cancel = "取消",
    delete = "刪除",
    remove = "移除",
    create = "建立",
    save = "儲存",
    back = "返回",
    add = "新增",
    done = "完成",
    processing = "處理中...",
    tryAgain = "重試",
    
    filters = FilterStrings(
        any = "不限",
        under15 = "15分鐘以內",
        under30 = "30分鐘以內",
        under1h = "1小時以內",
        over1h = "1小時以上",
        under300 = "300千卡以下",
        under500 = "500千卡以下",
        under800 = "800千卡以下",
        over800 = "800千卡以上",
        cookTime = "烹飪時間",
        calories = "熱量",
        tags = "標籤",
        sort = "排序",
        clearAll = "清除全部",
        title = "篩選"
    ),
    
    goodMorning = "早安",
    goodAfternoon = "午安",
    goodEvening = "晚安",
    allRecipes = "所有食譜",
    cookbooks = "食譜集",
    mealPlan = "膳食計畫",
    more = "更多",
    searchRecipes = "搜尋食譜...",
    newestFirst = "最新優先",
    moreTexts = MoreAppStrings(
    oldestFirst = "最舊優先",
    byName = "按名稱",
    selected = "已選擇",
    addToCookbook = "加入食譜集",
    noSavedRecipes = "還沒有收藏的食譜",
    noSavedRecipesHint = "點選愛心收藏你喜歡的食譜",
    noRecipesFound = "沒有找到相關食譜",
    noRecipesFoundHint = "試試其他關鍵詞",
    noRecipes = "還沒有食譜",
    noRecipesHint = "點選 + 匯入你的第一個食譜",
    generatingRecipe = "正在生成食譜...",
    tapToViewRecipe = "點選檢視食譜",
    noCookbooks = "還沒有食譜集",
    noCookbooksHint = "建立食譜集來整理你的食譜",
    createCookbook = "建立食譜集",
    newCookbook = "新建食譜集",
    cookbookName = "食譜集名稱",
    emptyCookbook = "空的食譜集",
    addRecipesFromCollection = "從你的食譜中新增",
    manageRecipes = "管理食譜",
    recipeCount = "個食譜",
    deleteRecipe = "刪除食譜？",
    cannotUndo = "此操作無法撤銷。",
    ingredients = "食材",
    steps = "步驟",
    servings = "份量",
    addToCookbookBtn = "加入食譜集",
    addToMealPlan = "加入膳食計畫",
    added = "已新增",
    startCooking = "開始做菜",
    shareRecipe = "分享食譜",
    shareAsText = "以文字分享",
    shareAsTextHint = "複製食譜文字內容",
    recipeMenu = RecipeMenuStrings(
        shareAsImage = "以圖片分享",
        shareAsImageHint = "生成食譜卡片圖片",
        openSourceUrl = "開啟來源連結",
        regenerate = "重新生成",
        shareAsLink = "分享連結",
        generatePoster = "產生海報"
    ),
    selection = SelectionStrings(
        selectedCount = { count -> "已選擇 $count 項" },
        deleteConfirmBody = { count -> "確定刪除 $count 個食譜？此操作無法撤銷。" },
        deleteSelected = "刪除所選",
        exitSelection = "退出多選模式",
        undo = "撤回"
    ),
    pullitRecipes = "Pullit Recipes",
    personalAssistant = "你的私人食譜助手",
    recipes = "食譜",
    favorites = "收藏",
    general = "通用",
    language = "語言",
    followSystem = "跟隨系統",
    appearance = "外觀",
    lightMode = "淺色模式",
    darkMode = "深色模式",
    autoDetectClipboard = "自動檢測剪貼簿",
    autoCookbookRecommend = "自動推薦食譜集",
    showGreeting = "顯示主頁問候語",
    content = "內容",
    importExport = "匯入 / 匯出",
    exportRecipes = "匯出食譜",
    importRecipes = "匯入食譜",
    noRecipesToExport = "沒有可匯出的食譜",
    exportFailed = "匯出失敗",
    exportRecipesSuccess = { count -> "已匯出 $count 個食譜" },
    importRecipesSuccess = { count -> "已匯入 $count 個食譜" },
    support = "支援",
    privacyInfo = "隱私說明",
    privacyPolicy = "隱私政策",
    feedbackGroup = "反饋群組",
    rateUs = "給我們評分",
    aboutPullit = "關於 Pullit",
    account = "帳戶",
    email = "電子郵件",
    displayName = "顯示名稱",
    signOut = "退出登入",
    signOutConfirm = "確認退出登入？",
    signOutMessage = "你可以隨時重新登入。",
    version = "Pullit Recipes v1.3.7",
    importRecipe = "匯入食譜",
    supportedPlatforms = "支援的平臺",
    xiaohongshu = "小紅書",
    douyin = "抖音",
    xiachufang = "下廚房",
    pinterest = "Pinterest",
    bilibili = "嗶哩嗶哩",
    recipeSource = "食譜",
    newBadge = "新",
    shareSource = "來源",
    pasteLink = "貼上連結或分享文字...",
    paste = "貼上",
    orImportFrom = "或從以下匯入",
    photo = "圖片",
    text = "文字",
    link = "連結",
    image = "圖片",
    pasteRecipeText = "貼上食譜文字...",
    changeImage = "更換圖片",
    chooseImage = "選擇圖片",
    selectedImage = "已選圖片",
    joinSharedCookbook = "加入共享食譜書",
    importErrors = ImportErrorStrings(
        importFailed = "匯入失敗",
        notAnyRecipe = "該內容不像是食譜",
        notAnyRecipeBody = "這個連結的內容不是食譜。試試直接貼上文字，或者上傳一張圖片。",
        networkProblem = "網路連線失敗，請檢查網路後重試。",
        timedOut = "請求超時，請稍後重試。",
        generic = "出了點問題，請重試。",
        quotaExceeded = "今日額度已用完",
        quotaExceededBody = "你已經用完今天的匯入額度，請明天再試。",
        pasteText = "貼上文字",
        uploadPhoto = "上傳圖片"
    ),
    weeklyPlan = "每週計畫",
    groceryList = "購物清單",
    startPlanning = "開始計畫",
    startPlanningHint = "新增食譜來規劃你一週的膳食",
    addRecipes = "新增食譜",
    generateGroceryList = "生成購物清單",
    clearAll = "清除全部",
    inPlan = "已計畫",
    serving = "份",
    servingsUnit = "人份",
    aiRecommend = "AI 推薦",
    aiIngredientRecognition = "AI 食材識別",
    aiIngredientHint = "拍一張你的食材照片，我們會推薦你能做的食譜",
    choosePhoto = "選擇照片",
    aiAnalyzing = "AI 分析中...",
    foundIngredients = "識別到的食材",
    addIngredient = "新增食材...",
    getAiSuggestions = "獲取 AI 建議",
    newPhoto = "新照片",
    yourMatchingRecipes = "匹配的食譜",
    aiSuggestions = "AI 建議",
    generatingSuggestions = "生成建議中...",
    somethingWentWrong = "出了點問題",
    confirmIngredients = "確認並獲取建議",
    retake = "重新拍攝",
    aiGenerating = "正在生成食譜...",
    aiRecipeRecommend = "AI 食譜推薦",
    matchesFromCollection = "收藏中的匹配",
    matchPercent = "匹配",
    editRecipe = "編輯食譜",
    createRecipe = "建立食譜",
    writeRecipeManually = "手動寫食譜",
    coverImage = "封面圖片",
    addCoverPhoto = "新增封面",
    basicInfo = "基本資訊",
    title = "標題",
    description = "描述",
    cookTime = "烹飪時間",
    ),
    
    
    
    
    
    
    
    nutrition = "營養資訊",
    collapse = "收起",
    expand = "展開",
    calories = "熱量",
    protein = "蛋白質",
    fat = "脂肪",
    carbs = "碳水",
    name = "名稱",
    amount = "用量",
    section = "+ 分組",
    sectionOptional = "分組（可選）",
    addIngredientRow = "新增食材",
    addStep = "新增步驟",
    moveStepUp = "上移步驟",
    moveStepDown = "下移步驟",
    
    recipeRoulette = "食譜轉盤",
    noRecipesToSpin = "沒有可轉的食譜",
    addSomeRecipes = "先新增一些食譜吧！",
    viewRecipe = "檢視食譜",
    spinAgain = "再轉一次",
    tapToSpin = "點選旋轉",
    spinToPick = "轉一轉選食譜！",
    setTimer = "設定計時器",
    minutes = "分鐘",
    hours = "小時",
    seconds = "秒",
    start = "開始",
    pause = "暫停",
    play = "繼續",
    reset = "重置",
    
    yourRecipeCompanion = "你的食譜伴侶",
    emailPlaceholder = "you@example.com",
    password = "密碼",
    signUp = "註冊",
    signIn = "登入",
    alreadyHaveAccount = "已有帳戶？登入",
    dontHaveAccount = "沒有帳戶？註冊",
    forgotPassword = "忘記密碼？",
    resetPasswordTitle = "重設密碼",
    resetPasswordMessage = "輸入你的電子郵件以接收重設連結",
    resetSent = "重設連結已傳送",
    resetSentMessage = "請查看信箱中的密碼重設連結",
    sendResetLink = "發送重設連結",
    checkYourEmail = "請查收信箱",
    verificationSent = "我們已向你的信箱傳送驗證連結，請驗證後繼續。",
    backToLogin = "返回登入",

    authErrorInvalidCredentials = "電子郵件或密碼不正確，請重試。",
    authErrorUserAlreadyRegistered = "該電子郵件已註冊，請直接登入。",
    authErrorEmailNotConfirmed = "請先驗證電子郵件後再登入。",
    authErrorInvalidEmail = "請輸入有效的電子郵件地址。",
    authErrorWeakPassword = "密碼至少需要6個字元。",
    authErrorRateLimited = "操作過於頻繁，請稍後再試。",
    authErrorNetwork = "無法連線網路，請檢查你的網路連線。",
    authErrorUnknown = "出了點問題，請重試。",
    
    deleteAccount = "刪除帳戶",
    deleteAccountConfirmTitle = "刪除帳戶？",
    deleteAccountConfirmMessage = "這將永久刪除你的帳戶和所有資料，此操作無法撤銷。",
    deleting = "刪除中...",
    
    whatShouldWeCallYou = "我們怎麼稱呼你？",
    pickDisplayName = "為你的個人資料選一個顯示名稱。\n你可以之後再修改。",
    displayNamePlaceholder = "顯示名稱",
    atLeast2Chars = "至少2個字元",
    continueBtn = "繼續",

    addAnItem = "新增項目...",
    noItemsYet = "還沒有項目",
    noItemsHint = "新增項目或從膳食計畫生成",
    toBuy = "待購",
    bought = "已購",
    clearBought = "清空已購",
    fromMealPlan = "來自膳食計畫",

    groceryOtherCategory = "其他",
    groceryMoveToCategory = "移動到分類",
    groceryCategorizing = "正在整理食材…",
    groceryConfirmClearBought = "清除所有已購項目？",
    groceryConfirmClearAll = "清空整個購物清單？",
    groceryFromRecipesLabel = "來自食譜",
    groceryCategories = listOf("蔬果", "肉類海鮮", "乳品蛋類", "乾貨調料", "冷凍食品"),
    mealBreakfast = "早餐",
    mealLunch = "午餐",
    mealDinner = "晚餐",
    mealSnack = "加餐",
    addNote = "新增備註",
    syncToCalendar = "同步到行事曆",

    recipeDetail = "食譜詳情",
    savedToRecipes = "已儲存到食譜",
    saveToRecipes = "儲存到食譜",
    kcal = "千卡",
    step = "步驟",

    privacyTitle = "資料與隱私",
    privacySubtitle = "以下是 Pullit 在你使用 AI 功能時如何處理你的資料",
    privacyLocalStorageTitle = "本地儲存",
    privacyLocalStorageDetail = "你的食譜、食譜集、膳食計畫和圖片會儲存在裝置上；登入後也會透過 Supabase 同步，以便跨裝置使用。",
    privacyDataSentTitle = "AI 功能資料傳輸",
    privacyDataSentDetail = "當你透過連結匯入、拍照識別食材或使用 AI 推薦時，相關資料（連結或圖片）會傳送至我們的伺服器進行處理。",
    privacyThirdPartyTitle = "第三方 AI 服務",
    privacyThirdPartyDetail = "我們的伺服器使用 Groq (groq.com) 和 OpenRouter (openrouter.ai) 處理你的資料，用於食譜生成和食材識別。",
    privacyDataDeletionTitle = "即時刪除",
    privacyDataDeletionDetail = "AI 處理產生的暫存檔會在處理後刪除；已同步的帳戶和食譜資料會保留，直到你刪除資料或刪除帳戶。",
    privacyEncryptionTitle = "加密傳輸",
    privacyEncryptionDetail = "你的裝置與我們伺服器之間的所有資料傳輸均透過 HTTPS 加密。",
    privacyPolicyLink = "檢視完整隱私政策",
    privacyAgreeButton = "同意並繼續",

    cookbookRecommendTitle = "整理食譜",
    cookbookRecommendSubtitle = "新增標籤並選擇食譜集",
    recipeLabelsTitle = "食譜標籤",
    addTagPlaceholder = "新增標籤...",
    matchingCookbooksTitle = "匹配的食譜集",
    allCookbooksTitle = "所有食譜集",
    noMatchingCookbooks = "沒有匹配的食譜集",
    createNewCookbook = "新建食譜集",

    updateAvailable = "發現新版本",
    updateMessage = "有新版本可用，可直接在應用程式內下載並安裝。",
    updateNow = "立即更新",
    updateLater = "稍後",
    updateDownloading = "正在下載更新…",
    updateDownloadFailed = "更新下載失敗，請檢查網路後重試。",
    updateInstallPermission = "請在 Android 設定中允許譜提安裝此更新，然後返回應用程式。",
    updateOpenSettings = "開啟設定",

    instructionStep = "步驟 %d",
    cuisineLabel = "菜系",
    mealTypeLabel = "餐次",
    previousStep = "上一步",
    nextStep = "下一步",
    readAloud = "朗讀",
    timerDone = "計時結束"
)

/**
 * The Compose local that carries the active AppStrings. The lambda supplies EnglishStrings to any
 * composable with no provider above it. compositionLocalOf tracks reads, so providing a different
 * instance recomposes only composables that read LocalStrings.current. Under its default
 * structural equality policy, providing a value equal to the current one notifies nobody. Editing
 * a field of the current instance in place notifies no reader at all.
 */
val LocalStrings = compositionLocalOf { EnglishStrings }

/**
 * The set LocalStrings provides for the app language. SYSTEM follows the device locale by the rule
 * of ParityFeatureStrings.forLanguage: non-Chinese locales get English; the Hant script or TW, HK
 * and MO get Traditional Chinese; other zh locales get Simplified Chinese.
 */
fun appStringsFor(language: AppLanguage): AppStrings = when (language) {
    // The when has no else branch, so the compiler demands a branch for every AppLanguage value; a
    // new value will not compile until it is mapped here. The three explicit choices map straight
    // to a fixed set and ignore the device locale.
    AppLanguage.CHINESE -> ChineseStrings
    AppLanguage.TRADITIONAL_CHINESE -> TraditionalChineseStrings
    AppLanguage.ENGLISH -> EnglishStrings
    // SYSTEM reads the locale only at the moment of the call and returns a plain value. A later
    // change of device locale reaches the UI only if this function runs again and the new result
    // is provided through LocalStrings.
    AppLanguage.SYSTEM -> {
        // This is the JVM default locale; getLanguage returns a lowercase ISO code, so the
        // comparison below uses "zh" in lowercase.
        val locale = Locale.getDefault()
        when {
            // Language is checked first, so a locale such as en-TW gets English even though its
            // country is TW. Every non-zh language ends here.
            locale.language != "zh" -> EnglishStrings
            // Within zh, either test chooses Traditional. zh-Hant-CN qualifies by script, and
            // zh-Hans-TW qualifies by country despite its Hans script. With no script set, the
            // country alone decides: zh-TW, zh-HK and zh-MO get Traditional, while zh-CN, zh-SG
            // and bare zh reach the else branch and get Simplified.
            locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> TraditionalChineseStrings
            else -> ChineseStrings
        }
    }
}
