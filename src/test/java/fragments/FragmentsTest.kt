/*
 * Asserts, one test per fragment, the results that Fragments only prints. Each test builds its own
 * input and checks what came out: requests received by listeners, values gathered in the
 * collector, cleanups run, exceptions thrown, exception messages, cache eviction and switch-map
 * numbers. JUnit creates a new instance for every test method, so collector starts empty in each
 * one.
 */
package fragments

import app.dispatch.MainScheduler
import app.dispatch.MissingDependencyException
import app.push.Listener
import app.session.task.Session
import app.session.task.SessionTask
import core.Parameter
import core.Request
import core.Value
import example.Fragments
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PollResult
import push.PollResultSwitchMap
import push.notifications.forEachSafely

@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    /**
     * As in Fragments, this rethrows a failure, so a broken call fails the test.
     */
    private val done = Continuation<Any?>(EmptyCoroutineContext) { it.getOrThrow() }
    private val collector = Fragments.Collector()

    @Test
    fun sessionTaskHandsEveryListenerTheRequestOnlyWithAConnection() {
        val received = mutableListOf<Request>()
        val session = Session("connection")
        session.dispatcher.listeners += Listener { received += it }
        session.dispatcher.listeners += Listener { received += it }
        val header = Parameter("X-Trace", "7")
        SessionTask(session, "/login", "user=ada", header, Value("body"), Value("cb")).run(null, null)
        // Both lambdas are distinct listeners, so there are two deliveries, and assertSame shows
        // they share one Request object rather than copies.
        assertEquals(2, received.size)
        assertSame(received[0], received[1])
        // The header is compared as the very Parameter given, while body and callback are compared
        // by their values.
        assertEquals(listOf("/login", "user=ada", header, "body", "cb"),
            received[0].let { listOf(it.path, it.query, it.header, it.body.value, it.callback.value) })

        val offline = Session(null)
        offline.dispatcher.listeners += Listener { received += it }
        SessionTask(offline, "/login", "", null, null, null).run(null, null)
        // Still two, because the session without a connection delivered nothing, not even to its
        // new listener.
        assertEquals(2, received.size)
    }

    @Test
    fun flowLambdasRunToTheirEnd() {
        // The call finishes without suspending and returns Unit.
        assertEquals(Unit, u3.c_2(collector, Fragments.Sends("a", "b"), null).e(object : q3.s_2 {
            override fun g() = X2.h_2()
        }, done))
        val producer = s3.p_2(X2.h_2(), s3.j_2.a(-2, null, 4))
        u3.d_2(Fragments.Sends(1), null).e(producer, done)
        val upstream = object : t3.d_2 {
            override fun p(collector: t3.e_2, continuation: Continuation<*>): Any? = collector.g("up", continuation)
        }
        u3.f_2(u3.g_2(upstream), null).e(collector, done)
        u3.r_2(collector, null).e(42, done)
        // All four calls share one collector, so the order a, b, up, 42 shows that each delivered
        // all its values before returning.
        assertEquals(listOf("a", "b", "up", 42), collector.values)
        // Only values sent through the producer reach its channel, and none of them reach the
        // collector.
        assertEquals(listOf(1), producer.channel.items.toList())
    }

    @Test
    fun forEachSafelyRunsEveryCleanupAndThrowsTheFirstFailure() {
        val closed = mutableListOf<Int>()
        // Even numbers throw, so 2 fails first and 4 fails later.
        val items = (1..4).map { n -> AutoCloseable { closed += n; if (n % 2 == 0) throw IllegalStateException("$n") } }
        val api = object : q0.k_2 {
            override suspend fun a(lambda: q0.g_2) {
                lambda.k(Unit)
            }
        }
        var failure: Throwable? = null
        // failure stays null if forEachSafely finishes without throwing.
        suspend { items.forEachSafely(api) }.startCoroutine(Continuation(EmptyCoroutineContext) { failure = it.exceptionOrNull() })
        assertEquals(listOf(1, 2, 3, 4), closed)
        assertEquals("2", failure?.message)
        // Only the first failure is thrown, the later one rides along as suppressed, and all four
        // cleanups still ran.
        assertEquals(listOf("4"), failure?.suppressed?.map { it.message })
    }

    @Test
    fun missingDependencyMessageNamesTheDependency() {
        // The message is Missing followed by the dependency's toString.
        assertEquals("Missing network", MissingDependencyException(object : model.Dependency {
            override fun toString() = "network"
        }).message)
        assertEquals("Missing null", MissingDependencyException(null).message)
    }

    @Test
    fun mainSchedulerIsOneInstanceWithACacheOfSixteen() {
        assertSame(MainScheduler.instance, MainScheduler.instance)
        val cache = MainScheduler.instance.cache
        (1..17).forEach { cache.put(it, it) }
        // Seventeen distinct keys went into a cache of sixteen, so one was evicted, the least
        // recently used key 1, while 17 stays.
        assertEquals(16, cache.size())
        assertTrue(cache.get(1) == null && cache.get(17) == 17)
    }

    @Test
    fun pollResultSwitchMapNumbersTheCasesInDeclarationOrder() {
        // Ordinals 0 to 4 map to 1 to 5, so each constant's entry is its ordinal plus one.
        assertEquals(listOf(1, 2, 3, 4, 5), PollResult.values().map { PollResultSwitchMap.`$SwitchMap$push$PollResult`[it.ordinal] })
    }
}
