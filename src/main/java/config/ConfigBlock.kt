package config

import analytics.AppConfig

/** The block that AppConfig.ConfigDsl.create runs on fresh options. */
typealias ConfigBlock = AppConfig.ConfigOptions.() -> Unit
