package pointer

/** The state of a pointer gesture on the surface that [surfaceId] names. */
class PointerEventState(@JvmField val surfaceId: Int)
