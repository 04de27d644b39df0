/*
 * SignInResult subtype for a connected account, holding a single string value.
 */
package app.tasks2

internal class ConnectedAccount(val value: String) : SignInResult()
