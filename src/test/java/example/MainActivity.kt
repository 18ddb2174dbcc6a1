package example

import android.app.Activity

/** The example app's first screen. */
class MainActivity : Activity()
