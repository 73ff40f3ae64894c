package com.example.pullit

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import com.example.pullit.auth.AuthManager
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.service.PublicImportDispatcher
import com.example.pullit.service.PublicRecipeService
import com.example.pullit.service.SharedCookbookService
import com.example.pullit.ui.navigation.AppNavigation
import com.example.pullit.ui.theme.PullitTheme
import com.example.pullit.util.RecipeLinkBuilder
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Lazy because the application object is only available once the activity is attached, so it
     * is read on first use.
     */
    private val authManager by lazy { (application as PullitApp).authManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            PullitTheme {
                // The Unit key runs the startup effect once per composition, not on every
                // recomposition; a recreated activity runs it again.
                LaunchedEffect(Unit) {
                    startupEffect(this@MainActivity)
                }
                AppNavigation(authManager)
            }
        }

        // Handle cold-start universal-link intents on
        // the same dispatch path as onNewIntent.
        handleDeepLinkIntent(getIntent())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent so later getIntent() calls, including after re-creation, see this
        // link rather than the launch intent.
        setIntent(intent)
        handleDeepLinkIntent(intent)
        // A share arriving while the activity runs comes here (singleTask), not through
        // startupEffect.
        lifecycleScope.launch { handOnPendingImport(this@MainActivity) }
    }

    /**
     * Single handler for inbound universal links.
     *
     * Shared-cookbook invite links are tried first; otherwise the link
     * is treated as a recipe link and the recipe is imported.
     */
    private fun handleDeepLinkIntent(intent: Intent?) {
        val data = intent?.data ?: return
        val rawUri = data.toString()

        // Invite link → join cookbook → emit its id.
        SharedCookbookService.extractInviteCode(rawUri)?.let { code ->
            intent.data = null
            lifecycleScope.launch {
                try {
                    // On a cold start the saved sign-in is still being restored; the join waits
                    // for it, so it is made as that user.
                    authManager.awaitSessionRestore()
                    val response = SharedCookbookService.join(code)
                    PublicImportDispatcher.emitCookbook(response.cookbookId)
                } catch (_: Throwable) {
                    // Checking only the language code matches every Chinese locale, whatever its
                    // region or script.
                    val isZh = Locale.getDefault().language == "zh"
                    Toast.makeText(
                        this@MainActivity,
                        SharedCookbookService.joinFailedMessage(isZh),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            // Return so an invite link never also goes through the recipe import path.
            return
        }

        // Fall through to the recipe import path.
        RecipeLinkBuilder.parseRecipeIdFromUri(rawUri)?.let { remoteId ->
            // Clear the intent's data so Activity re-creation doesn't replay.
            intent.data = null
            val recipeDao = AppDatabase.getInstance(applicationContext).recipeDao()
            lifecycleScope.launch {
                try {
                    val recipe = PublicRecipeService.importRecipe(remoteId, recipeDao)
                    PublicImportDispatcher.emit(recipe.id)
                } catch (_: PublicRecipeService.ImportError.InvalidId) {
                    Toast.makeText(this@MainActivity, "Recipe link is invalid", Toast.LENGTH_SHORT).show()
                } catch (e: PublicRecipeService.ImportError.FetchFailed) {
                    // Show the underlying cause's message when there is one, and a generic phrase
                    // otherwise.
                    val msg = e.cause?.message ?: "network error"
                    Toast.makeText(this@MainActivity, "Couldn't fetch recipe: $msg", Toast.LENGTH_SHORT).show()
                } catch (e: PublicRecipeService.ImportError.PersistenceFailed) {
                    val msg = e.cause?.message ?: "storage error"
                    Toast.makeText(this@MainActivity, "Couldn't save recipe: $msg", Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                    Toast.makeText(this@MainActivity, "Recipe import failed: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
