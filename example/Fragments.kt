/*
 * Runs each library fragment once under Robolectric and prints a readable trace of its results,
 * beside the assertions in FragmentsTest. The run method works through numbered sections in order.
 * First comes a session task with and without a connection. Then come the helpers, fed by Sends or
 * an inline upstream and drained into Collector instances. Last come forEachSafely over failing
 * closers, the exception message, the scheduler's cache and the switch map. Every call that takes
 * a continuation is completed by done, so a failed result is rethrown rather than lost.
 */
package example

import app.dispatch.MainScheduler
import app.dispatch.MissingDependencyException
import app.push.Listener
import app.session.task.Session
import app.session.task.SessionTask
import core.Parameter
import core.Request
import core.Value
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PollResult
import push.PollResultSwitchMap
import push.notifications.forEachSafely

/** Calls each library fragment on input it makes and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Fragments {
    /**
     * Completion handed to every call that takes a continuation; getOrThrow rethrows a failure, so
     * a failing fragment fails the test instead of passing silently.
     */
    private val done = Continuation<Any?>(EmptyCoroutineContext) { it.getOrThrow() }

    /** Collects every value it is handed; FragmentsTest uses it too. */
    class Collector : t3.e_2 {
        /**
         * Filled in call order, so the printed list shows the order in which values arrived.
         */
        val values = mutableListOf<Any?>()
        /**
         * Records the value and returns Unit at once, so a caller goes straight on to its next
         * value.
         */
        override fun g(value: Any?, continuation: Continuation<*>): Any? = Unit.also { values += value }
    }

    /** A channel flow that sends the given values into the producer scope it collects into. */
    class Sends(vararg val items: Any?) : u3.e_2(X2.h_2(), -3, null) {
        /**
         * Sends in the order the items were given, so Sends("a", "b", "c") hands a, then b, then c
         * to the scope.
         */
        override fun a(scope: s3.q, continuation: Continuation<*>): Any? = Unit.also { items.forEach(scope::send) }
    }

    @Test
    fun run() {
        // 23: SessionTask, with a connection and without one
        val session = Session("connection-1")
        // Two separate lambdas are two separate listeners, so both are called; FragmentsTest
        // checks they receive the very same Request object.
        session.dispatcher.listeners += Listener { println("listener A got ${describe(it)}") }
        session.dispatcher.listeners += Listener { println("listener B got ${describe(it)}") }
        // Every part given here comes back through describe, so each listener line shows the path,
        // query, header name and value, body and callback from this one constructor call.
        SessionTask(session, "/login", "user=ada", Parameter("X-Trace", "7"), Value("body"), Value("cb")).run(null, null)
        val offline = Session(null)
        offline.dispatcher.listeners += Listener { println("offline listener got ${describe(it)}") }
        // No connection, an empty query and null parts; the line after records that no listener
        // prints for this task.
        SessionTask(offline, "/login", "", null, null, null).run(null, null)
        println("SessionTask without a connection: no listener called")

        // 24: the flow lambdas
        val viaProducer = Collector()
        // FragmentsTest asserts that this call collects the sent values in order, so viaProducer
        // ends as [a, b, c].
        u3.c_2(viaProducer, Sends("a", "b", "c"), null).e(object : q3.s_2 {
            override fun g() = X2.h_2()
        }, done)
        println("u3.c_2 collected ${viaProducer.values}")
        val producer = s3.p_2(X2.h_2(), s3.j_2.a(-2, null, 4))
        // FragmentsTest asserts that values sent this way land in the producer's channel, so 1 and
        // 2 end up in producer.channel.items.
        u3.d_2(Sends(1, 2), null).e(producer, done)
        println("u3.d_2 sent into the producer ${producer.channel.items}")
        val fromUpstream = Collector()
        // An inline upstream that hands x and then y straight to whatever collector it is given.
        val upstream = object : t3.d_2 {
            override fun p(collector: t3.e_2, continuation: Continuation<*>): Any? =
                listOf("x", "y").forEach { collector.g(it, continuation) }
        }
        // The collector should end with the upstream's values in order, x then y.
        u3.f_2(u3.g_2(upstream), null).e(fromUpstream, done)
        println("u3.f_2 collected ${fromUpstream.values}")
        val single = Collector()
        // Hands the single value 42 to the collector, so single ends as [42].
        u3.r_2(single, null).e(42, done)
        println("u3.r_2 emitted ${single.values}")

        // 25: forEachSafely runs every cleanup and throws the first failure with the others suppressed
        val closed = mutableListOf<String>()
        // Four closers, where b and c throw after recording their name, so the trace shows whether
        // later closers still run after a failure.
        val items = listOf("a", "b", "c", "d").map { name ->
            AutoCloseable {
                closed += name
                if (name == "b" || name == "c") throw IllegalStateException("$name failed")
            }
        }
        // Its a runs the given lambda at once with Unit, so the cleanup body executes inside the
        // call instead of being scheduled.
        val api = object : q0.k_2 {
            override suspend fun a(lambda: q0.g_2) {
                lambda.k(Unit)
            }
        }
        // As FragmentsTest expects, all four close, b's failure is thrown and c's is attached as
        // suppressed, printing closed [a, b, c, d], threw b failed, suppressed [c failed].
        suspend { items.forEachSafely(api) }.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
            val failure = result.exceptionOrNull()
            println("forEachSafely closed $closed, threw ${failure?.message}, suppressed ${failure?.suppressed?.map { it.message }}")
        })

        // 26, 27, 28
        println(MissingDependencyException(object : model.Dependency {
            override fun toString() = "dependency:network"
        }).message)
        // A null dependency still yields a message, Missing null.
        println(MissingDependencyException(null).message)
        // Reading instance twice and comparing with === shows whether it is one shared object.
        println("MainScheduler cache holds at most ${MainScheduler.instance.cache.maxSize()}, one instance: ${MainScheduler.instance === MainScheduler.instance}")
        // Pairs each PollResult constant with its switch-map entry, looked up by ordinal;
        // FragmentsTest expects 1 to 5 in declaration order.
        println("PollResultSwitchMap " + PollResult.values().joinToString { "$it=${PollResultSwitchMap.`$SwitchMap$push$PollResult`[it.ordinal]}" })
    }

    /**
     * Safe calls let a request without a header, body or callback print null for those parts
     * instead of throwing.
     */
    private fun describe(request: Request) =
        "${request.path}?${request.query} ${request.header?.name}=${request.header?.value} body=${request.body?.value} callback=${request.callback?.value}"
}
