// Replacement for ulid-kotlin (not served here), handing on to the served io.azam.ulidj.
package ulid

class ULID private constructor(private val value: String) {
    override fun toString(): String = value

    companion object {
        fun nextULID(): ULID = ULID(io.azam.ulidj.ULID.random())
    }
}
