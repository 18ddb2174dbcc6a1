/*
 * Holds a Context in one shared instance created through SingletonHolder.
 */
package analytics

import android.content.Context
import util.SingletonHolder

internal class ContextHost(val context: Context) {
    companion object : SingletonHolder<ContextHost, Context>(::ContextHost)

}
