package app.directions

/** What Directions.directionsFor found for a record: a [FoundAddress] or a [MissingAddress]. */
sealed class AddressResult
