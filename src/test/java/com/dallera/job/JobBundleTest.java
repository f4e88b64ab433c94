/*
 * Tests the job bundle inside an embedded Felix framework whose job tables live in one in-memory
 * H2 database. The class setup points the code under test at that database and at a properties
 * file under target. Before each test, the Quartz scheduler is cleared, the job-start property is
 * removed and the task table is emptied. Each test writes rows through plain JDBC, then drives
 * Activator start and stop or an IndexAction. It then checks the results in three places: the
 * scheduler through checkExists on each task's job key, the ACTIVE column read back over JDBC, and
 * the messages and statuses that the actions return.
 */
package com.dallera.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallera.jbo.JboSetIFace;
import com.dallera.jbo.util.JboUtil;
import com.dallera.jbo.util.JxException;
import com.dallera.job.action.IndexAction;
import com.dallera.job.main.ScheduleManager;
import com.dallera.job.main.SimpleJob;
import com.dallera.job.schedule.Jxcrontask;
import com.dallera.osgi.framework.jbo.OsgiJboSet;
import com.dallera.osgi.framework.util.BundleUtil;
import com.dallera.util.SysPropertyUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.quartz.JobKey;
import org.quartz.Scheduler;

public class JobBundleTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the rows the helpers insert are still there when the code under test opens its own
     * connection.
     */
    private static final String URL = "jdbc:h2:mem:jobtest;DB_CLOSE_DELAY=-1";
    private static final String SIMPLE = SimpleJob.class.getName();
    /**
     * Matches the shape yyyy-MM-dd HH:mm:ss: a four-digit year and then two-digit fields.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    private static Felix felix;
    /**
     * Static so the helpers can reach it. It is fetched again whenever a test expects a shut-down
     * scheduler to have been replaced.
     */
    private static Scheduler scheduler;

    @BeforeClass
    public static void startFramework() throws Exception {
        // Set before the framework starts so that the code under test reads the same database
        // these helpers write.
        System.setProperty(OsgiJboSet.DB_URL, URL);
        // Keeps the stored properties file under target; the job-status test deletes and rereads
        // this file.
        System.setProperty(SysPropertyUtil.FILE, "target/system.properties");
        felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, "target/felix-cache"));
        felix.start();
        // The context has to be handed over before any Activator start below.
        BundleUtil.setContext(felix.getBundleContext());
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        felix.stop();
    }

    @Before
    public void clear() throws Exception {
        // Fetched fresh because an earlier test may have shut down the scheduler it held.
        scheduler = ScheduleManager.getScheduler();
        // Quartz clear removes every job and trigger, so no scheduling carries over from an
        // earlier test.
        scheduler.clear();
        // With the property cleared, start uses its default behaviour unless a test sets the
        // property again.
        System.clearProperty(Activator.JOB_START);
        // The helper's connection runs the schema script first, so the table exists even in the
        // first test to run.
        sql("DELETE FROM JXCRONTASK");
    }

    @Test
    public void startSchedulesActiveTasksWithAPlanAndAJob() throws Exception {
        // Row 1 is active with a valid job, row 2 is inactive, and row 3 is active but names a
        // class that cannot be loaded; only row 1 is expected to be scheduled.
        insert("1", null, SIMPLE, "* * * * * ?", 1);
        insert("2", null, SIMPLE, "* * * * * ?", 0);
        insert("3", null, "no.such.Job", "* * * * * ?", 1);
        start();
        assertTrue(scheduled("1"));
        assertFalse(scheduled("2"));
        assertFalse(scheduled("3"));

        scheduler.clear();
        // With JOB_START set to NO, a start is expected to leave even the active row unscheduled.
        System.setProperty(Activator.JOB_START, "NO");
        start();
        assertFalse(scheduled("1"));

        // Stopping the bundle shuts the scheduler down; a new start schedules on a new one.
        System.clearProperty(Activator.JOB_START);
        // A new Activator instance is stopped with the same context, and the scheduler fetched
        // earlier is expected to be shut down.
        new Activator().stop(felix.getBundleContext());
        assertTrue(scheduler.isShutdown());
        start();
        // The old reference points at the shut-down scheduler, so the scheduler is fetched again
        // to check the new one.
        scheduler = ScheduleManager.getScheduler();
        assertFalse(scheduler.isInStandbyMode());
        assertTrue(scheduled("1"));
    }

    @Test
    public void activeTogglesTheRowAndTheJob() throws Exception {
        insert("1", "g", SIMPLE, "* * * * * ?", 1);
        start();
        // Each call to active flips the row. The first call on an active row is expected to answer
        // NO, write 0 and remove the job; the second call restores YES, 1 and the job.
        assertEquals("NO", active("1"));
        assertEquals(0, activeColumn("1"));
        assertFalse(scheduled("1"));
        assertEquals("YES", active("1"));
        assertEquals(1, activeColumn("1"));
        assertTrue(scheduled("1"));
        // An id with no row is expected to answer failed.
        assertEquals("failed", active("99"));
    }

    @Test
    public void saveRefusesAnEmptyOrInvalidPlan() throws Exception {
        insert("3", null, SIMPLE, "", 0);
        insert("4", null, SIMPLE, "not a plan", 0);
        // Each pair holds a row id and the message key that commit is expected to raise for that
        // row's plan.
        String[][] cases = {{"3", "cron.task.taskplan.input"}, {"4", "cron.task.taskplan.invalid"}};
        for (String[] c : cases) {
            // A fresh set per case, so its commit covers only the record queried here.
            JboSetIFace set = JboUtil.getJboSet("jxcrontask");
            Jxcrontask task = (Jxcrontask) set.queryJbo(c[0]);
            task.setObject("active", 1);
            try {
                set.commit();
                fail("saved " + c[0]);
            } catch (JxException e) {
                // The expected text is read through the task's getI18n, so the comparison holds in
                // any default locale.
                assertEquals(task.getI18n(c[1]), e.getMessage());
            }
            // The column must still be 0, so a refused save wrote nothing.
            assertEquals(0, activeColumn(c[0]));
        }
    }

    @Test
    public void executeonceRunsAJobOnceOnAStandbyScheduler() throws Exception {
        System.setProperty(Activator.JOB_START, "NO");
        start();
        // Registers a plain Object as a service under its class name; the third assertion expects
        // that name to be reported as not a job.
        felix.getBundleContext().registerService(Object.class.getName(), new Object(), null);
        assertEquals(message("app.action.classIsNull"), executeonce(""));
        assertEquals(message("app.action.classNotFound"), executeonce("no.such.Job"));
        assertEquals(message("app.action.classNotJob"), executeonce(Object.class.getName()));

        scheduler.standby();
        assertEquals(message("app.action.executeOneSuccess"), executeonce(SIMPLE));
        // The one-off job is removed once its only firing has run.
        for (int i = 0; i < 30 && scheduler.checkExists(JobKey.jobKey("SimpleJob")); i++) {
            Thread.sleep(100);
        }
        assertFalse(scheduler.checkExists(JobKey.jobKey("SimpleJob")));

        // After a shutdown the job runs on a new scheduler.
        scheduler.shutdown();
        // The returned message is ignored; the test checks only that a running scheduler exists
        // afterwards and executes the job.
        executeonce(SIMPLE);
        scheduler = ScheduleManager.getScheduler();
        assertFalse(scheduler.isShutdown());
        for (int i = 0; i < 30 && scheduler.getMetaData().getNumberOfJobsExecuted() == 0; i++) {
            Thread.sleep(100);
        }
        // The executed-jobs count belongs to this new scheduler instance, so it starts at 0 and
        // must reach exactly 1.
        assertEquals(1, scheduler.getMetaData().getNumberOfJobsExecuted());
    }

    @Test
    public void jobstatusIsStoredForTheNextStart() throws Exception {
        // Deleting the file ensures the value read back can only come from this jobstatusConfig
        // call.
        new File(System.getProperty(SysPropertyUtil.FILE)).delete();
        IndexAction action = new IndexAction();
        action.setJobstatus("NO");
        action.jobstatusConfig();
        // Clearing the property means it can only be restored by loadSystemProperties reading the
        // stored file.
        System.clearProperty(Activator.JOB_START);
        SysPropertyUtil.loadSystemProperties();
        assertEquals("NO", action.getJobStart());
    }

    @Test
    public void statusAndFireTimesFollowTheScheduler() throws Exception {
        insert("1", null, SIMPLE, "* * * * * ?", 1);
        insert("2", null, SIMPLE, "* * * * * ?", 0);
        start();
        Jxcrontask on = task("1");
        assertEquals(on.getI18n("cron.status.normal"), on.getStatus());
        // An active task with a plan is expected to report both the next and the last time in the
        // TIME format right after start.
        assertTrue(on.getNexttime().matches(TIME));
        assertTrue(on.getLasttime().matches(TIME));
        Jxcrontask off = task("2");
        assertEquals(off.getI18n("cron.status.none"), off.getStatus());
        // An inactive task has no trigger, so both times are expected to be empty strings.
        assertEquals("", off.getNexttime());
        assertEquals("", off.getLasttime());
    }

    private static void start() throws Exception {
        // A new Activator each time, always started with the framework's own context.
        new Activator().start(felix.getBundleContext());
    }

    private static Jxcrontask task(String id) throws Exception {
        return (Jxcrontask) JboUtil.getJboSet("jxcrontask").queryJbo(id);
    }

    private static boolean scheduled(String id) throws Exception {
        // Looks up the task's job key from its row and asks the current scheduler whether that job
        // exists.
        return scheduler.checkExists(task(id).getJobKey());
    }

    private static String active(String id) {
        IndexAction action = new IndexAction();
        action.setJxcrontaskid(id);
        action.active();
        return action.getActivestatus();
    }

    private static String executeonce(String classname) {
        IndexAction action = new IndexAction();
        action.setClassname(classname);
        action.executeonce();
        return action.getMessage();
    }

    private static String message(String key) {
        return new IndexAction().getI18n(key);
    }

    /**
     * Reads ACTIVE straight from the table, bypassing the sets, to see exactly what a commit
     * wrote. The row must exist, because getInt is called without checking next.
     */
    private static int activeColumn(String id) throws Exception {
        try (Connection c = DriverManager.getConnection(URL);
            PreparedStatement ps = c.prepareStatement("SELECT ACTIVE FROM JXCRONTASK WHERE JXCRONTASKID = ?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void insert(String id, String name, String className, String plan, int active) throws Exception {
        // The values follow the table's column order: id, name, class name, plan and active flag.
        sql("INSERT INTO JXCRONTASK VALUES (?, ?, ?, ?, ?)", id, name, className, plan, active);
    }

    private static void sql(String sql, Object... params) throws Exception {
        // The schema script runs on each connection opened here, so the table is in place before
        // any statement.
        try (Connection c = DriverManager.getConnection(URL + ";INIT=RUNSCRIPT FROM 'classpath:jxcrontask.sql'");
            PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, hence the offset by one.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
