/*
 * Holds Premium state in state flows and drives the two ways to earn it: Google Play subscriptions
 * and rewarded ads. refresh pulls the server config into ai and status, then loadPlans connects
 * billing, builds the plan list and re-claims held subscriptions when Play is on. subscribe opens
 * the Play purchase sheet, results come back through onPurchases, and claim sends each token to
 * the server and stores the returned status. watchAd gets a server ticket, loads and shows an ad,
 * and reports a full view with that ticket.
 */
package com.mellarex.app.data

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow

// Premium state: feature gates, Google Play Billing subscriptions and
// rewarded ads that earn Premium time.
object Premium {

    val ai = MutableStateFlow(false)                // from the server config
    val status = MutableStateFlow(PremiumStatus()) // from the server config, then replaced after a purchase claim or ad
    /**
     * Filled by loadPlans in the order of status.value.play.skus; it stays empty until billing
     * connects and at least one product has an offer.
     */
    val plans = MutableStateFlow<List<Plan>>(emptyList())
    /**
     * True for the whole of a watchAd run and reset in its finally block, so taps during that run
     * are ignored.
     */
    val busy = MutableStateFlow(false)
    /**
     * Sku of the last plan passed to subscribe; claim uses it only when a purchase lists no
     * product.
     */
    private var buying: String? = null

    // Premium is on when AI is enabled and the tier is either not
    // required or active.
    fun ok(): Boolean = ai.value && (!status.value.required || status.value.active)

    // AI off → a toast; on and locked → the Premium screen; unlocked →
    // let the caller through.
    fun gate(soon: String): Boolean = when {
        // Checked before ok() so that with AI off the user gets the given text, not the Premium
        // screen.
        !ai.value -> {
            Repo.toast(soon)
            false
        }
        !ok() -> {
            Nav.push(Route.Premium)
            false
        }
        else -> true
    }

    /**
     * A failed config call is swallowed, so ai, status and keepDays keep their old values, and a
     * null me leaves status as it was; plans then load from whatever status holds.
     */
    suspend fun refresh() {
        runCatching { Api.config() }.onSuccess {
            ai.value = it.ai
            it.me?.let { me -> status.value = me }
            Repo.keepDays.value = it.keepDays
        }
        if (status.value.play.on) loadPlans()
    }

    // --- Rewarded ads --- the build's ad unit key is empty, so ads stay off.
    val adsBuilt: Boolean
        get() = "".isNotBlank()
    private var adsReady = false // the SDK initialises once, on the first ad

    fun watchAd(activity: Activity) {
        val cfg = status.value.ads
        // Returning the toast's Unit result leaves the function right after the message.
        if (!cfg.on || cfg.unit.isBlank() || !adsBuilt) return Repo.toast("Ads aren’t available yet.")
        if (busy.value) return
        busy.value = true
        Repo.scope.launch {
            try {
                // The ticket is fetched before any ad loads and is sent back through adDone,
                // pairing this view with the server's count.
                val ticket = Api.adStart().ticket
                if (!adsReady) {
                    MobileAds.initialize(activity) {}
                    adsReady = true
                }
                val loaded = loadAd(activity, cfg.unit)
                    ?: error("There’s no ad to show right now. Try again in a minute.")
                // done completes once, with earned as read at dismissal; the reward callback
                // passed to show sets earned only if the user earns the reward, so closing early
                // yields false.
                val done = CompletableDeferred<Boolean>()
                var earned = false
                loaded.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() { done.complete(earned) }
                    override fun onAdFailedToShowFullScreenContent(e: AdError) { done.complete(false) }
                }
                loaded.show(activity) { earned = true }
                // Suspends until the ad is dismissed or fails to show.
                if (done.await()) {
                    val next = Api.adDone(ticket)
                    // The server's reply replaces the whole status; with watched 2 and needed 3
                    // the toast reads "2 of 3 ads watched" until earned comes back true.
                    status.value = next
                    Repo.toast(if (next.earned) "Premium is on for ${next.ads.hours} hours 🎉"
                               else "${next.ads.watched} of ${next.ads.needed} ads watched")
                } else {
                    Repo.toast("Watch the whole ad for it to count.")
                }
            } catch (e: Exception) {
                // Shows the error() text when no ad loaded, or the message of a failed adStart or
                // adDone call.
                Repo.toast(e.message ?: "The ad couldn’t be shown. Try again.")
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * Turns the callback-based load into a suspend call: a loaded ad resumes with the ad, a
     * failure resumes with null, and the isActive checks skip resuming after cancellation.
     */
    private suspend fun loadAd(activity: Activity, adUnit: String): RewardedAd? =
        suspendCancellableCoroutine { cont ->
            RewardedAd.load(activity, adUnit, AdManagerAdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) { if (cont.isActive) cont.resume(ad) }
                    override fun onAdFailedToLoad(e: LoadAdError) { if (cont.isActive) cont.resume(null) }
                })
        }

    /**
     * Built once on the first billing() call and reused; later calls only reconnect it when it
     * isn't ready.
     */
    private var client: BillingClient? = null

    private suspend fun billing(): BillingClient? {
        client?.let { if (it.isReady) return it }
        val c = client ?: BillingClient.newBuilder(Repo.app)
            .setListener { result, purchases -> onPurchases(result, purchases) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build().also { client = it }
        // Suspends until setup ends; a non-OK code or a disconnect first gives false, so billing()
        // returns null and callers stop.
        val ok = suspendCancellableCoroutine<Boolean> { cont ->
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(r: BillingResult) { if (cont.isActive) cont.resume(r.responseCode == BillingResponseCode.OK) }
                override fun onBillingServiceDisconnected() { if (cont.isActive) cont.resume(false) }
            })
        }
        return if (ok) c else null
    }

    suspend fun loadPlans() {
        val skus = status.value.play.skus
        if (skus.isEmpty()) return
        val c = billing() ?: return
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            skus.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it).setProductType(ProductType.SUBS).build()
            }
        ).build()
        val result = c.queryProductDetails(params)
        // Drops products without a subscription offer, takes the first offer and reads price and
        // period from its last pricing phase; a blank name falls back to the title cut at " (", so
        // "Gold (Store)" gives "Gold". The list is then sorted by each sku's place in skus.
        plans.value = (result.productDetailsList ?: emptyList())
            .mapNotNull { details ->
                val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return@mapNotNull null
                val phase = offer.pricingPhases.pricingPhaseList.lastOrNull()
                Plan(details.productId,
                     details.name.ifBlank { details.title.substringBefore(" (") },
                     phase?.formattedPrice.orEmpty(),
                     phase?.billingPeriod.orEmpty(),
                     details,
                     offer.offerToken)
            }
            .sortedBy { skus.indexOf(it.sku) }
        // Claim the subscriptions Google Play already holds.
        val owned = c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
        )
        // Only PURCHASED entries are claimed, quietly, so this re-sync on each refresh shows no
        // toast.
        owned.purchasesList
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { claim(it, quiet = true) }
    }

    fun subscribe(activity: Activity, plan: Plan) {
        Repo.scope.launch {
            // Stops with a toast when billing can't connect.
            val c = billing() ?: return@launch Repo.toast("Google Play couldn’t open.")
            // Set before the sheet opens so a purchase without a product can still be claimed.
            buying = plan.sku
            // The purchase result arrives later through the client listener in onPurchases, not
            // from this call.
            c.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(plan.details)
                        .apply { plan.offer?.let { setOfferToken(it) } }
                        .build()
                )).build())
        }
    }

    /**
     * A cancel stays silent; any other failure shows Play's debug message, or a default when that
     * is blank.
     */
    private fun onPurchases(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK) {
            // Pending purchases are skipped here and get claimed only once they are in the
            // PURCHASED state.
            purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                ?.forEach { claim(it, quiet = false) }
        } else if (result.responseCode != BillingResponseCode.USER_CANCELED) {
            Repo.toast("Google Play: ${result.debugMessage.ifBlank { "the purchase didn’t go through." }}")
        }
    }

    /**
     * Each purchase is claimed in its own coroutine, and a successful reply replaces status; quiet
     * claims hide both the welcome and the error toast.
     */
    private fun claim(p: Purchase, quiet: Boolean) = Repo.scope.launch {
        // The purchase's first product, else the plan being bought.
        val sku = p.products.firstOrNull() ?: buying ?: return@launch
        runCatching { Api.playPurchase(p.purchaseToken, sku) }
            .onSuccess { status.value = it; if (!quiet) Repo.toast("Welcome to Premium 🎉") }
            .onFailure { if (!quiet) Repo.toast(it.message ?: "Your purchase couldn’t be checked. Try again in a moment.") }
    }
}
