package app.model

/** An address pattern: the [code] that AddressResolver.resolveAddressPart reads, and its [text] for the current address. */
data class AddressPattern(val code: String, val text: String)
