package support

/**
 * What a load hands a screen: a problem [message] ("" when there is none) and the rows that were
 * loaded ([payload]), which are listed even when there is a message.
 */
class Listing(val message: String, val payload: List<Any?>)
