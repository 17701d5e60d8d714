package com.alrevo.medreminder.util

import android.content.Context

/**
 * The divider between the medicines of a record, indented under the medicine names.
 */
class TherapyDividerItemDecoration(context: Context) : CustomDividerItemDecoration(context, 16)
