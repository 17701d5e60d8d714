/*
 * Declares a Meizu push receiver subclass that adds no behaviour of its own.
 */
package com.alrevo.medreminder

import org.android.agoo.mezu.MeizuPushReceiver

class MeizuReceiver : MeizuPushReceiver() {
}
