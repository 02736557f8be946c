/*
 * The activity that hosts the React Native app; all behaviour comes from ReactActivity.
 */
package com.elvavia.weski

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
