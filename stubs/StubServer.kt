/*
 * Stands in for the two servers the app talks to, in one process: the app's own HTTP API (ApiStub)
 * and the Supabase project (SupabaseStub), both on one JDK HttpServer on 127.0.0.1. Tests start it
 * in-process on a free port; `main` runs it alone for the start command.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StubServer {
    /** Starts a server on [port] (0 picks a free one) and returns its base URL. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "stub-server").apply { isDaemon = true }
        }
        ApiStub.register(server)
        SupabaseStub.register(server)
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }
}

/** Runs the stand-in server alone: `main [port]`, 8787 by default, until the process is stopped. */
fun main(args: Array<String>) {
    val url = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Stand-in server on $url")
    Thread.currentThread().join()
}
