// Stand-in for the Firebase Realtime Database client, which no registry here serves and whose
// server can't be had: one in-memory tree of values by path, shared by every client in this
// process, so two phones run here play each other. Only the members that the app calls.
// Listeners get the current value at once and again after every change under their path; every
// callback is posted to the main looper, as the real client does.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.naThreadPrincipal

class FirebaseDatabase private constructor() {
    internal val raiz = mutableMapOf<String, Any?>()
    internal val ouvintes = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, caminho(path))

    /** Uma cópia do valor no caminho, tal como está agora: gravações seguintes não a mudam. */
    internal fun ler(caminho: List<String>): Any? =
        Valores.paraArvore(caminho.fold(raiz as Any?) { no, chave -> (no as? Map<*, *>)?.get(chave) })

    internal fun gravar(caminho: List<String>, valor: Any?) {
        var no = raiz
        for (chave in caminho.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            no = no.getOrPut(chave) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        }
        if (valor == null) no.remove(caminho.last()) else no[caminho.last()] = valor
        ouvintes.filter { (p, _) -> p == caminho.take(p.size) || caminho == p.take(caminho.size) }
            .forEach { (p, l) -> avisar(p, l) }
    }

    internal fun avisar(caminho: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(ler(caminho))
        naThreadPrincipal { if (ouvintes.any { it.second === listener }) listener.onDataChange(snapshot) }
    }

    companion object {
        private val instancia = FirebaseDatabase()
        @JvmStatic fun getInstance(): FirebaseDatabase = instancia
        internal fun caminho(path: String) = path.split("/").filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(
    private val banco: FirebaseDatabase,
    private val caminho: List<String>
) {
    fun child(path: String) = DatabaseReference(banco, caminho + FirebaseDatabase.caminho(path))

    /** Grava uma cópia do valor: um bean vira um mapa das suas propriedades. */
    fun setValue(value: Any?): Task<Void?> {
        banco.gravar(caminho, Valores.paraArvore(value))
        return Task(null)
    }

    fun get(): Task<DataSnapshot> = Task(DataSnapshot(banco.ler(caminho)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        banco.ouvintes += caminho to listener
        banco.avisar(caminho, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        banco.ouvintes.removeAll { it.second === listener }
    }
}

class DataSnapshot internal constructor(private val dados: Any?) {
    /** null quando não há nada no caminho. */
    val value: Any? get() = Valores.paraArvore(dados)

    fun <T> getValue(valueType: Class<T>): T? = dados?.let { Valores.paraBean(it, valueType) }
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
