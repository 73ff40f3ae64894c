/*
 * Shows the shared-space screen, which lets the user create, join, leave or dissolve a group. It
 * follows the group flow of the app's group manager: a null group shows the create/join form, and
 * a non-null group shows its details. Every server change goes through the local runMutation
 * helper. That helper sets a busy flag, runs the required action and then a best-effort
 * entitlement check through runSharedSpaceMutationSteps, and turns any failure into text for an
 * error dialog. Leave and dissolve first need the user to confirm in a dialog. purgeSharedPlanData
 * deletes the locally stored meal plan and grocery rows tagged with a given group id.
 */
package com.example.pullit.ui.more

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pullit.PullitApp
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.FamilyGroup
import com.example.pullit.data.model.GroupMember
import com.example.pullit.service.ApiError
import com.example.pullit.service.GroupManager
import com.example.pullit.service.MembershipManager
import com.example.pullit.service.userMessage
import com.example.pullit.ui.SharedSpaceStrings
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.backgroundLight
import com.example.pullit.ui.theme.borderLight
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import kotlinx.coroutines.launch

@Composable
fun SharedSpaceScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same manager instances across recompositions, so the application lookup
    // runs once per time the screen enters composition.
    val groupManager = remember { PullitApp.get().groupManager }
    val membershipManager = remember { PullitApp.get().membershipManager }
    // The screen recomposes on every emission of the group flow, and a null value selects the
    // join/create branch below.
    val group by groupManager.group.collectAsState()
    val scope = rememberCoroutineScope()
    val strings = rememberParityFeatureStrings().sharedSpace
    // The MutableState object is kept as its own value so it can be handed to joinGroup, while
    // inviteCode reads and writes the same holder through delegation; copiedState is passed to
    // hideCopiedAfterDelay in the same way.
    val inviteCodeState = remember { mutableStateOf("") }
    var inviteCode by inviteCodeState
    // One flag covers every mutation: while it is true, the create, join and leave/dissolve
    // buttons are disabled.
    var busy by remember { mutableStateOf(false) }
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState
    // A non-null value shows the error AlertDialog at the bottom of the screen, and both of that
    // dialog's dismissal paths set it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDissolve by remember { mutableStateOf(false) }

    // busy is set before the coroutine launches, so the buttons are already disabled on the next
    // recomposition. If the required action throws, runSharedSpaceMutationSteps stops before the
    // entitlement check. The message is chosen in this order: an ApiError's userMessage, then a
    // non-blank exception message, then the generic text. For example, an exception whose message
    // is " " shows strings.operationFailed.
    fun runMutation(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            runCatching {
                runSharedSpaceMutationSteps(
                    required = action,
                    bestEffort = listOf { membershipManager.checkRemoteEntitlement() }
                )
            }.onFailure { failure ->
                error = (failure as? ApiError)?.userMessage
                    ?: failure.message?.takeIf { it.isNotBlank() }
                    ?: strings.operationFailed
            }
            // This line is reached after both success and failure because runCatching absorbs the
            // exception, so the buttons are re-enabled either way.
            busy = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundLight) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top bar holds only the cancel button, which hands control back to the caller
            // through onDismiss.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) {
                    Text(strings.cancel, color = primary)
                }
            }

            // weight(1f) gives the scrolling column all the height left below the top bar, and
            // because the padding comes after verticalScroll it scrolls with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.Group,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .size(44.dp),
                    tint = primary,
                )
                Text(strings.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    strings.description,
                    fontSize = 14.sp,
                    color = textSecondary,
                    textAlign = TextAlign.Center,
                )

                // The group is copied into a local val so the null check can smart-cast it; a
                // delegated property cannot be smart-cast.
                val currentGroup = group
                if (currentGroup == null) {
                    // Input is uppercased and then cut to six characters, so typing "abc1234"
                    // leaves "ABC123" in the field.
                    JoinSharedSpace(
                        code = inviteCode,
                        onCodeChange = { inviteCode = it.uppercase().take(6) },
                        busy = busy,
                        strings = strings,
                        onCreate = {
                            runMutation {
                                // Both calls are in the same required action, so the fetch runs
                                // only if createGroup returns without throwing.
                                createGroup(groupManager)
                                groupManager.fetchGroupSuspending()
                            }
                        },
                        onJoin = {
                            runMutation {
                                // The field is cleared only after joinGroup returns normally; on
                                // failure the typed code stays so the user can retry.
                                joinGroup(groupManager, inviteCodeState)
                                inviteCode = ""
                            }
                        },
                    )
                } else {
                    // onCopy writes a plain-text clip labelled "shared-space-code". If
                    // getSystemService returns null, the clip is skipped, but copied is still set.
                    // It then starts hideCopiedAfterDelay in its own coroutine with the state
                    // holder. onShare builds a share message from the code and a store link for
                    // this package, then opens the system chooser.
                    GroupContent(
                        group = currentGroup,
                        busy = busy,
                        copied = copied,
                        strings = strings,
                        onCopy = { code ->
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("shared-space-code", code))
                            copied = true
                            scope.launch { hideCopiedAfterDelay(copiedState) }
                        },
                        onShare = { code ->
                            val appLink = "https://play.google.com/store/apps/details?id=${context.packageName}"
                            val text = strings.shareMessage(code, appLink)
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                // With the text/plain type and the message in EXTRA_TEXT, any app
                                // that accepts shared text can be picked; the null chooser title
                                // leaves the default heading.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            context.startActivity(Intent.createChooser(sendIntent, null))
                        },
                        onLeave = { confirmLeave = true },
                        onDissolve = { confirmDissolve = true },
                    )
                }
            }
        }
    }

    // The flag is set by onLeave from GroupContent, which is offered only to members who are not
    // the owner.
    if (confirmLeave) {
        // onConfirm clears the flag before the mutation starts, so the dialog closes at once while
        // the work runs under the busy flag. If group is already null, groupId is null.
        ConfirmSharedSpaceDialog(
            title = strings.leaveTitle,
            message = strings.leaveMessage,
            confirmText = strings.leaveConfirm,
            dismissText = strings.cancel,
            onDismiss = { confirmLeave = false },
            onConfirm = {
                confirmLeave = false
                val groupId = group?.id
                runMutation {
                    // groupId was read before the mutation started, so the purge still has it if
                    // leaving clears `group`. Local data is purged only when leaveGroup() returns
                    // without throwing.
                    leaveGroupAndPurge(groupManager, groupId, context)
                }
            },
        )
    }

    // Only the owner reaches this dialog, because GroupContent routes the owner's button to
    // onDissolve.
    if (confirmDissolve) {
        ConfirmSharedSpaceDialog(
            title = strings.dissolveTitle,
            message = strings.dissolveMessage,
            confirmText = strings.dissolveConfirm,
            dismissText = strings.cancel,
            onDismiss = { confirmDissolve = false },
            onConfirm = {
                confirmDissolve = false
                val groupId = group?.id
                runMutation {
                    // Same order as leaving: local plan and grocery rows are removed only after
                    // dissolveGroup() succeeds.
                    dissolveGroupAndPurge(groupManager, groupId, context)
                }
            },
        )
    }

    // Only one message is held at a time, so a later failure replaces an error that has not been
    // dismissed.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) {
                    Text(strings.ok)
                }
            },
            text = { Text(message) },
        )
    }
}

// Removes the locally stored meal plan and grocery items that belong to the group.
internal suspend fun purgeSharedPlanData(context: Context, groupId: String) {
    // All rows are loaded and then filtered in memory by groupId; a row whose groupId differs, or
    // is null, never matches. takeIf skips the delete call entirely when no ids match.
    val database = AppDatabase.getInstance(context.applicationContext)
    database.mealPlanDao()
        .getAllList()
        .filter { it.groupId == groupId }
        .map { it.id }
        .takeIf { it.isNotEmpty() }
        ?.let { database.mealPlanDao().deleteByIds(it) }
    // The grocery deletion is a separate call after the meal plan deletion. If it throws, the meal
    // plan rows are already gone and the exception reaches the caller.
    database.groceryDao()
        .getAllList()
        .filter { it.groupId == groupId }
        .map { it.id }
        .takeIf { it.isNotEmpty() }
        ?.let { database.groceryDao().deleteByIds(it) }
}

// Runs the required step first; failures of the best-effort steps are ignored.
suspend fun runSharedSpaceMutationSteps(
    required: suspend () -> Unit,
    bestEffort: List<suspend () -> Unit> = emptyList()
) {
    // An exception from required() propagates to the caller and none of the best-effort steps run.
    // The best-effort steps then run in list order, each wrapped on its own, so one failure does
    // not stop the next.
    required()
    bestEffort.forEach { step ->
        runCatching { step() }
    }
}

@Composable
private fun JoinSharedSpace(
    code: String,
    onCodeChange: (String) -> Unit,
    busy: Boolean,
    strings: SharedSpaceStrings,
    onCreate: () -> Unit,
    onJoin: () -> Unit,
) {
    // The form holds no state of its own; the code text and busy flag come from SharedSpaceScreen,
    // and changes go back through the callbacks.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(
            onClick = onCreate,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = primary),
        ) {
            // Because busy is shared by all mutations, the spinner replaces the create label
            // during a join as well.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text(strings.createTitle)
            }
        }
        HorizontalDivider(color = borderLight)
        Text(strings.joinTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // KeyboardCapitalization.Characters only asks the keyboard for capitals; text that
            // still arrives in lowercase is uppercased by the parent's onCodeChange.
            OutlinedTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("ABC123") },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters,
                ),
                singleLine = true,
            )
            // The button is enabled only at exactly six characters, which matches the cap in
            // onCodeChange; "ABC12" leaves it disabled.
            Button(
                onClick = onJoin,
                enabled = code.length == 6 && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                Text(strings.join)
            }
        }
    }
}

@Composable
private fun GroupContent(
    group: FamilyGroup,
    busy: Boolean,
    copied: Boolean,
    strings: SharedSpaceStrings,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onLeave: () -> Unit,
    onDissolve: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The header reads, for example, plan "family" with 3 of 6 members as the family label
        // followed by " · 3/6".
        Text(
            "${planLabel(group.plan, strings)} · ${group.members.size}/${group.maxMembers}",
            fontWeight = FontWeight.SemiBold,
        )

        // The invite block, including its trailing divider, appears only when the user owns the
        // group and the code is non-null and not blank.
        group.inviteCode?.takeIf { group.isOwner && it.isNotBlank() }?.let { code ->
            Text(strings.inviteCodeHint, fontSize = 12.sp, color = textSecondary)
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each character gets its own monospace tile; the code's length is not checked
                // here, so any length is drawn as is.
                code.forEach { character ->
                    Text(
                        text = character.toString(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(surfaceLight)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = primary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The copied flag switches both the icon and the label together, from copy to
                // check and from strings.copy to strings.codeCopied.
                OutlinedButton(
                    onClick = { onCopy(code) },
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(
                        if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(if (copied) strings.codeCopied else strings.copy)
                }
                Button(
                    onClick = { onShare(code) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(strings.share)
                }
            }
            HorizontalDivider(color = borderLight)
        }

        Text(strings.members, fontSize = 12.sp, color = textSecondary)
        group.members.forEach { member ->
            GroupMemberRow(member = member, strings = strings)
        }
        Spacer(Modifier.height(4.dp))
        // A single destructive button serves both roles: owners get dissolve and everyone else
        // gets leave, and it is disabled while a mutation runs.
        OutlinedButton(
            onClick = if (group.isOwner) onDissolve else onLeave,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (group.isOwner) strings.dissolveConfirm else strings.leaveConfirm, color = error)
        }
    }
}

@Composable
private fun GroupMemberRow(member: GroupMember, strings: SharedSpaceStrings) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceLight)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(22.dp), tint = primary)
        Spacer(Modifier.width(12.dp))
        Column {
            // A null or blank display name falls back to the first eight characters of userId; a
            // shorter id is shown whole.
            Text(member.displayName?.takeIf { it.isNotBlank() } ?: member.userId.take(8), fontWeight = FontWeight.Medium)
            // The role is compared exactly with "owner", so any other value, including "Owner",
            // shows the member label.
            Text(if (member.role == "owner") strings.owner else strings.member, color = textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ConfirmSharedSpaceDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog and the dismiss button both call onDismiss; onConfirm does not
    // close the dialog itself, so callers clear their own flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText, color = error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(dismissText)
            }
        },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) },
    )
}

/**
 * Plan values other than "duo" and "family" are shown as the raw plan string.
 */
private fun planLabel(plan: String, strings: SharedSpaceStrings): String = when (plan) {
    "duo" -> strings.duo
    "family" -> strings.family
    else -> plan
}
