// Stand-in for the platform that hosts this bundle: the start. It runs an embedded Felix
// framework, starts the bundle's Activator with its context, and reads the admin page's commands
// from standard input, one a line.
package com.dallera.osgi.framework;

import com.dallera.jbo.JboIFace;
import com.dallera.jbo.util.JboUtil;
import com.dallera.job.Activator;
import com.dallera.job.action.IndexAction;
import com.dallera.job.schedule.Jxcrontask;
import com.dallera.job.schedule.JxcrontaskSet;
import com.dallera.osgi.framework.util.BundleUtil;
import com.dallera.util.SysPropertyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;

public class Launcher {

    public static void main(String[] args) throws Exception {
        SysPropertyUtil.loadSystemProperties();
        Felix felix = new Felix(new HashMap<String, Object>());
        felix.start();
        BundleContext context = felix.getBundleContext();
        BundleUtil.setContext(context);
        Activator activator = new Activator();
        activator.start(context);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            try {
                System.out.println(run(line.trim()));
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        activator.stop(context);
        felix.stop();
        felix.waitForStop(0);
        System.exit(0);
    }

    private static String run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        IndexAction action = new IndexAction();
        if ("active".equals(words[0])) {
            action.setJxcrontaskid(arg);
            action.active();
            return action.getActivestatus();
        } else if ("executeonce".equals(words[0])) {
            action.setClassname(arg);
            action.executeonce();
            return action.getMessage();
        } else if ("jobstatus".equals(words[0])) {
            action.setJobstatus(arg);
            action.jobstatusConfig();
            return action.getJobStart();
        } else if ("list".equals(words[0])) {
            JxcrontaskSet set = (JxcrontaskSet) JboUtil.getJboSet("jxcrontask");
            return "active tasks:\n" + list(set.getActiveList()) + "inactive tasks:\n" + list(set.getInactiveList());
        }
        return "commands: active ID | executeonce CLASSNAME | jobstatus VALUE | list | quit";
    }

    private static String list(List<JboIFace> tasks) throws Exception {
        StringBuilder out = new StringBuilder();
        for (JboIFace jbo : tasks) {
            Jxcrontask task = (Jxcrontask) jbo;
            out.append(String.join(" | ", task.getUidValue(), task.getString("CRONTASKNAME"), task.getString("CLASSNAME"),
                task.getString("TASKPLAN"), task.getStatus(), task.getNexttime(), task.getLasttime())).append('\n');
        }
        return out.toString();
    }
}
