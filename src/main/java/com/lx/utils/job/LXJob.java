/*
 * Runs cron jobs defined in the lx_job_task table. It is active only when lxjob.enable is "true".
 * Spring first calls configureTasks to hand over the registrar and install a scheduled pool, and
 * after startup run schedules every row that is both enabled and open. REST endpoints list, insert
 * and update rows, and an update cancels the old schedule before re-adding one. The static
 * scheduledChannel set of task ids, guarded by the synchronized add and delete methods, blocks
 * duplicate schedules, and the pool's core size rises and falls with each scheduled task. Each
 * LXTask takes a per-task Redis lock, invokes a no-argument method on a named bean by reflection,
 * and can email a failure.
 */
package com.lx.utils.job;

import com.lx.entity.Result;
import com.lx.util.LX;
import com.lx.utils.EmailUtil;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.constant.DefaultBaseConstant.Enabled;
import com.lx.utils.lock.LockManager;
import com.lx.utils.lock.RedisLock;
import com.lx.utils.web.annotation.Auth;

import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.spring.annotation.MapperScan;

@ApiIgnore
@Configuration
@EnableScheduling
@RestController
@Auth(isSysMethod = true)
@MapperScan("com.lx.utils.job")
@ConditionalOnProperty(name = "lxjob.enable", havingValue = "true", matchIfMissing = false)
public class LXJob implements SchedulingConfigurer, CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(LXJob.class);

    /**
     * Set only in configureTasks. addScheduledTask and deleteSchedule dereference it, so they must
     * not run before Spring has configured scheduling.
     */
    private ScheduledTaskRegistrar scheduledTaskRegistrar;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Holds the ids of the tasks currently scheduled in this JVM. It is static, so it is shared by
     * every LXJob instance.
     */
    public static Set<String> scheduledChannel = new HashSet<>();

    @Autowired
    private LxJobTaskDao lxJobTaskDao;

    @Autowired
    private LockManager lockManager;

    @GetMapping("/lxjob/queryLxJobTaskListPage")
    @ApiOperation("查询定时任务分页列表")
    public Result<List<LxJobTask>> queryLxJobTaskListPage() {
        Example example = new Example(LxJobTask.class);
        // Filters on isEnabled = "1" only, so the result also includes rows whose isOpen is "0".
        example.createCriteria().andEqualTo("isEnabled", DefaultBaseConstant.Enabled.YES);
        return Result.ok(lxJobTaskDao.selectByExample(example));
    }

    @PostMapping("/lxjob/insertLxJobTask")
    @ApiOperation("新增定时任务")
    public Result insertLxJobTask(@RequestBody LxJobTask dto) {
        // The id is a 12-digit yyMMddHHmmss timestamp followed by the result of LX.uuid32(8).
        dto.setLjtId(LX.getDate("yyMMddHHmmss") + LX.uuid32(8));
        lxJobTaskDao.insertSelective(dto);
        // A new row is scheduled only when both isOpen and isEnabled equal "1".
        if (Enabled.YES.equals(dto.getIsOpen()) && Enabled.YES.equals(dto.getIsEnabled())) {
            addScheduledTask(new LXTask(dto));
        }
        return Result.ok();
    }

    @PostMapping("/lxjob/updateLxJobTask")
    @ApiOperation("更新定时任务")
    public Result updateLxJobTask(@RequestBody LxJobTask dto) {
        // Cancelling first lets a changed cron expression, class or method take effect. The row is
        // then read back because a selective update may carry only some fields.
        deleteSchedule(dto.getLjtId());
        lxJobTaskDao.updateByPrimaryKeySelective(dto);
        LxJobTask task = lxJobTaskDao.selectByPrimaryKey(dto.getLjtId());
        if (task != null && Enabled.YES.equals(task.getIsOpen()) && Enabled.YES.equals(task.getIsEnabled())) {
            addScheduledTask(new LXTask(task));
        }
        return Result.ok();
    }


    @Override
    public void run(String... args) throws Exception {
        // Raises this package's log level to DEBUG at startup, before any stored task is
        // scheduled.
        OS.getBean(LoggingSystem.class).setLogLevel("com.lx.utils.job", LogLevel.DEBUG);
        Example example = new Example(LxJobTask.class);
        example.createCriteria().andEqualTo("isEnabled", Enabled.YES)
                .andEqualTo("isOpen", Enabled.YES);
        List<LxJobTask> tasks = lxJobTaskDao.selectByExample(example);
        if (LX.isNotEmpty(tasks)) {
            tasks.forEach(task -> {
                addScheduledTask(new LXTask(task));
            });
        }
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        this.scheduledTaskRegistrar = scheduledTaskRegistrar;
        // The scheduler is the pool built by setTaskExecutors, which also stores it in the field
        // that addScheduledTask and deleteSchedule resize.
        this.scheduledTaskRegistrar.setScheduler(setTaskExecutors());
    }

    @Bean
    public Executor setTaskExecutors() {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        return scheduledThreadPoolExecutor;
    }

    /**
     * 添加任务到延时任务列表
     *
     * @param lxTask
     */
    public synchronized void addScheduledTask(LXTask lxTask) {
        if (!scheduledChannel.contains(lxTask.getTask().getLjtId())) {
            // The core size grows by one per scheduled task so that jobs do not queue behind each
            // other. With three tasks scheduled, the pool's core size is 4.
            scheduledThreadPoolExecutor.setCorePoolSize(scheduledThreadPoolExecutor.getCorePoolSize() + 1);
            // Emptying every task list means afterPropertiesSet schedules only the cron task added
            // below, instead of scheduling earlier tasks a second time.
            scheduledTaskRegistrar.setTriggerTasks(new HashMap<>());
            scheduledTaskRegistrar.setCronTasks(new HashMap<>());
            scheduledTaskRegistrar.setFixedRateTasks(new HashMap<>());
            scheduledTaskRegistrar.setFixedDelayTasks(new HashMap<>());
            // taskCycle must be a Spring cron expression. An invalid one throws here, before the
            // id is recorded in scheduledChannel.
            scheduledTaskRegistrar.addCronTask(lxTask, lxTask.getTask().getTaskCycle());
            scheduledTaskRegistrar.afterPropertiesSet();
            scheduledChannel.add(lxTask.getTask().getLjtId());
            log.info("定时任务{}启动成功!", lxTask.getTask());
        }
    }

    /**
     * 删除任务到延时任务列表
     *
     * @param ljtId
     */
    public synchronized void deleteSchedule(String ljtId) {
        if (scheduledChannel.contains(ljtId)) {
            // The return further down exits only the lambda for the current element; it does not
            // stop the forEach.
            scheduledTaskRegistrar.getScheduledTasks().forEach(v -> {
                if (v.getTask().getRunnable() instanceof LXTask) {
                    LXTask t = (LXTask) v.getTask().getRunnable();
                    if (t.getTask().getLjtId().equals(ljtId)) {
                        v.cancel();
                        // The core size is decremented only when the id was actually removed,
                        // which keeps it in step with the increments in addScheduledTask.
                        if (scheduledChannel.remove(ljtId)) {
                            scheduledThreadPoolExecutor.setCorePoolSize(scheduledThreadPoolExecutor.getCorePoolSize() - 1);
                            log.info("定时任务{}停止成功!", ljtId);
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * An inner class so that run can reach the enclosing lockManager.
     */
    public class LXTask implements Runnable {

        private LxJobTask task;

        public LXTask(LxJobTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            OS.setLogTraceId();
            //加分布式锁，防止多台机器定时任务同时运行
            //锁定时间为60s
            RedisLock lock = lockManager.getLock("joblock:"+task.getLjtId(), 60);
            try {
                // When another holder has the lock, this run is skipped without logging.
                if (lock.lock()) {
                    log.info("开始执行任务" + task);
                    Object bean = OS.getBean(task.getClassName());
                    // The bean is looked up by className, and methodName must name a method
                    // declared directly on the bean's runtime class that takes no parameters.
                    bean.getClass().getDeclaredMethod(task.getMethodName()).invoke(bean);
                    log.info("结束执行任务" + task);
                }
            } catch (Exception e) {
                log.error("执行定时任务出错!", e);
                // An email is sent only when both email.sendMember and the task's email are set.
                // The task's email is split on commas into several recipients.
                if (LX.isNotEmpty(OS.getProperty("email.sendMember")) && LX.isNotEmpty(task.getEmail())) {
                    EmailUtil.sendEmail(OS.getProperty("email.sendMember"), OS.getProperty("email.smtpPassword"),
                            LX.LOCALHOST_IP + " 任务执行失败!==>" + task.getLjtId() + " : " + task.getTaskName(),
                            e.getMessage() + "\n" + OS.getProperty("es.esHosts") + " : " + OS.getLogTraceId(),
                            task.getEmail().split(","));
                }
            } finally {
                lock.unlock();
            }

        }

        public LxJobTask getTask() {
            return task;
        }
    }
}
