/*
 * Checks which levels each logger writes to standard output. It swaps System.out for a buffer and
 * logs one message at each level.
 */
package ovh.devcraft.desktop.selfupdater

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class LoggerTest {
    private fun printed(logger: SelfUpdaterLogger): List<String> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush pushes each println into the buffer right away.
        System.setOut(PrintStream(out, true))
        try {
            logger.debug { "debug" }
            logger.warning { "warning" }
            logger.error { "error" }
            logger.info { "info" }
        } finally {
            // The restore sits in finally, so a throwing logger cannot leave standard output
            // redirected.
            System.setOut(stdout)
        }
        // Splitting on line ends leaves an empty last element after the final newline, and the
        // filter drops it.
        return out.toString().lines().filter { it.isNotEmpty() }
    }

    @Test
    fun `each logger prints its own levels`() {
        assertEquals(listOf("debug", "warning", "error", "info"), printed(SelfUpdaterLogger()))
        assertEquals(listOf("debug", "error", "info"), printed(SimpleLogger()))
        assertEquals(emptyList(), printed(NoopLogger()))
        // This lambda throws if called, so the test fails if NoopLogger evaluates its message.
        NoopLogger().error { throw AssertionError("NoopLogger evaluated the message") }
    }
}
