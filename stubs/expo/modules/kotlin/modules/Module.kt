// Stand-in for Expo's module API (Module, ModuleDefinition, AsyncFunction, View, Prop). Expo is the
// host and is not rebuilt here: a definition is a plain table of functions and one view that
// AppContext calls. Arguments are handed on as they are given, with no conversion from JS values.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData
}

class ViewDefinition(val viewClass: KClass<out View>, val props: Map<String, (View, Any?) -> Unit>)

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, (List<Any?>) -> Any?>,
    val view: ViewDefinition?
)

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private var view: ViewDefinition? = null

    fun Name(name: String) {
        this.name = name
    }

    fun <R> AsyncFunction(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
        // When fewer arguments are given than the body takes, the index read throws
        // IndexOutOfBoundsException, whereas Expo rejects the call with its own argument-count
        // error. The generic cast is erased, so a wrong type only fails later, inside the body.
        functions[name] = { a -> body(a[0] as P0) }
    }

    fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
    }

    fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    }

    fun <R, P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
    }

    fun <R, P0, P1, P2, P3, P4, P5, P6> AsyncFunction(
        name: String,
        body: (P0, P1, P2, P3, P4, P5, P6) -> R
    ) {
        functions[name] = { a ->
            body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6)
        }
    }

    fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinitionBuilder(viewClass).apply(block).build()
    }

    fun build() = ModuleDefinitionData(name, functions, view)
}

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
    private val props = mutableMapOf<String, (View, Any?) -> Unit>()

    fun <P> Prop(name: String, body: (T, P) -> Unit) {
        props[name] = { view, value -> body(view as T, value as P) }
    }

    fun build() = ViewDefinition(viewClass, props)
}
