package app.domain

/** A domain that is not a well-formed list of leaves and operators. */
class InvalidDomainException : Exception()
