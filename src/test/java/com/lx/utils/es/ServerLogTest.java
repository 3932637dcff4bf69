/*
 * Offers three log messages through ESUtil: two to the runlog index and one with no index. It then
 * reads them back through the /serverlog/query endpoint with the system header. Polling allows up
 * to 15 seconds before the documents are searchable.
 */
package com.lx.utils.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx.AppTest;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.es.entity.EsInfo;
import com.lx.utils.es.entity.RunLogMessage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ServerLogTest extends AppTest {

    private static EsInfo info(String index, String content) {
        RunLogMessage message = new RunLogMessage();
        message.setContent(content);
        message.setLogLevel("INFO");
        EsInfo info = new EsInfo();
        info.setEsHosts(OS.getProperty("es.esHosts"));
        info.setIndex(index);
        info.setMsg(message);
        return info;
    }

    private Var query(String index, String word) throws Exception {
        return call(HttpMethod.GET, "/serverlog/query?index={index}&queryStr={query}&size=10&from=0", sysHeaders(), null,
                index, "{\"query\":{\"match\":{\"content\":\"" + word + "\"}}}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> hits(Var answer) {
        // The endpoint's data field is the raw search response as a string, so it is parsed again
        // to reach hits.hits.
        return (List<Map<String, Object>>) ((Map<String, Object>) LX.toMap((String) answer.get("data")).get("hits")).get("hits");
    }

    @Test
    void offeredMessagesAreReadBackThroughTheQueryEndpoint() throws Exception {
        // A fresh random word limits matches to this run's messages.
        String word = LX.uuid32(12);
        ESUtil.getInstans().offer(info("runlog", word + " first"));
        ESUtil.getInstans().offer(info("runlog", word + " second"));
        ESUtil.getInstans().offer(info(null, word + " third"));

        await(() -> {
            try {
                return hits(query("*", word)).size() >= 2;
            } catch (Exception e) {
                return false;
            }
        }, 15000);
        List<Map<String, Object>> hits = hits(query("runlog*", word));
        assertEquals(2, hits.size());
        // The test expects the runlog index name to gain today's date in yyyyMMdd form.
        assertEquals("runlog" + LX.getDate("yyyyMMdd"), hits.get(0).get("_index"));
        // The test expects the message with no index not to be stored, so a search over all
        // indices still finds two.
        assertEquals(2, hits(query("*", word)).size());
        // Searching a missing index fails, and the endpoint reports that as code 20001.
        assertEquals(20001, query("nosuchindex", word).get("code"));
    }
}
