/*
 * Declares how background work is reported. begin announces a Work and returns a Handle, and the
 * job later calls done, failed or cancelled on that handle, as PrepareJobs does. NONE begins work
 * silently, and every handle it returns ignores all three calls.
 */
package com.altatix.notification

/** Tells the person using the program about work running in the background. */
interface Notifier {
    /** A piece of work begins; the handle says how it ended. */
    fun begin(work: Work): Handle

    interface Handle {
        fun done(summary: String)

        fun failed(reason: FailureReason)

        fun cancelled()
    }

    companion object {
        /** Tells no one. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Handle = object : Handle {
                override fun done(summary: String) {}

                override fun failed(reason: FailureReason) {}

                override fun cancelled() {}
            }
        }
    }
}

data class Work(val id: String, val title: String, val root: String)

/** Why work failed, in words. */
data class FailureReason(val message: String) {
    /**
     * A blank message counts as none, so a message made only of spaces gives the fallback.
     */
    companion object {
        /** The exception's message, or [fallback] when it has none. */
        fun of(e: Throwable, fallback: String): FailureReason = FailureReason(e.message?.takeIf { it.isNotBlank() } ?: fallback)
    }
}
