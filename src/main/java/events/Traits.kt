package events

import android.app.Application
import uploader.JsonModel

/** What is known of the user, anonymousId among it. */
class Traits(delegate: MutableMap<String, Any?>) : JsonModel(delegate) {

    /** The traits stored per write key. */
    class Cache(application: Application, writeKey: String) :
        JsonModel.Cache(application, "traits-$writeKey", writeKey)
}
