/*
 * Builds the More tab from the signed-in state that AuthManager exposes as flows. While userId is
 * null it shows an email and password form; otherwise it shows the account email and a sign-out
 * button that first asks for confirmation. Remembered local state holds the form fields, the
 * sign-in error, the in-flight flag and a single notice line that export and import share. Export
 * first checks the local recipe database and only then opens the system create-document picker.
 * Both pickers pass their URI to exportRecipes or importRecipes in a coroutine and turn the result
 * or the failure into the notice.
 */
package com.example.pullit.ui.more

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.pullit.auth.AuthManager
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.service.exportRecipes
import com.example.pullit.service.importRecipes
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.navigation.Screen
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.backgroundLight
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.exceptions.HttpRequestException
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * The third tab: the account (sign in when signed out; the email and sign out when signed in),
 * the shared space, the membership (paywall and seat group) and recipe export / import.
 */
@Composable
fun MoreScreen(authManager: AuthManager, navController: NavHostController) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    val parity = rememberParityFeatureStrings()
    val membershipStrings = rememberMembershipStrings()
    // Collected as state, so the screen switches between the form and the account view whenever
    // AuthManager emits a new user id.
    val userId by authManager.userId.collectAsState()
    val signedInEmail by authManager.email.collectAsState()
    val scope = rememberCoroutineScope()
    // These are held with remember, not rememberSaveable, so a configuration change or leaving the
    // tab starts the fields empty again.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null hides the error line. The blank checks in signIn fill it before a request, and
    // authErrorMessage fills it after a failed one.
    var authError by remember { mutableStateOf<String?>(null) }
    // True from the moment a request starts until it returns either way; it disables the button
    // and swaps its label.
    var signingIn by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // Shows the result of the last export, import or empty-library check. Nothing here clears it;
    // the next result replaces it.
    var notice by remember { mutableStateOf<String?>(null) }

    // The picker is given a generic binary MIME type, and the suggested file name comes from the
    // export row below.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        // A cancelled picker gives null and nothing happens.
        if (uri != null) scope.launch {
            // runCatching turns any exception from exportRecipes into the exportFailed text; on
            // success, its return value is passed to exportRecipesSuccess to build the message.
            notice = runCatching { exportRecipes(context, uri) }
                .fold({ strings.exportRecipesSuccess(it) }, { strings.exportFailed })
        }
    }
    // OpenDocument returns the chosen URI, or null when the picker is cancelled, and null is
    // ignored as with export.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            notice = runCatching { importRecipes(context, uri) }
                .fold({ strings.importRecipesSuccess(it) }, { strings.importErrors.importFailed })
        }
    }

    // Declared inside the composable so it reads and writes the remembered fields directly.
    fun signIn() {
        // Blank fields are refused here, before any request.
        when {
            email.isBlank() -> authError = strings.authErrorInvalidEmail
            // Only an empty password is refused, so a password of spaces is sent as typed, while
            // the email is trimmed before sending.
            password.isEmpty() -> authError = strings.authErrorInvalidCredentials
            else -> {
                // Set before the coroutine starts, so the button turns disabled as soon as the
                // screen recomposes.
                signingIn = true
                scope.launch {
                    // A failed sign-in keeps the typed password so it can be corrected; a
                    // successful one clears the password and the error.
                    runCatching { authManager.signIn(email.trim(), password) }
                        .onSuccess {
                            authError = null
                            password = ""
                        }
                        .onFailure { authError = authErrorMessage(it, strings) }
                    // Reached after both outcomes because runCatching absorbs the failure, so the
                    // button comes back after success and failure alike.
                    signingIn = false
                }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundLight) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(strings.more, fontSize = 28.sp, fontWeight = FontWeight.Bold)

            SectionHeader(strings.account)
            // userId, not the email, decides which branch shows, so a signed-in user with no email
            // still gets the account view.
            if (userId == null) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.email) },
                    placeholder = { Text(strings.emailPlaceholder) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.password) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                authError?.let { Text(it, color = error, fontSize = 13.sp) }
                Button(
                    onClick = { signIn() },
                    enabled = !signingIn,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text(if (signingIn) strings.processing else strings.signIn)
                }
            } else {
                Text(strings.email, fontSize = 12.sp, color = textSecondary)
                // Shows the email when AuthManager has one and the user id otherwise; orEmpty is
                // there because the delegated userId can't be smart-cast to non-null.
                Text(signedInEmail ?: userId.orEmpty(), fontWeight = FontWeight.Medium)
                // This button only opens the confirmation; the sign-out request is sent from the
                // dialog below.
                OutlinedButton(onClick = { confirmSignOut = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(strings.signOut, color = error)
                }
            }

            Spacer(Modifier.height(8.dp))
            // These rows only navigate; each destination is registered as a pushed screen in the
            // NavHost.
            MoreRow(parity.sharedSpace.title) { navController.navigate(Screen.SharedSpace.route) }
            MoreRow(membershipStrings.title) { navController.navigate(Screen.Paywall.route) }
            MoreRow(parity.membershipSeats.title) { navController.navigate(Screen.SeatGroup.route) }

            SectionHeader(strings.importExport)
            MoreRow(strings.exportRecipes) {
                scope.launch {
                    // The library is read before the picker opens, so an empty library shows
                    // noRecipesToExport instead of creating an empty file.
                    val recipes = AppDatabase.getInstance(context).recipeDao().getAllList()
                    if (recipes.isEmpty()) notice = strings.noRecipesToExport
                    else exportLauncher.launch("Pullit Recipes.pullitrecipe")
                }
            }
            // Any MIME type is accepted, so the picker offers the exported file whatever type its
            // provider reports for it.
            MoreRow(strings.importRecipes) { importLauncher.launch(arrayOf("*/*")) }
            notice?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
        }
    }

    // The dialog closes first and signOut runs in the background; runCatching swallows any
    // failure, so no message is shown for it.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    scope.launch { runCatching { authManager.signOut() } }
                }) {
                    Text(strings.signOut, color = error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) {
                    Text(strings.cancel)
                }
            },
            title = { Text(strings.signOutConfirm, fontWeight = FontWeight.Bold) },
            text = { Text(strings.signOutMessage) },
        )
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(title, fontSize = 13.sp, color = textSecondary, modifier = Modifier.padding(top = 12.dp))
}

/**
 * The whole rounded row is the click target. clip comes before background and clickable, so both
 * the fill and the ripple follow the 12 dp corners.
 */
@Composable
private fun MoreRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceLight)
            .clickable(onClick = onClick)
            .padding(16.dp),
        fontWeight = FontWeight.Medium,
    )
}

/** Maps a failed sign-in to one of the authError texts; anything unknown gets the generic one. */
private fun authErrorMessage(failure: Throwable, strings: AppStrings): String = when {
    // Auth errors are sorted by their errorCode. Pairs of codes that mean the same thing to the
    // user share one text, and any code not listed falls to authErrorUnknown.
    failure is AuthRestException -> when (failure.errorCode) {
        AuthErrorCode.InvalidCredentials -> strings.authErrorInvalidCredentials
        AuthErrorCode.EmailNotConfirmed -> strings.authErrorEmailNotConfirmed
        AuthErrorCode.EmailAddressInvalid -> strings.authErrorInvalidEmail
        AuthErrorCode.WeakPassword -> strings.authErrorWeakPassword
        AuthErrorCode.UserAlreadyExists, AuthErrorCode.EmailExists -> strings.authErrorUserAlreadyRegistered
        AuthErrorCode.OverRequestRateLimit, AuthErrorCode.OverEmailSendRateLimit -> strings.authErrorRateLimited
        else -> strings.authErrorUnknown
    }
    // Transport failures, whether a plain IOException or the library's HttpRequestException, get
    // the network text; any other throwable gets the generic one.
    failure is IOException || failure is HttpRequestException -> strings.authErrorNetwork
    else -> strings.authErrorUnknown
}
