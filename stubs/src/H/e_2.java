// Stand-in for Kotlin's shrunk "no when branch matched" exception.
package H;

import kotlin.NoWhenBranchMatchedException;

public final class e_2 extends NoWhenBranchMatchedException {
}
