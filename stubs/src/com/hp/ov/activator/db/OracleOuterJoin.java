/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The system database's replacement (HSQLDB) lacks Oracle's "(+)" outer-join operator: the
 * connections rewrite "FROM A a, B b WHERE a.x = b.y(+) ..." into
 * "FROM A a LEFT OUTER JOIN B b ON a.x = b.y WHERE ..." (RIGHT when the "(+)" side is the first
 * table) before a statement reaches the database. As Oracle's driver does, a prepared statement answers
 * executeBatch() with no queued command by an empty array, where HSQLDB would throw.
 */
final class OracleOuterJoin {

    private static final Pattern TWO_TABLE_JOIN = Pattern.compile(
        "(?is)\\bFROM\\s+(\\w+)\\s+(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(\\+\\)(.*)");

    private OracleOuterJoin() {
    }

    static String rewrite(String sql) {
        if (sql == null || !sql.contains("(+)")) {
            return sql;
        }
        Matcher m = TWO_TABLE_JOIN.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        String join = m.group(7).equalsIgnoreCase(m.group(4)) ? " LEFT OUTER JOIN " : " RIGHT OUTER JOIN ";
        String rest = m.group(9).trim();
        if (rest.toUpperCase().startsWith("AND ")) {
            rest = "WHERE " + rest.substring(4);
        }
        return sql.substring(0, m.start()) + "FROM " + m.group(1) + " " + m.group(2) + join + m.group(3) + " " + m.group(4)
            + " ON " + m.group(5) + "." + m.group(6) + " = " + m.group(7) + "." + m.group(8) + " " + rest;
    }

    /** The connection, with every SQL text it is given rewritten, in statements and prepared statements alike. */
    static Connection wrap(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
                rewriteFirst(args);
                Object result = invoke(connection, method, args);
                if (result instanceof PreparedStatement && method.getName().equals("prepareStatement")) {
                    return wrap((PreparedStatement) result);
                }
                return result instanceof Statement && method.getName().equals("createStatement") ? wrap((Statement) result) : result;
            });
    }

    private static Statement wrap(Statement statement) {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {Statement.class},
            (proxy, method, args) -> {
                rewriteFirst(args);
                return invoke(statement, method, args);
            });
    }

    private static PreparedStatement wrap(PreparedStatement statement) {
        int[] queued = {0};
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "addBatch":
                        queued[0]++;
                        break;
                    case "clearBatch":
                        queued[0] = 0;
                        break;
                    case "executeBatch":
                        if (queued[0] == 0) {
                            return new int[0];
                        }
                        queued[0] = 0;
                        break;
                    default:
                        break;
                }
                return invoke(statement, method, args);
            });
    }

    private static void rewriteFirst(Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            args[0] = rewrite((String) args[0]);
        }
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
