package tags

/** A value that AppUtils.setEventTag attaches to a view. */
interface EventTag
