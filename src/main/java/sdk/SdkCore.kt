/*
 * Holds the one SdkCore instance and a process-wide executor, a cached thread pool until
 * setExecutor replaces it for later getExecutor calls.
 */
package sdk

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class SdkCore private constructor() {
    companion object {
        val INSTANCE = SdkCore()
        private var executor: Executor = Executors.newCachedThreadPool()

        fun getExecutor(): Executor = executor

        fun setExecutor(executor: Executor) {
            this.executor = executor
        }
    }
}
