/*
 * Wraps one captured value, possibly null, behind a read-only property.
 */
package state

class StateSnapshot(val value: Any?)
