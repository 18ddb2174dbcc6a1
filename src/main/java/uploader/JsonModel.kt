package uploader

import android.app.Application
import analytics.DataMap

/** A DataMap that [DataMap.getObject] can build from a plain map. */
open class JsonModel(val delegate: MutableMap<String, Any?>) : DataMap(delegate) {

    /** Keeps a model as JSON in the SDK's preferences under [key]. */
    open class Cache(application: Application, key: String, tag: String) :
        DataMap.PreferenceStore<JsonModel>(application, key, tag)
}
