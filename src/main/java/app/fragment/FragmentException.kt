/*
 * Runtime exception that carries the fragment it concerns with its message.
 */
package app.fragment

import androidx.fragment.app.Fragment

public class FragmentException(
    public val fragment: Fragment,
    message: String?
) : RuntimeException(message)
