// Stand-in for Expo's AppContext and the part of the Expo host that drives modules. Expo is the
// host and is not rebuilt here. It holds the Context, registers modules, calls their functions by
// name as JavaScript would (synchronously, so a thrown exception is the rejected promise) and
// creates their views with props.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {
    private val modules = mutableMapOf<String, ModuleDefinitionData>()

    fun registerModule(module: Module) {
        module.appContext = this
        val definition = module.definition()
        modules[definition.name] = definition
    }

    fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val function = module(moduleName).functions[functionName]
            ?: throw IllegalArgumentException("No function $functionName in $moduleName")
        return function(args.toList())
    }

    fun createView(moduleName: String, props: Map<String, Any?>): View {
        val definition = module(moduleName).view
            ?: throw IllegalArgumentException("No view in $moduleName")
        val view = definition.viewClass.java
            .getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(reactContext, this)
        for ((name, value) in props) {
            val setter = definition.props[name] ?: throw IllegalArgumentException("No prop $name")
            setter(view, value)
        }
        return view
    }

    private fun module(name: String) =
        modules[name] ?: throw IllegalArgumentException("No module $name")
}
