package app.ui

/**
 * What the simple form's relational and phone fields work with (DuplicateCheckPanel's form mode):
 * the form's ActivityHost2, as SearchFieldView and PhoneLookupPanel take it.
 */
typealias FieldEnv = ActivityHost2
