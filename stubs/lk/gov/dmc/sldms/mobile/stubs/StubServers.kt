// Starts and stops the stand-in servers (DmsNodeStub: the DMS node, sign-in broker, weather and
// map tiles) in their own JVM process, for tests and the start command. The HTTPS server must not
// run inside the Robolectric test JVM (connections reset there), hence the separate process.
package lk.gov.dmc.sldms.mobile.stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

object StubServers {
    private var process: Process? = null
    private var hooked = false
    private val port get() = System.getProperty("stub.port", "443").toInt()

    /** Starts the stand-ins unless something already answers on 127.0.0.1:[port]; waits until it does. */
    @Synchronized
    fun ensureStarted() {
        if (process?.isAlive == true || accepts()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val props = System.getProperties().stringPropertyNames().filter { it.startsWith("stub.") }.sorted()
            .map { "-D$it=${System.getProperty(it)}" }
        val log = File(System.getProperty("stub.log", "target/stub-server.log")).apply { parentFile?.mkdirs() }
        process = ProcessBuilder(listOf(java) + props + listOf("-cp", cp, DmsNodeStub::class.java.name))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(Thread { stop() })
            hooked = true
        }
        val deadline = System.currentTimeMillis() + 30_000
        while (!accepts()) {
            if (process?.isAlive != true) error("Stand-in server exited (${process?.exitValue()}); see ${log.path}")
            if (System.currentTimeMillis() > deadline) { stop(); error("Stand-in server did not start; see ${log.path}") }
            Thread.sleep(100)
        }
    }

    /** Stops the stand-ins this JVM started (a server started elsewhere is left alone). */
    @Synchronized
    fun stop() {
        val p = process ?: return
        p.destroy()
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
        process = null
    }

    private fun accepts(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300); true }
    } catch (_: Exception) {
        false
    }
}
