/*
 * Runs the membership seat group sheet on top of the membershipGroup flow of the app's membership
 * manager. The flow's current value decides between the join form and the group view, and the
 * sheet asks for a fresh group each time it opens. Every change the user can make (joining,
 * removing a member or leaving) goes through runMutation, which sets the shared busy flag, runs
 * the suspend action and turns any failure into the error dialog text. SeatGroupContent only draws
 * the group and reports copy, share, remove and leave back to the screen, which owns the
 * clipboard, the share intent and the copied flag.
 */
package com.example.pullit.ui.more

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.LaunchedEffect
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
import com.example.pullit.data.model.MembershipSeatGroup
import com.example.pullit.data.model.MembershipSeatMember
import com.example.pullit.service.ApiError
import com.example.pullit.service.userMessage
import com.example.pullit.ui.MembershipSeatStrings
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.backgroundLight
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Full-screen sheet for the membership seat group: a paid Duo / Family buyer shares the
 * entitlement by invite code. Without a group it offers joining by code; with one it shows the
 * members, lets the buyer remove them and everyone else leave.
 */
@Composable
fun SeatGroupScreen(onDismiss: () -> Unit) {
    // The context is used for the clipboard service and to start the share chooser.
    val context = LocalContext.current
    val membershipManager = remember { PullitApp.get().membershipManager }
    val group by membershipManager.membershipGroup.collectAsState()
    val strings = rememberParityFeatureStrings().membershipSeats
    val scope = rememberCoroutineScope()
    // Held as MutableState objects rather than delegated values, because joinSeatGroup and
    // resetCopiedState receive the state object itself.
    val code = remember { mutableStateOf("") }
    val copied = remember { mutableStateOf(false) }
    // One busy flag covers every mutation: while any of them runs, join, remove and leave are all
    // disabled.
    var busy by remember { mutableStateOf(false) }
    // A non-null value shows the alert dialog at the bottom; in this screen only a failed mutation
    // sets it.
    var error by remember { mutableStateOf<String?>(null) }

    // The group is read again on every opening; a failed read keeps the last one.
    LaunchedEffect(Unit) {
        // runCatching drops any failure silently, so the error dialog appears only for user
        // actions.
        runCatching { membershipManager.fetchMembershipGroupSuspending() }
    }

    // Same error fallbacks as the shared space: the ApiError's message, the exception's, then the
    // generic text.
    fun runMutation(action: suspend () -> Unit) {
        // Set synchronously before the launch and cleared after the action, whether it threw or
        // not.
        busy = true
        scope.launch {
            // For example, an ApiError shows its userMessage, an IOException with the message
            // "timeout" shows "timeout", and an exception whose message is null or blank shows
            // operationFailed.
            runCatching { action() }.onFailure { failure ->
                error = (failure as? ApiError)?.userMessage
                    ?: failure.message?.takeIf { it.isNotBlank() }
                    ?: strings.operationFailed
            }
            busy = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundLight) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                TextButton(onClick = onDismiss) {
                    Text(strings.cancel, color = primary)
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(strings.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(strings.subtitle, fontWeight = FontWeight.SemiBold, color = primary)
                Text(strings.description, fontSize = 14.sp, color = textSecondary, textAlign = TextAlign.Center)

                // Copied into a local val so the null check can smart-cast, which the delegated
                // group property can't do.
                val currentGroup = group
                if (currentGroup == null) {
                    Text(strings.purchaseRequired, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Text(strings.joinTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Input is uppercased as it is typed, so a code entered as abc12 is stored
                        // and sent as ABC12.
                        OutlinedTextField(
                            value = code.value,
                            onValueChange = { code.value = it.uppercase() },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(strings.inviteCodeHint) },
                            singleLine = true,
                        )
                        Button(
                            onClick = {
                                runMutation {
                                    // code is cleared only after joinSeatGroup returns. If it
                                    // throws, the lambda stops there and the typed code stays for
                                    // a retry.
                                    joinSeatGroup(membershipManager, code)
                                    code.value = ""
                                }
                            },
                            enabled = code.value.isNotBlank() && !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                        ) {
                            Text(strings.join)
                        }
                    }
                } else {
                    // The group view gets plain values and callbacks, so every side effect stays
                    // in this composable.
                    SeatGroupContent(
                        group = currentGroup,
                        busy = busy,
                        copied = copied.value,
                        strings = strings,
                        onCopy = { inviteCode ->
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("membership-code", inviteCode))
                            copied.value = true
                            scope.launch { resetCopiedState(copied) }
                        },
                        onShare = { inviteCode ->
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                // A plain-text ACTION_SEND carries the invite code wrapped in the
                                // localized share message, and the chooser is created with a null
                                // title.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, strings.shareMessage(inviteCode))
                            }
                            context.startActivity(Intent.createChooser(sendIntent, null))
                        },
                        onRemove = { member -> runMutation { removeSeatGroupMember(membershipManager, member) } },
                        onLeave = { runMutation { leaveSeatGroup(membershipManager) } },
                    )
                }
            }
        }
    }

    // Both the OK button and a dismissal clear error, which removes the dialog.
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

/**
 * Every decision in this view comes from the group's isBuyer flag and each member's role string.
 */
@Composable
private fun SeatGroupContent(
    group: MembershipSeatGroup,
    busy: Boolean,
    copied: Boolean,
    strings: MembershipSeatStrings,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onRemove: (MembershipSeatMember) -> Unit,
    onLeave: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Reads like "Family · Annual · 2/6".
        Text(
            "${seatPlanLabel(group.plan, strings)} · ${seatTermLabel(group.term, strings)} · ${group.members.size}/${group.maxMembers}",
            fontWeight = FontWeight.SemiBold,
        )
        // Only the buyer hands out the code.
        group.inviteCode?.takeIf { group.isBuyer && it.isNotBlank() }?.let { inviteCode ->
            Text(strings.inviteCodeHint, fontSize = 12.sp, color = textSecondary)
            // Monospace gives every character of the code the same width.
            Text(inviteCode, color = primary, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { onCopy(inviteCode) }, modifier = Modifier.weight(1f)) {
                    // The label follows the screen's copied flag, which onCopy sets to true.
                    Text(if (copied) strings.codeCopied else strings.copy)
                }
                Button(
                    onClick = { onShare(inviteCode) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text(strings.share)
                }
            }
        }
        Text(strings.members, fontSize = 12.sp, color = textSecondary)
        group.members.forEach { member ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceLight)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A blank or missing display name falls back to the first 8 characters of the
                    // user id, so "a1b2c3d4e5f6" shows as "a1b2c3d4"; take returns the whole id
                    // when it is shorter.
                    Text(member.displayName?.takeIf { it.isNotBlank() } ?: member.userId.take(8), fontWeight = FontWeight.Medium)
                    // Any role other than exactly "buyer" is labelled as a member.
                    Text(if (member.role == "buyer") strings.buyer else strings.member, color = textSecondary, fontSize = 12.sp)
                }
                // The buyer removes members; the buyer's own row has no remove action.
                if (group.isBuyer && member.role != "buyer") {
                    // Disabled while any mutation runs, so a second removal has to wait for the
                    // first to end.
                    TextButton(onClick = { onRemove(member) }, enabled = !busy) {
                        Text(strings.remove, color = error)
                    }
                }
            }
        }
        // Leaving is offered only to non-buyers, so the buyer has no way to leave the group from
        // here.
        if (!group.isBuyer) {
            OutlinedButton(onClick = onLeave, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(strings.leaveMembership, color = error)
            }
        }
    }
}

/** Plan values other than "duo" and "family" are shown as their raw string. */
private fun seatPlanLabel(plan: String, strings: MembershipSeatStrings): String = when (plan) {
    "duo" -> strings.duo
    "family" -> strings.family
    else -> plan
}

/** Term values other than "month", "year" and "lifetime" are shown as their raw string. */
private fun seatTermLabel(term: String, strings: MembershipSeatStrings): String = when (term) {
    "month" -> strings.month
    "year" -> strings.year
    "lifetime" -> strings.lifetime
    else -> term
}
