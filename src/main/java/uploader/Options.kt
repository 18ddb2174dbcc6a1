package uploader

/** Per-payload integrations and context entries. */
class Options(val integrations: MutableMap<String, Any>, val context: MutableMap<String, Any>)
