package holder

/** A result already parsed, waiting to be handed to its callback. */
class ResultHolder(val value: Any?)
