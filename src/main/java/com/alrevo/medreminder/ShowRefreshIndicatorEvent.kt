/*
 * An empty class with no fields, so its type alone carries meaning.
 */
package com.alrevo.medreminder

class ShowRefreshIndicatorEvent
