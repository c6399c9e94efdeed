/*
 * A single-method check that answers true or false for a given view.
 */
package views

import android.view.View

fun interface ViewMatcher {
    fun matchesAnyClass(view: View): Boolean
}
