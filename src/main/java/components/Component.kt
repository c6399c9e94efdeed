package components

/** A registered component: its factory makes the value. */
class Component(val factory: ComponentFactory)

/** Holds the instances that factories read, keyed by their class. */
class ComponentContainer(private val instances: Map<Class<*>, Any>) {
    fun get(type: Class<*>): Any? = instances[type]
}

fun interface ComponentFactory {
    fun resolveMetadata(container: ComponentContainer): Any?
}

fun interface TargetFactory {
    fun getTarget(s: ComponentContainer): Any?
}
