package geocoding

/** Channel instances kept by identifier. */
class InstanceManager {
    private val instances = HashMap<Long, Any>()

    /** Nothing to release before an add: instances are held until the manager goes. */
    fun prepare() {}

    fun addInstance(identifier: Long, instance: Any) {
        require(instances.putIfAbsent(identifier, instance) == null) {
            "Identifier $identifier is already in use."
        }
    }

    fun getInstance(identifier: Long): Any? = instances[identifier]
}
