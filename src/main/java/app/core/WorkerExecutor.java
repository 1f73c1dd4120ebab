/*
 * Fixed pool of three threads sharing an unbounded queue, so tasks beyond the third wait instead
 * of being rejected.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class WorkerExecutor extends ThreadPoolExecutor {

    WorkerExecutor() {
        super(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory());
    }
}
