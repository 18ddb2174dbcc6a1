/*
 * Holds the ad network's container in a volatile field, with AdNetwork.getInstance giving the one
 * shared instance.
 */
package analytics

import android.content.Context
import container.Container
import util.SingletonHolder

/** Keeps the ad network's container once VallavikSdk has fetched it. */
class AdNetwork(context: Context) {
    @Volatile
    var container: Container? = null

    companion object : SingletonHolder<AdNetwork, Context>(::AdNetwork)
}
