// Part of the Firebase Realtime Database stand-in: turns beans into trees of plain values and
// back, through their getters, no-argument constructor and setters.
package com.google.firebase.database

internal object Valores {
    fun paraArvore(valor: Any?): Any? = when (valor) {
        null, is String, is Number, is Boolean -> valor
        is List<*> -> valor.map { paraArvore(it) }
        is Map<*, *> -> valor.entries.associate { it.key.toString() to paraArvore(it.value) }
        else -> valor.javaClass.methods
            .filter { it.parameterCount == 0 && it.name != "getClass" && it.name.matches(Regex("(get|is)[A-Z].*")) }
            .associate { propriedade(it.name) to paraArvore(it.invoke(valor)) }
            .filterValues { it != null }
    }

    fun <T> paraBean(arvore: Any, tipo: Class<T>): T? {
        val mapa = arvore as? Map<*, *> ?: return tipo.cast(paraBeanSimples(arvore, tipo))
        val bean = tipo.getDeclaredConstructor().newInstance()
        for (setter in tipo.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
            val chave = propriedade(setter.name)
            if (!mapa.containsKey(chave)) continue
            setter.invoke(bean, paraBeanSimples(mapa[chave], setter.parameterTypes[0]))
        }
        return bean
    }

    private fun paraBeanSimples(valor: Any?, tipo: Class<*>): Any? = when {
        valor is Number && (tipo == Int::class.javaPrimitiveType || tipo == Int::class.javaObjectType) -> valor.toInt()
        valor is Number && (tipo == Long::class.javaPrimitiveType || tipo == Long::class.javaObjectType) -> valor.toLong()
        valor is List<*> -> ArrayList(valor)
        valor is Map<*, *> -> LinkedHashMap(valor)
        else -> valor
    }

    private fun propriedade(metodo: String): String {
        val nome = metodo.removePrefix("get").removePrefix("is").removePrefix("set")
        return nome.replaceFirstChar { it.lowercase() }
    }
}
