/*
 * Exercises the job scheduler end to end. Jobs stored over the /lxjob endpoints with the system
 * header call JobProbe methods every second, and the probe's counters show whether a job runs. One
 * test covers insert, listing, stopping, restarting and renaming. Another covers stored jobs
 * started by LXJob.run, which wait until a Redis hash lock held by another holder is gone. The
 * last covers a failing job mailing both addresses in its email field through a GreenMail SMTP
 * server.
 */
package com.lx.utils.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lx.AppTest;
import com.lx.example.JobProbe;
import com.lx.util.LX;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;

class LxJobTest extends AppTest {

    /**
     * Starts an in-memory SMTP server on GreenMail's test port that accepts login as the given
     * user, to receive the job-failure mail.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("lxjob@localhost", "secret"));

    @Autowired
    private JobProbe probe;

    @Autowired
    private LXJob lxJob;

    @Autowired
    private LxJobTaskDao lxJobTaskDao;

    @Autowired
    private StringRedisTemplate redis;

    private static LxJobTask job(String name, String method, String isEnabled, String isOpen) {
        // The cron * * * * * ? fires every second. className names the JobProbe bean by its
        // default bean name, and email holds two comma-separated addresses.
        return LxJobTask.builder().taskName(name).taskCycle("* * * * * ?").className("jobProbe")
                .methodName(method).email("ops@localhost,dev@localhost").isEnabled(isEnabled).isOpen(isOpen).build();
    }

    private int code(String path, LxJobTask task) throws Exception {
        return (Integer) call(HttpMethod.POST, path, sysHeaders(), task).get("code");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listed() throws Exception {
        return (List<Map<String, Object>>) call(HttpMethod.GET, "/lxjob/queryLxJobTaskListPage", sysHeaders(), null).get("data");
    }

    private LxJobTask listed(String name) throws Exception {
        Map<String, Object> row = listed().stream().filter(r -> name.equals(r.get("taskName"))).findFirst().orElseThrow();
        // Rebuilds a task from its listed row, including ljtId, so an update targets the stored
        // job. isEnabled is forced to 1.
        return job(name, (String) row.get("methodName"), "1", (String) row.get("isOpen")).setLjtId((String) row.get("ljtId"));
    }

    @Test
    void jobsAreStoredScheduledAndStoppedOverTheEndpoints() throws Exception {
        String name = LX.uuid32(6);
        assertEquals(20000, code("/lxjob/insertLxJobTask", job(name + "open", "tick", "1", "1")));
        assertEquals(20000, code("/lxjob/insertLxJobTask", job(name + "closed", "idleTick", "1", "0")));
        assertEquals(20000, code("/lxjob/insertLxJobTask", job(name + "disabled", "idleTick", "0", "1")));

        List<String> names = listed().stream().map(r -> (String) r.get("taskName")).collect(Collectors.toList());
        assertTrue(names.contains(name + "open") && names.contains(name + "closed"));
        // Disabled tasks are left out of the listing, while closed ones stay in it.
        assertTrue(!names.contains(name + "disabled"));

        await(() -> probe.ticks.get() > 0, 3000);
        LxJobTask open = listed(name + "open");
        assertEquals(20000, code("/lxjob/updateLxJobTask", open.setIsOpen("0")));
        // Waits past one cycle so a run already started can finish before the count is sampled;
        // the next 1.5 s must then add no ticks.
        Thread.sleep(1200);
        int stopped = probe.ticks.get();
        Thread.sleep(1500);
        assertEquals(stopped, probe.ticks.get());
        // The closed job never ran, so idleTick was never called.
        assertEquals(0, probe.idleTicks.get());

        assertEquals(20000, code("/lxjob/updateLxJobTask", open.setIsOpen("1")));
        await(() -> probe.ticks.get() > stopped, 3000);
        // An update carrying only the id and a new name must keep the job running. The sleep lets
        // any reschedule settle before ticks are sampled again.
        assertEquals(20000, code("/lxjob/updateLxJobTask", LxJobTask.builder().ljtId(open.getLjtId()).taskName(name + "renamed").build()));
        Thread.sleep(1200);
        int renamed = probe.ticks.get();
        await(() -> probe.ticks.get() > renamed, 3000);
        // Leaves the job stopped so it does not keep ticking during later tests in the shared
        // context.
        assertEquals(20000, code("/lxjob/updateLxJobTask", open.setIsOpen("0")));
    }

    @Test
    void storedJobsRunFromStartAndWaitForAnotherHoldersLock() throws Exception {
        LxJobTask task = job("stored", "storedTick", "1", "1").setLjtId(LX.uuid32(20));
        lxJobTaskDao.insert(task);
        // Puts a hash field for another holder under the job's lock key with a 60 s expiry, so the
        // lock looks taken when LXJob.run starts.
        String lockKey = "joblock:" + task.getLjtId() + "_lock";
        redis.opsForHash().put(lockKey, "another-holder", "1");
        redis.expire(lockKey, Duration.ofSeconds(60));
        try {
            lxJob.run();
            // At one run per second, 2.5 s would produce ticks if the lock were ignored.
            Thread.sleep(2500);
            assertEquals(0, probe.storedTicks.get());
            redis.delete(lockKey);
            await(() -> probe.storedTicks.get() > 0, 3000);
        } finally {
            // Unschedules the stored job even when an assertion fails.
            lxJob.deleteSchedule(task.getLjtId());
        }
    }

    @Test
    void failingJobMailsItsAddresses() throws Exception {
        String name = LX.uuid32(6);
        // JobProbe has no noSuchMethod, so each run fails. The wait asks for two deliveries
        // because the failure mail has two recipients.
        assertEquals(20000, code("/lxjob/insertLxJobTask", job(name, "noSuchMethod", "1", "1")));
        try {
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertTrue(mail.getSubject().contains(name), mail.getSubject());
            assertEquals("[ops@localhost, dev@localhost]", Arrays.toString(mail.getAllRecipients()));
        } finally {
            // Closes the failing job afterwards so it stops sending mail.
            code("/lxjob/updateLxJobTask", listed(name).setIsOpen("0"));
        }
    }
}
