// Stand-in for an Elasticsearch server, for tests and the example start: documents are kept in
// memory per index. It serves only what ElasticLowerClient calls: _bulk with index actions, and
// _search with match_all or match queries, from and size. Usage: node stubs/elasticsearch.js [port]
'use strict';
const http = require('http');

const indices = new Map();
let nextId = 1;

function answer(res, status, body) {
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(body));
}

function notFound(res, index) {
    answer(res, 404, {
        error: {type: 'index_not_found_exception', reason: `no such index [${index}]`, index},
        status: 404
    });
}

function bulk(defaultIndex, text) {
    const lines = text.split('\n').filter(line => line.trim());
    const items = [];
    for (let i = 0; i + 1 < lines.length; i += 2) {
        const action = JSON.parse(lines[i]).index;
        const index = action._index || defaultIndex;
        const id = action._id || String(nextId++);
        if (!indices.has(index)) {
            indices.set(index, []);
        }
        indices.get(index).push({_index: index, _id: id, _source: JSON.parse(lines[i + 1])});
        items.push({index: {_index: index, _id: id, result: 'created', status: 201}});
    }
    return {took: 0, errors: false, items};
}

// Text is split into words, and each Han character is a word of its own, as the standard
// analyzer does; a match query finds a document holding any of the query's words.
function words(value) {
    return String(value).toLowerCase().match(/\p{Script=Han}|[\p{L}\p{N}]+/gu) || [];
}

function matches(doc, query) {
    if (!query || query.match_all) {
        return true;
    }
    if (query.match) {
        const [field, spec] = Object.entries(query.match)[0];
        const wanted = words(typeof spec === 'object' ? spec.query : spec);
        const held = new Set(words(doc[field] === undefined ? '' : doc[field]));
        return wanted.some(word => held.has(word));
    }
    throw new Error('unsupported query: ' + JSON.stringify(query));
}

// Names a comma list of indices or patterns; null when a plain name is unknown.
function resolve(names) {
    const found = [];
    for (const name of names.split(',')) {
        if (name.includes('*')) {
            const pattern = new RegExp('^' + name.split('*').map(part =>
                part.replace(/[.+?^${}()|[\]\\]/g, '\\$&')).join('.*') + '$');
            found.push(...[...indices.keys()].filter(index => pattern.test(index)));
        } else if (indices.has(name)) {
            found.push(name);
        } else {
            return {missing: name};
        }
    }
    return {found};
}

function search(res, names, params, body) {
    const {found, missing} = resolve(names);
    if (missing) {
        return notFound(res, missing);
    }
    const hits = found.flatMap(index => indices.get(index)).filter(doc => matches(doc._source, body.query));
    const from = Number(params.get('from') || body.from || 0);
    const size = Number(params.get('size') || body.size || 10);
    answer(res, 200, {
        took: 0, timed_out: false,
        _shards: {total: found.length, successful: found.length, skipped: 0, failed: 0},
        hits: {
            total: {value: hits.length, relation: 'eq'},
            max_score: hits.length ? 1 : null,
            hits: hits.slice(from, from + size).map(doc => ({...doc, _score: 1}))
        }
    });
}

const server = http.createServer((req, res) => {
    let text = '';
    req.on('data', chunk => text += chunk);
    req.on('end', () => {
        const url = new URL(req.url, 'http://localhost');
        const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
        try {
            if (parts[parts.length - 1] === '_bulk') {
                return answer(res, 200, bulk(parts.length > 1 ? parts[0] : undefined, text));
            }
            if (parts.length === 2 && parts[1] === '_search') {
                return search(res, parts[0], url.searchParams, text.trim() ? JSON.parse(text) : {});
            }
            answer(res, 400, {error: {type: 'illegal_argument_exception', reason: 'not served: ' + req.method + ' ' + url.pathname}, status: 400});
        } catch (e) {
            answer(res, 400, {error: {type: 'parse_exception', reason: e.message}, status: 400});
        }
    });
});

server.listen(Number(process.argv[2] || 9200), '127.0.0.1');
