package uploader

import analytics.DataMap

/** The settings the integrations are set up from. */
class ProjectSettings(map: MutableMap<String, Any?>) : DataMap(map)
