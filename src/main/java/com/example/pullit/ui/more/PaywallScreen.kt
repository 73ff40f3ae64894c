/*
 * Shows the membership paywall and runs a purchase attempt for whichever plan card is tapped. The
 * membership manager comes from the application object, and its status flow drives the active or
 * free line. The app language from AppSettings picks the plan lists and the group header from
 * PaywallPlanCatalog. A tap calls BillingStandIn.purchase and then always asks the server for the
 * status again through fetchMembershipStatus; a false purchase result also sets the notice shown
 * under the status.
 */
package com.example.pullit.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pullit.PullitApp
import com.example.pullit.data.AppSettings
import com.example.pullit.ui.theme.backgroundLight
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Full-screen paywall: the individual and the group plans of [PaywallPlanCatalog] for the app
 * language. Tapping a plan goes to the billing stand-in, which answers unpaid, and the status is
 * then read again from the server.
 */
@Composable
fun PaywallScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one reference per composition, so the manager and the billing object are not
    // looked up or created again on each recomposition.
    val membershipManager = remember { PullitApp.get().membershipManager }
    val billing = remember { BillingStandIn() }
    // The screen recomposes with new plan lists whenever the language setting changes.
    val language by AppSettings.getInstance(context).language.collectAsState()
    val strings = rememberMembershipStrings()
    val status by membershipManager.status.collectAsState()
    val scope = rememberCoroutineScope()
    var notice by remember { mutableStateOf<String?>(null) }

    // Each tap launches its own coroutine, and the order inside it is fixed: billing first, then
    // the status refresh, then the notice.
    fun purchase(plan: PaywallPlanCardInfo) {
        scope.launch {
            val purchased = billing.purchase(plan.productId)
            // The server stays the authority on the entitlement, whatever billing answered.
            fetchMembershipStatus(membershipManager)
            // A successful purchase leaves any earlier notice in place; only the refreshed status
            // line changes.
            if (!purchased) notice = strings.purchaseNotCompleted
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundLight) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                TextButton(onClick = onDismiss) {
                    Text(strings.close, color = primary)
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(strings.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(strings.subtitle, fontSize = 14.sp, color = textSecondary, textAlign = TextAlign.Center)
                // A null status reads as free, the same as a status whose isActive is false.
                Text(
                    if (status?.isActive == true) strings.statusActive else strings.statusFree,
                    fontWeight = FontWeight.SemiBold,
                    color = primary,
                )
                notice?.let { Text(it, color = error) }

                Text(strings.individualHeader, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth())
                // Individual and group plans use the same card and the same purchase path; only
                // the plan passed in differs.
                PaywallPlanCatalog.individualPlans(language).forEach { plan ->
                    PlanCard(plan, strings) { purchase(plan) }
                }
                Text(PaywallPlanCatalog.groupHeader(language), fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth())
                PaywallPlanCatalog.groupPlans(language).forEach { plan ->
                    PlanCard(plan, strings) { purchase(plan) }
                }
            }
        }
    }
}

/**
 * Builds one tappable plan row. The left column has weight 1f, which pushes the price column to
 * the trailing edge.
 */
@Composable
private fun PlanCard(plan: PaywallPlanCardInfo, strings: MembershipStrings, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceLight)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(plan.title, fontWeight = FontWeight.Medium)
            if (plan.isBestValue) Text(strings.bestValue, color = primary, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(plan.price, fontWeight = FontWeight.SemiBold)
            // When the plan has an original price, it is shown struck through under the current
            // price; a null value shows nothing.
            plan.originalPrice?.let {
                Text(it, color = textSecondary, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
            }
        }
    }
}
