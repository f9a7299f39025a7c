/*
 * Unit tests for the inject package. MemoizedProvider keeps its delegate's first result, null
 * included. SetProvider runs its providers only on the first get, then adds later ones straight
 * into the live read-only set it returned, and a concurrent get waits for the full set. EventBus
 * queues posts until drainPending and runs each handler through its registered executor.
 */
package inject

import events.Event
import events.EventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import provider.Provider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

class InjectTest {
    @Test fun memoizedProviderCallsItsDelegateOnce() {
        var calls = 0
        val memo = MemoizedProvider(Provider { calls++; Any() })
        assertSame(memo.get(), memo.get())
        val nulls = MemoizedProvider(Provider<Any?> { calls++; null })
        assertNull(nulls.get()); assertNull(nulls.get())
        // One counter serves both memos, so 2 means each delegate ran once and a null result is
        // kept rather than fetched again.
        assertEquals(2, calls)
    }

    @Test fun setProviderQueuesUntilFirstGetThenAddsAtOnce() {
        val called = ArrayList<String>()
        fun p(v: String) = Provider { called.add(v); v }
        val a = p("a")
        // The same provider instance is listed twice, yet only three calls follow, so a duplicate
        // runs once.
        val set = SetProvider(listOf(a, a, p("b")))
        set.addProvider(p("c"))
        assertTrue(called.isEmpty())
        val view = set.get()
        assertEquals(setOf("a", "b", "c"), view)
        assertEquals(3, called.size)
        set.addProvider(p("d"))
        assertEquals("d", called.last())
        // view was taken before d was added and still shows it, so get returns a live view, not a
        // copy.
        assertEquals(setOf("a", "b", "c", "d"), view)
        assertTrue(runCatching { (view as MutableSet<String>).add("e") }.exceptionOrNull() is UnsupportedOperationException)
        assertEquals(setOf("x"), SetProvider.of(listOf<Provider<*>>(p("x"), p("x"))).get())
    }

    @Test fun setProviderGetWaitsForTheSetThatAnotherThreadIsFilling() {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val set = SetProvider(listOf(Provider { entered.countDown(); release.await(); "slow" }, Provider { "quick" }))
        val first = Thread { set.get() }.apply { start() }
        entered.await()
        var seen: Set<String>? = null
        // Copying when get returns is what makes the check meaningful, since the live view would
        // fill in later and hide an early return.
        val second = Thread { seen = HashSet(set.get()) }.apply { start() }
        second.join(300)
        release.countDown()
        first.join(); second.join()
        assertEquals(setOf("slow", "quick"), seen)
    }

    @Test fun eventBusHoldsEventsUntilDrainPending() {
        val handled = ArrayList<String>()
        val bus = EventBus(Executor { it.run() })
        // Registers a handler for String events directly in the private subscribers map, keyed by
        // event class, with the executor it must run on.
        @Suppress("UNCHECKED_CAST")
        val subscribers = EventBus::class.java.getDeclaredField("subscribers").apply { isAccessible = true }
            .get(bus) as MutableMap<Class<*>, ConcurrentHashMap<EventHandler<Any>, Executor>>
        val handlerExecutor = Executor { handled.add("ran on handler executor"); it.run() }
        subscribers[String::class.java] = ConcurrentHashMap(mapOf(EventHandler<Any> { handled.add(it.type.simpleName) } to handlerExecutor))

        bus.post(Event(String::class.java))
        bus.post(Event(Int::class.java))
        assertTrue(handled.isEmpty())
        bus.drainPending()
        // The Int event had no subscriber and is dropped; the String handler ran once, and the
        // executor's entry comes first, so dispatch went through it.
        assertEquals(listOf("ran on handler executor", "String"), handled)
        bus.drainPending()
        bus.post(Event(String::class.java))
        // After a drain a post is delivered at once: two more entries without another
        // drainPending.
        assertEquals(4, handled.size)
        assertTrue(runCatching { bus.post(null) }.exceptionOrNull() is NullPointerException)
    }

    @Test fun dependencyCycleExceptionNamesThePath() {
        val a = Component<Any>("Database")
        val e = DependencyCycleException(listOf(a, Component<Any>("Trails"), a))
        assertEquals("Dependency cycle detected: [Database, Trails, Database]", e.message)
    }
}
