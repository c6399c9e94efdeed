/*
 * A single-method callback that receives an activity outcome.
 */
package callbacks

import results.ActivityOutcome

fun interface OutcomeHandler {
    fun invoke(outcome: ActivityOutcome)
}
