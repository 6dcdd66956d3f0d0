/*
 * The host's part of running the app under Robolectric: the main looper is run, with the clock
 * moving on, while the app's background work finishes.
 */
package stubs

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, or fails after [seconds]. */
fun runUntil(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "the app did not get there in $seconds s" }
        Thread.sleep(20)
    }
}
