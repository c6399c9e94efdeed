package m8

/** A location settings response. */
class d_2(val a: LocationSettingsResult)

class LocationSettingsResult(val b: LocationSettingsStates?)

/** [a]: GPS location usable; [b]: network location usable. */
class LocationSettingsStates(val a: Boolean, val b: Boolean)
