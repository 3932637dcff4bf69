/*
 * Buffers log messages bound for Elasticsearch and sends them in batches. offer hands each message
 * to the shared pool, which appends it to an unbounded in-memory queue after dropping the head
 * once the queue passes 9000 entries. getInstans lazily builds the singleton and, inside the lock,
 * starts one endless consumer on the same pool. The consumer drains up to 500 messages at a time
 * and ships them in one insertList call.
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.es.entity.EsInfo;
import com.lx.utils.es.entity.RunLogMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * es工具类
 */
public class ESUtil {

    private static final Logger log = LoggerFactory.getLogger(ESUtil.class);

    /**
     * The consumer permanently holds one of the 4 core threads. When the 5000-slot task queue is
     * full, DiscardOldestPolicy silently drops the oldest pending offer task.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(4, 8, 10,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(5000),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private static final LinkedBlockingQueue<EsInfo> QUEUES = new LinkedBlockingQueue<>();
    private static volatile ESUtil esUtil;

    private ESUtil() {
    }

    /**
     * Double-checked locking on the volatile field ensures that start, and so the single consumer
     * loop, runs only once.
     */
    public static ESUtil getInstans() {
        if (esUtil == null) {
            synchronized (ESUtil.class) {
                if (esUtil == null) {
                    esUtil = new ESUtil();
                    esUtil.start();
                }
            }
        }
        return esUtil;
    }

    public void offer(EsInfo msg) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Messages with no hosts or no index are dropped here and never reach the
                    // queue.
                    if (LX.isEmpty(msg.getEsHosts()) || LX.isEmpty(msg.getIndex())) {
                        return;
                    }
                    // Keeps the backlog near 9000 by discarding the oldest message first. Under
                    // concurrent offers the size can overshoot slightly.
                    if (QUEUES.size() > 9000) {
                        QUEUES.poll();
                    }
                    QUEUES.offer(msg);
                } catch (Exception e) {

                }
            }
        });
    }

    private void start() {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<RunLogMessage> ls = null;
                while (true) {
                    try {
                        ls = new ArrayList<>(500);
                        EsInfo e = null;

                        // A batch closes at 500 messages or when no message arrives within 5
                        // seconds, so a trickle of logs is still flushed.
                        for (int j = 0; j < 500; j++) {
                            EsInfo msg = QUEUES.poll(5, TimeUnit.SECONDS);
                            if (msg == null) {
                                break;
                            }
                            e = msg;
                            ls.add(msg.getMsg());
                        }
                        if (ls.size() > 0) {
                            // Hosts, credentials, index and type all come from the last message
                            // polled, and the index name gets the current date appended in
                            // yyyyMMdd form.
                            ElasticLowerClient.getInstance(e.getEsHosts()
                                    , e.getUsername()
                                    , e.getPassword()).insertList(ls, e.getIndex() + LX.getDate("yyyyMMdd"), e
                                    .getType());
                        }
                    } catch (Exception e) {
                        // A failed upload loses that batch. The loop then continues with the next
                        // one.
                        log.info("上传日志失败!", e);
                    }
                }
            }
        });
    }

    private static void sleep(long t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
