#!/usr/bin/env bash
# Starts what the tests and the example need, each only when its port does not answer yet:
# Debian's redis-server on 6379 and the Elasticsearch stand-in (stubs/elasticsearch.js) on 9200.
cd "$(dirname "$0")/.."

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

answers 6379 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes >/dev/null
answers 9200 || { nohup node stubs/elasticsearch.js 9200 >/dev/null 2>&1 & }

for _ in $(seq 50); do
    answers 6379 && answers 9200 && exit 0
    sleep 0.2
done
echo "redis-server or the Elasticsearch stand-in did not start" >&2
exit 1
