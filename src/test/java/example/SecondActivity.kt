package example

import android.app.Activity

/** The example app's second screen. */
class SecondActivity : Activity()
