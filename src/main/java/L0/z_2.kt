package L0

fun interface z_2 {
    fun a(handled: Boolean)
}
