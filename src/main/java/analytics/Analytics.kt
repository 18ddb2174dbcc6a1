/*
 * Collects track and screen calls, turns them into payloads and hands them to integrations built
 * from factories. Construction parses settings from a built-in JSON text containing writeKey,
 * creates one PayloadDispatcher per factory, and registers activity lifecycle callbacks. Each
 * track or screen call fills a builder. processPayload then merges context, traits and options
 * into the builder, builds the payload and passes it to PayloadCallback, which runs it on every
 * integration in factory order. The integration maps and project settings are filled once during
 * init and only read by later calls.
 */
package analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.Build
import events.BasePayload
import events.PayloadVisitor
import events.ScreenPayload
import events.TrackPayload
import util.FixedDate
import io.vallavik.sdk.VallavikSdk
import io.vallavik.sdk.analytics.AnalyticsActivityLifeCycleCallbacks
import io.vallavik.sdk.analytics.AnalyticsCallback
import io.vallavik.sdk.analytics.IntegrationOperation
import uploader.AnalyticsContext
import uploader.JsonModel
import uploader.Options
import uploader.PayloadDispatcher
import uploader.ProjectSettings
import java.util.Collections
import java.util.Date

/**
 * destinationMiddleware is public so PayloadCallback can pass it along to each integration.
 */
class Analytics (
    val context: Context,
    val writeKey: String,
    val endpoint: String,
    val tag: String,
    private val factories: List<PayloadVisitor.IntegrationFactory>,
    val analyticsContext: AnalyticsContext,
    private val debug: Boolean,
    private val defaultOptions: Options,
    private val sourceMiddleware: List<AnalyticsCallback>,
    val destinationMiddleware: kotlin.collections.Map<kotlin.String?, kotlin.collections.List<AnalyticsCallback?>?>,
    traitsCache: JsonModel.Cache
) {
    val cartographer: JsonMapper
    /**
     * Maps each factory key to its dispatcher. LinkedHashMap keeps factory order, which is also
     * the order forEachIntegration runs them in.
     */
    private val integrations: LinkedHashMap<String, PayloadDispatcher> = LinkedHashMap()
    /**
     * Holds the same keys as integrations, each set to false when it is created.
     */
    private val enabledIntegrations: LinkedHashMap<String, Boolean> = LinkedHashMap()
    private val projectSettings: ProjectSettings

    /**
     * Order matters here: cartographer must be set before createProjectSettings parses with it,
     * and the settings must exist before initializeIntegrations reads them. Factories receive this
     * instance before the lifecycle callbacks are registered.
     */
    init {
        cartographer = JsonMapper.DEFAULT
        projectSettings = createProjectSettings()
        initializeIntegrations(projectSettings)
        //setupLifecycleCallBacks
        val pkgInfo = DeviceUtils.getPackageInfo(context)
        val analyticsCallbacks = AnalyticsActivityLifeCycleCallbacks.create(this, pkgInfo)
        val app = context.applicationContext
        // Callbacks are registered only when the application context is an Application; otherwise
        // no lifecycle events reach this class.
        if (app is Application) {
            app.registerActivityLifecycleCallbacks(analyticsCallbacks)
        }
    }

    fun track(event: String, properties: Properties? = null){
        // An empty event name throws IllegalArgumentException before any payload is built.
        require(event.isNotEmpty()){ "event must not be empty."}
        val props: Properties = properties ?: Properties()
        // In debug mode the timestamp is FixedDate(0) instead of the current time, and BasePayload
        // formats it with formatMillis.
        val timeStamp: Date = if (debug) FixedDate(0) else Date()
        val builder = TrackPayload.TrackBuilder()
        builder.timestamp = timeStamp
        builder.event = event
        // Copying into a new LinkedHashMap and wrapping it read-only means later changes to the
        // caller's Properties do not alter this payload.
        builder.properties = Collections.unmodifiableMap(
            LinkedHashMap(props)
        )
        processPayload(builder, null)
    }

    fun screen(name: String?) {
        // A null or empty name throws IllegalArgumentException. Category is always null and
        // properties are always empty here.
        require(!name.isNullOrEmpty()) { "either category or name must be provided." }
        val timestamp: Date = if (debug) FixedDate(0) else Date()
        var category: String? = null
        val properties: Properties = Properties()
        val builder = ScreenPayload.ScreenBuilder()
        builder.timestamp = timestamp
        builder.name = name
        builder.category = category
        builder.properties = properties
        processPayload(builder, null)
    }

    // Tracks "Application Installed" when no build is stored, otherwise "Application Updated" when the build changed.
    fun trackApplicationInstallOrUpdate() {
        val packageInfo = DeviceUtils.getPackageInfo(context)
        // The build number comes from longVersionCode on API 28+ and from versionCode before that;
        // it is later stored with toInt.
        val build: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode
        }
        val versionName = packageInfo.versionName
        val preferences = DeviceUtils.getPreferences(context, tag)
        val previousVersion = preferences.getString("version", "null")
        // -1 is the default when no build was saved, and it marks a first install.
        val previousBuild = preferences.getInt("build", -1)
        val event: String
        val properties = Properties()
        if (previousBuild == -1) {
            event = "Application Installed"
            properties.putValue("version", versionName)
            properties.putValue("build", build)
        } else {
            // Example: stored build 41 and current build 42 give "Application Updated" with
            // previous_build "41". Equal builds return without tracking or saving.
            if (build.toLong() == previousBuild.toLong()) {
                return
            }
            event = "Application Updated"
            properties.putValue("version", versionName)
            // The install branch stores build as a Number, while this branch sends it as a string.
            properties.putValue("build", build.toString())
            properties.putValue("previous_version", previousVersion!!)
            properties.putValue("previous_build", previousBuild.toString())
        }
        track(event, properties)
        // The new version and build are saved only after the event is tracked, so the next call
        // compares against them.
        preferences.edit().putString("version", versionName).putInt("build", build.toInt()).apply()
    }

    /**
     * Returns the live map itself, so changes made by callers are seen by this instance.
     */
    fun getEnabledIntegrations(): MutableMap<String, Boolean> = enabledIntegrations

    fun forEachIntegration(operation: IntegrationOperation){
        // Each run receives the integration key, its dispatcher and the shared projectSettings,
        // and its elapsed time is measured with nanoTime and logged.
        for ((key, value) in integrations) {
            val start = System.nanoTime()
            operation.run(key, value, projectSettings)
            val end = System.nanoTime()
            VallavikSdk.log("Ran $key on integration $key in ${end - start} ns.")
        }
    }

    fun trackActivityScreen(activity: Activity) {
        val packageManager = activity.packageManager
        try {
            // API 33+ uses the ComponentInfoFlags overload; older levels use the int flag form.
            val info: PackageItemInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getActivityInfo(
                    activity.componentName,
                    PackageManager.ComponentInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            }
            val label = info.loadLabel(packageManager)
            // An empty label makes screen throw IllegalArgumentException, which the generic
            // Exception handler below logs instead of rethrowing.
            screen(label.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing activity is rethrown as AssertionError, while any other exception is only
            // logged.
            throw AssertionError("Activity not found: $e")
        } catch (e: Exception) {
            VallavikSdk.logError(e, "Unable to track screen view for $activity")
        }
    }

    private fun createProjectSettings() : ProjectSettings {
        // Settings are parsed from this fixed text, with writeKey placed as
        // integrations.VallaVik.apiKey.
        val map = cartographer.fromJson("{integrations={VallaVik={apiKey=" + writeKey +
                "}}, plan={track={__default={enabled=true, integrations={}}}, identify={__default={enabled=true}}, group={__default={enabled=true}}}, edgeFunction={}}"
        )
        // The creation time in milliseconds is added after parsing, under "timestamp".
        map["timestamp"] = System.currentTimeMillis()
        return ProjectSettings(map)
    }

    private fun initializeIntegrations(projectSettings: ProjectSettings){
        // Empty settings stop construction with an AssertionError.
        if(projectSettings.isEmpty())
            throw AssertionError("ProjectSettings is empty!")
        val integrationSettings: DataMap? = projectSettings.getMap("integrations")
        for(factory in factories) {
            // When the integrations section is missing or empty, every factory is skipped with a
            // log line, so no integrations are run.
            if (integrationSettings == null || integrationSettings.isEmpty()) {
                VallavikSdk.log("Integration Settings are empty")
                continue
            }
            // initialize runs before key and create are called. An empty key throws
            // AssertionError.
            factory.initialize()
            val factoryKey = factory.key()
            if (factoryKey.isEmpty()) {
                throw AssertionError("The factory key is empty")
            }
            integrationSettings.getMap(factoryKey)
            val integration: PayloadDispatcher = factory.create(this)
            // A duplicate key replaces the earlier dispatcher but keeps its original position in
            // the map.
            integrations[factoryKey] = integration
            enabledIntegrations[factoryKey] = false
        }
    }

    private fun processPayload(builder: BasePayload.Builder<*,*>, options: Options?) {
        // Null options fall back to defaultOptions.
        val opts: Options = options ?: defaultOptions

        // Starts from a copy of the shared context, then lays the options context over it, so a
        // key present in both takes the value from the options.
        var payloadContext = AnalyticsContext(LinkedHashMap<String, Any>(analyticsContext.size))
        payloadContext.putAll(analyticsContext)

        val contextMap = LinkedHashMap(opts.context)
        payloadContext.putAll(contextMap)


        builder.context = payloadContext as Map<String?, Any?>

        // Traits found in the merged context always supply anonymousId. They supply userId only
        // when the builder has no non-empty one.
        val traits = payloadContext.getObject("traits", JsonModel::class.java)
        val anonymousId :String? = traits?.getString("anonymousId")
        builder.anonymousId = anonymousId

        val integrations = LinkedHashMap(opts.integrations)
        // Option integrations are added onto any map already on the builder, replacing entries
        // that have the same key.
        builder.integrations = builder.integrations?: LinkedHashMap()
        builder.integrations?.putAll(integrations)
        builder.debug = debug
        val userId = traits?.getString("userId")
        if(!builder.hasUserId() && !userId.isNullOrEmpty()){
            builder.userId = userId
        }
        // track and screen already set a timestamp; this covers builders that arrive without one.
        if(builder.timestamp == null)
            builder.timestamp = if(builder.debug) FixedDate(0) else Date()

        val payload: BasePayload = builder.build(
            builder.timestamp,
            builder.context,
            builder.integrations,
            builder.userId,
            builder.anonymousId,
            builder.debug
        )

        // onResult below hands the built payload to forEachIntegration.
        val callback = PayloadCallback(this)
        VallavikSdk.logger.log("Create payload $payload")
        val size = sourceMiddleware.size
        // With any source middleware, only the first entry's onComplete runs here; integrations
        // then get the payload either way.
        if(size > 0) {
            sourceMiddleware[0].onComplete()
        }
        callback.onResult(payload)
    }

}
