/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.mwfm.WFAuthenticator;
import com.hp.ov.activator.mwfm.WFManager;
import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.util.DatabaseMessageBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.hsqldb.server.Server;

/**
 * The start: reads a module configuration, runs the system database (HSQLDB in Oracle syntax mode
 * on a loopback port, in place of Oracle), loads each module (context, init, then resume), binds
 * the login service over RMI and reads "call MODULE METHOD ARG..." and "quit" on standard input.
 */
public class WFManagerHost {

    private final File var;

    private final Map<String, String> settings = new HashMap<String, String>();

    private final Map<String, String> users = new HashMap<String, String>();

    private final Map<String, String[]> moduleClasses = new LinkedHashMap<String, String[]>();

    private final Map<String, HashMap<String, String>> moduleParams = new LinkedHashMap<String, HashMap<String, String>>();

    /** Read by module threads (the log) while the start still adds modules. */
    private final Map<String, WorkflowManagerModule> modules = Collections.synchronizedMap(new LinkedHashMap<String, WorkflowManagerModule>());

    private final LocalWFManager manager;

    private Server database;

    private Registry registry;

    private WFAuthenticator authenticator;

    private boolean stopped;

    /**
     * Lines "key=value" before the first module are host settings (var, db_port, rmi_port,
     * user.NAME=PASSWORD, data: an SQL script of operator data run when the database is created);
     * "[module NAME CLASS]" starts a module, whose "key=value" lines are its params.
     */
    public WFManagerHost(File config) throws Exception {
        HashMap<String, String> params = null;
        for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[module ") && line.endsWith("]")) {
                String[] nameAndClass = line.substring(8, line.length() - 1).trim().split("\\s+");
                params = new HashMap<String, String>();
                moduleClasses.put(nameAndClass[0], nameAndClass);
                moduleParams.put(nameAndClass[0], params);
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (params != null) {
                params.put(key, value);
            } else if (key.startsWith("user.")) {
                users.put(key.substring(5), value);
            } else {
                settings.put(key, value);
            }
        }
        var = new File(settings.getOrDefault("var", "var"));
        var.mkdirs();
        manager = new LocalWFManager(var);
    }

    public File getVar() {
        return var;
    }

    public LocalWFManager getManager() {
        return manager;
    }

    public WorkflowManagerModule getModule(String name) {
        return modules.get(name);
    }

    /** The context the host hands a workflow it runs. */
    public WFContext newWorkflowContext() {
        return this::getModule;
    }

    /** The host's own log: through every loaded log module, or standard output when none is. */
    void log(int level, String moduleName, String message) {
        boolean written = false;
        for (WorkflowManagerModule module : modules.values().toArray(new WorkflowManagerModule[0])) {
            if (module instanceof LogModule && ((LogModule) module).getLogger() != null) {
                ((LogModule) module).getLogger().enqueueAll(level, 0, moduleName, -1, null, message, null);
                written = true;
            }
        }
        if (!written) {
            System.out.println(Logger.LOG_LEVEL_NAMES[level] + " " + moduleName + " " + message);
        }
    }

    public void start() throws Exception {
        // the application server under the real host configures log4j; here one file takes it all
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            LogManager.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n"),
                new File(var, "log/server.log").getPath()));
        }
        startDatabase();
        for (String name : moduleClasses.keySet()) {
            try {
                WorkflowManagerModule module = (WorkflowManagerModule) Class.forName(moduleClasses.get(name)[1])
                    .getDeclaredConstructor().newInstance();
                module.context = new ModuleContext(this, name);
                module.init(moduleParams.get(name));
                modules.put(name, module);
            } catch (Throwable e) {
                System.out.println("module " + name + ": init failed: " + e);
            }
        }
        for (Map.Entry<String, WorkflowManagerModule> module : modules.entrySet()) {
            module.getValue().resume();
            System.out.println("module " + module.getKey() + " started");
        }
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        UnicastRemoteObject.exportObject(manager, 0);
        authenticator = new WFAuthenticator() {
            public WFManager loginLocal(String user, String password) {
                return password != null && password.equals(users.get(user)) ? manager : null;
            }
        };
        registry = LocateRegistry.createRegistry(Integer.parseInt(settings.getOrDefault("rmi_port", "2000")));
        registry.rebind("wfm", UnicastRemoteObject.exportObject(authenticator, 0));
        System.out.println("host started");
    }

    private void startDatabase() throws Exception {
        String port = settings.getOrDefault("db_port", "9101");
        database = new Server();
        database.setLogWriter(null);
        database.setErrWriter(null);
        database.setSilent(true);
        database.setNoSystemExit(true);
        database.setAddress("127.0.0.1");
        database.setPort(Integer.parseInt(port));
        database.setDatabaseName(0, "sa");
        database.setDatabasePath(0, "file:" + new File(var, "db/sa").getAbsolutePath() + ";sql.syntax_ora=true");
        database.start();
        DBUtils.setUrl("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/sa");
        Connection c = DBUtils.getSystemDBConnection(true);
        try (Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'HGC_PROVISION'");
            rs.next();
            if (rs.getInt(1) == 0) {
                runScript(s, getClass().getResourceAsStream("/hgc_schema.sql"));
                if (settings.containsKey("data")) {
                    runScript(s, new FileInputStream(settings.get("data")));
                }
            }
            DatabaseMessageBean.createTable(c);
            // as in Oracle, a reader never waits for a writer
            s.execute("SET DATABASE TRANSACTION CONTROL MVCC");
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    private static void runScript(Statement s, InputStream script) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (String line : new String(script.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        for (String statement : sql.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                s.execute(statement);
            }
        }
    }

    /** Shuts every module down in reverse order, then the login service and the database. */
    public synchronized void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<String> names = new ArrayList<String>(modules.keySet());
        for (int i = names.size() - 1; i >= 0; i--) {
            try {
                modules.get(names.get(i)).shutdown();
            } catch (Throwable e) {
                System.out.println("module " + names.get(i) + ": shutdown failed: " + e);
            }
        }
        try {
            if (registry != null) {
                UnicastRemoteObject.unexportObject(authenticator, true);
                UnicastRemoteObject.unexportObject(manager, true);
                UnicastRemoteObject.unexportObject(registry, true);
            }
            Connection c = DBUtils.getSystemDBConnection(true);
            c.createStatement().execute("SHUTDOWN");
        } catch (Exception e) {
            // already down
        }
        database.stop();
    }

    /** "call MODULE METHOD ARG..." invokes that public method of the module, as a workflow would. */
    public String command(String line) {
        List<String> words = split(line);
        if (words.size() < 3 || !words.get(0).equals("call")) {
            return "usage: call MODULE METHOD ARG... | quit";
        }
        Object module = modules.get(words.get(1));
        if (module == null) {
            return "no module " + words.get(1);
        }
        List<String> args = words.subList(3, words.size());
        List<Method> candidates = new ArrayList<Method>();
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(words.get(2)) && m.getParameterCount() == args.size()) {
                candidates.add(m);
            }
        }
        // numbers and flags before text, so "sendMessage 12" takes the long form where there is one
        candidates.sort(Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes())
            .filter(t -> t == String.class || t == byte[].class).count()));
        for (Method m : candidates) {
            Object[] values;
            try {
                values = convert(m.getParameterTypes(), args);
            } catch (IllegalArgumentException e) {
                continue;
            }
            try {
                Object result = m.invoke(module, values);
                return m.getReturnType() == void.class ? "ok" : String.valueOf(result);
            } catch (InvocationTargetException e) {
                return "error: " + e.getCause();
            } catch (IllegalAccessException e) {
                return "error: " + e;
            }
        }
        return "no method " + words.get(2) + " of module " + words.get(1) + " takes " + args;
    }

    private static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String arg = args.get(i);
            if (types[i] == String.class) {
                values[i] = arg;
            } else if (types[i] == int.class) {
                values[i] = Integer.parseInt(arg);
            } else if (types[i] == long.class) {
                values[i] = Long.parseLong(arg);
            } else if (types[i] == boolean.class && (arg.equals("true") || arg.equals("false"))) {
                values[i] = Boolean.valueOf(arg);
            } else if (types[i] == byte[].class) {
                values[i] = arg.getBytes();
            } else {
                throw new IllegalArgumentException(arg);
            }
        }
        return values;
    }

    /** Splits on blanks; double quotes keep blanks. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    public static void main(String[] args) throws Exception {
        final WFManagerHost host = new WFManagerHost(new File(args.length > 0 ? args[0] : "stubs/conf/host.conf"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::shutdown));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                host.shutdown();
                System.exit(0);
            }
            if (!line.trim().isEmpty()) {
                System.out.println(host.command(line));
            }
        }
        // end of input: keep running until killed
        Thread.sleep(Long.MAX_VALUE);
    }
}
